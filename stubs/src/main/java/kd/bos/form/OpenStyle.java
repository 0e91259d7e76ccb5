// Stands in for the Kingdee Cosmic platform: the open style of a shown form.
package kd.bos.form;

import java.io.Serializable;

public class OpenStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private ShowType showType;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
