// Stands in for the Kingdee Cosmic platform: a field value taken by conditions (items in order).
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class CRValByConditions {

    private List<CRValByCondition> items = new ArrayList<>();

    public List<CRValByCondition> getItems() {
        return items;
    }

    public void setItems(List<CRValByCondition> items) {
        this.items = items;
    }

}
