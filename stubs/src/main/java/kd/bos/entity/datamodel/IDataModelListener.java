// Stands in for the Kingdee Cosmic platform: listens to rows added to a data model's entries.
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;

public interface IDataModelListener {

    void afterAddRow(AfterAddRowEventArgs e);
}
