// Stands in for the Kingdee Cosmic platform: the function groups a formula dialog offers, and their XML form.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

public class FunctionTypes {

    /** 函数分类名 */
    private final List<String> functionTypes = new ArrayList<>();

    /** 通用函数：公式引擎不提供函数，故为空 */
    public static FunctionTypes getCommonFuncs() {
        return new FunctionTypes();
    }

    public List<String> getFunctionTypes() {
        return functionTypes;
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        for (String type : types.getFunctionTypes()) {
            xml.append("<FunctionType>").append(type).append("</FunctionType>");
        }
        return xml.append("</FunctionTypes>").toString();
    }
}
