// Stands in for the Kingdee Cosmic platform: options of a field tree (pk nodes, entry-prefixed keys, physical fields only).
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {

    private boolean onlyPhysicsField;
    private boolean includePKField;
    private boolean includeEntryEntityAsKeyPrefix;

    /** 替身的字段都是物理字段，此项不影响结果 */
    public boolean isOnlyPhysicsField() {
        return onlyPhysicsField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isIncludeEntryEntityAsKeyPrefix() {
        return includeEntryEntityAsKeyPrefix;
    }

    public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
        this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
    }
}
