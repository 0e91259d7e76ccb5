// Stands in for the Kingdee Cosmic platform: the languages of a request.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US
}
