// Stands in for the Kingdee Cosmic platform: how a shown form opens.
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage
}
