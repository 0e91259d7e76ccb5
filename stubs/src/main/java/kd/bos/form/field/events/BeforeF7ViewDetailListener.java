// Stands in for the Kingdee Cosmic platform: listens before a base-data field's detail page opens.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {

    void beforeF7ViewDetail(BeforeF7ViewDetailEvent e);
}
