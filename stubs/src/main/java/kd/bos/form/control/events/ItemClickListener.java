// Stands in for the Kingdee Cosmic platform: listens to clicks on toolbar items.
package kd.bos.form.control.events;

public interface ItemClickListener {

    void beforeItemClick(BeforeItemClickEvent evt);

    void itemClick(ItemClickEvent evt);
}
