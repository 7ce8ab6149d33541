package kd.bos.dataentity.utils;

/** Stand-in of the platform's string helpers. */
public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    public static boolean isNotBlank(Object value) {
        return value != null && isNotBlank(value.toString());
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Splits on any of the separators; with trim, each piece is trimmed and empty pieces dropped. */
    public static String[] split(String text, boolean trim, char... separators) {
        java.util.List<String> parts = new java.util.ArrayList<>();
        StringBuilder part = new StringBuilder();
        for (char c : (text + separators[0]).toCharArray()) {
            if (new String(separators).indexOf(c) < 0) {
                part.append(c);
                continue;
            }
            String piece = trim ? part.toString().trim() : part.toString();
            if (!trim || !piece.isEmpty()) {
                parts.add(piece);
            }
            part.setLength(0);
        }
        return parts.toArray(new String[0]);
    }
}
