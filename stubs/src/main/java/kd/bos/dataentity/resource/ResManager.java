// Stands in for the Kingdee Cosmic platform: multilingual texts (the given Chinese text, {0}.. filled with the args).
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * The text with every {n} replaced by the n-th argument; the resource key and project only name the text in the
     * platform's language packs, which the stand-in does not have.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '{') {
                int close = text.indexOf('}', i + 1);
                if (close > i + 1 && isIndex(text, i + 1, close)) {
                    int index = Integer.parseInt(text.substring(i + 1, close));
                    if (index < args.length) {
                        out.append(args[index]);
                        i = close + 1;
                        continue;
                    }
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    private static boolean isIndex(String text, int from, int to) {
        if (to - from > 9) {
            return false;
        }
        for (int i = from; i < to; i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
