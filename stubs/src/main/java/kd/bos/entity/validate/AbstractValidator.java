// Stands in for the Kingdee Cosmic platform: base of an operation validator (checks the data entities, collects error messages).
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private final List<String> errorMessages = new ArrayList<>();

    public abstract void validate();

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errorMessages.add(message);
    }

    /** 校验时加入的错误信息 */
    public List<String> getErrorMessages() {
        return errorMessages;
    }
}
