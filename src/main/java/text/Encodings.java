/*
 * Holds one shared charset, UTF-8, as a static constant; the class cannot be instantiated.
 */
package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The encoding the app's text assets, such as config.json, are read in.
 */
public final class Encodings {
    public static final Charset charset = StandardCharsets.UTF_8;

    private Encodings() {
    }
}
