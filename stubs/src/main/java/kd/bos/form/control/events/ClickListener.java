// Stands in for the Kingdee Cosmic platform: listens to clicks on a control (button, button-edit field).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    void click(EventObject evt);
}
