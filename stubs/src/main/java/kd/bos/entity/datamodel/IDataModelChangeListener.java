// Stands in for the Kingdee Cosmic platform: listens to value changes of a data model.
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModelChangeListener {

    void propertyChanged(PropertyChangedArgs e);
}
