// Stands in for the Kingdee Cosmic platform: one attachment of a bill's attachment panel.
package kd.bos.entity.botp.runtime;

import java.io.Serializable;

public class AttachmentItemInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String url;

    public AttachmentItemInfo(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + "(" + url + ")";
    }
}
