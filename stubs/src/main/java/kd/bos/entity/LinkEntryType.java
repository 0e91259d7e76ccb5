// Stands in for the Kingdee Cosmic platform: the link rows (<entry>_lk) that tie a row to its BOTP source row.
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    private static final long serialVersionUID = 1L;

    public LinkEntryType(String name) {
        super(name);
    }
}
