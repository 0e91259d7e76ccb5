// Stands in for the Kingdee Cosmic platform: the function library of formulas (the stand-in's formulas use none).
package kd.bos.entity.function;

public class FunctionManage {

    private static final FunctionManage INSTANCE = new FunctionManage();

    public static FunctionManage get() {
        return INSTANCE;
    }
}
