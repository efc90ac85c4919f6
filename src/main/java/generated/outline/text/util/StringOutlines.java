package generated.outline.text.util;

/**
 * String building helpers.
 */
public final class StringOutlines {

    private StringOutlines() {
    }

    public static StringBuilder stringBuilder(String text) {
        return new StringBuilder(text);
    }

    public static String join(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
