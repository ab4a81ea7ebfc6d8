package jalridex.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/** Small helpers shared by the passes. */
public class Utils {

    /** Returns the text of the resource at CLASSPATHPATH read as UTF-8, or null when missing. */
    public static String getResourceFileAsString(String classpathPath) {
        // A missing resource gives a null stream, which try-with-resources accepts and then skips
        // closing.
        try (InputStream in = Utils.class.getClassLoader().getResourceAsStream(classpathPath)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Read failures are rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
