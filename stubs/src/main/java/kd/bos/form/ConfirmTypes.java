// Stands in for the Kingdee Cosmic platform: the kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
