package unnamed;

/**
 * Stand-in for the decoder of the app's hidden strings, which the first commit does not hold.
 * It decodes nothing: every hidden literal stays as it is written.
 */
public class StringDecoder {

    /**
     * null is returned as null.
     */
    public static String decode(String text) {
        return text;
    }
}
