import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * The game's text: one table a language, read from "/language/code.txt", line N holding string N.
 */
public final class Strings {
    public static final String[] languages = { "en", "fr" };
    /** The name of each language as the title screen lists it. */
    public static final String[][] labels = { { "English", "Fran\u00e7ais" } };
    public static int languageIndex = -1;
    private static String[] table = new String[0];

    private Strings() {
    }

    public static int currentLanguage() {
        return languageIndex;
    }

    /** Makes the table of the language code current: the first count strings, or all of them for -1. */
    public static void save(String folder, String code, int count) {
        Vector lines = new Vector();
        try {
            Reader reader = new InputStreamReader(MathUtil.openResource(folder + "/" + code + ".txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c = reader.read(); c != -1 && lines.size() != count; c = reader.read()) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c == 'n' && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
                    line.setCharAt(line.length() - 1, '\n');
                } else {
                    line.append((char) c);
                }
            }
            reader.close();
        } catch (IOException e) {
            MathUtil.log("Strings " + code + ": " + e);
        }
        table = new String[lines.size()];
        lines.copyInto(table);
    }

    public static String text(int id) {
        return table[id];
    }
}
