import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static helpers: MIDlet properties, jar resources, logging and integer maths.
 */
public final class MathUtil {

    public static MainCanvas owner = null;

    private static MIDlet midlet = null;
    private static final Random random = new Random();
    private static int frameCount = 0;

    private MathUtil() {
    }

    /** Keeps the MIDlet for property look-ups. */
    public static void attach(MIDlet m) {
        midlet = m;
    }

    public static String getProperty(String key) {
        if (midlet == null) {
            return null;
        }
        return midlet.getAppProperty(key);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        return "true".equals(value.trim().toLowerCase());
    }

    public static int getInt(String key, int defaultValue) {
        String value = getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Decodes the backslash-u escapes of a JAD attribute value. */
    public static String resolve(String value) {
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < value.length()) {
            char c = value.charAt(i);
            if (c == '\\' && i + 6 <= value.length() && value.charAt(i + 1) == 'u') {
                out.append((char) Integer.parseInt(value.substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    public static void log(Object message) {
        System.out.println(message);
    }

    /** Opens a resource of the jar; names with and without a leading slash both mean the jar's root. */
    public static InputStream openResource(String name) {
        if (!name.startsWith("/")) {
            name = "/" + name;
        }
        return MathUtil.class.getResourceAsStream(name);
    }

    public static Image loadImage(String name) {
        InputStream stream = openResource(name);
        if (stream == null) {
            return null;
        }
        try {
            return Image.createImage(stream);
        } catch (IOException e) {
            log("loadImage " + name + ": " + e);
            return null;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                log(e);
            }
        }
    }

    /** Splits the text at each separator; empty pieces are kept. */
    public static Vector split(String text, char separator) {
        Vector pieces = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) != -1) {
            pieces.addElement(text.substring(start, end));
            start = end + 1;
        }
        pieces.addElement(text.substring(start));
        return pieces;
    }

    /** (a << 16) / b in 16.16 fixed point. */
    public static int fixedDiv(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    /** (a * b) >> 16 in 16.16 fixed point. */
    public static int fixedMul(int a, int b) {
        return (int) (((long) a * b) >> 16);
    }

    public static int percentOf(int part, int whole) {
        return part * 100 / whole;
    }

    public static int scale(int value, int max, int size) {
        return value * size / max;
    }

    public static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /** Wraps the value into [min, max). */
    public static int wrap(int value, int min, int max) {
        int range = max - min;
        int offset = (value - min) % range;
        if (offset < 0) {
            offset += range;
        }
        return min + offset;
    }

    /** A number in [0, n). */
    public static int random(int n) {
        return (random.nextInt() >>> 1) % n;
    }

    /** A number in [a, b]. */
    public static int random(int a, int b) {
        return a + random(b - a + 1);
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static void beginCleanup() {
        log("cleanup after " + frameCount + " frames, free memory: " + Runtime.getRuntime().freeMemory());
    }

    public static void endCleanup() {
        collectGarbage();
        log("cleanup done, free memory: " + Runtime.getRuntime().freeMemory());
    }

    public static void frameTick() {
        frameCount++;
    }

    public static void reset() {
        frameCount = 0;
    }
}
