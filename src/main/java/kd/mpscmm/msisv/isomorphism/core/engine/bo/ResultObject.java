/*
 * Serializable outcome of a run: success entries for created target bills and plain failure
 * messages, both starting as empty lists.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.bo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @description: 监听引擎执行结果
 */
public class ResultObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 同步执行成功生成的目标单据
     */
    private List<SuccessResultObject> success = new ArrayList<>(2);

    /**
     * 执行失败信息
     */
    private List<String> fail = new ArrayList<>(2);

    public List<SuccessResultObject> getSuccess() {
        return success;
    }

    public void setSuccess(List<SuccessResultObject> success) {
        // Null is replaced by a new empty list so getSuccess, like getFail below, never returns
        // null.
        this.success = null == success ? new ArrayList<>(2) : success;
    }

    public List<String> getFail() {
        return fail;
    }

    public void setFail(List<String> fail) {
        this.fail = null == fail ? new ArrayList<>(2) : fail;
    }
}
