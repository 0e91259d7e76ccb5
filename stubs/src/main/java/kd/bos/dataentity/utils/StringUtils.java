// Stands in for the Kingdee Cosmic platform: string utilities, handed on to commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(Object value) {
        return value == null || org.apache.commons.lang3.StringUtils.isBlank(value.toString());
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(CharSequence value) {
        return org.apache.commons.lang3.StringUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(CharSequence value) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(value);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static String[] split(String value, String separator) {
        return org.apache.commons.lang3.StringUtils.split(value, separator);
    }
}
