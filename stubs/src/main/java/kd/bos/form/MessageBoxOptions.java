// Stands in for the Kingdee Cosmic platform: the buttons of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
    /** 确定（答复 Yes）、取消（答复 Cancel） */
    OKCancel
}
