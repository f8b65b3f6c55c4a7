/*
 * Stand-in for the handset's media system (shadows MicroEmulator's Manager): it names the
 * types SilentPlayer accepts and hands out silent players, since the emulator's own list
 * is empty and its players cannot open an audio line here.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {
    private static final String[] TYPES = { "audio/midi", "audio/x-wav" };

    private Manager() {
    }

    public static String[] getSupportedContentTypes(String protocol) {
        return TYPES.clone();
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        for (String supported : TYPES) {
            if (supported.equals(type)) {
                return new SilentPlayer(stream, type);
            }
        }
        throw new MediaException("Unsupported content type: " + type);
    }
}
