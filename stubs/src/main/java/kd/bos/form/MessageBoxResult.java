// Stands in for the Kingdee Cosmic platform: the answer to a message box (OK answers Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    No,
    Cancel
}
