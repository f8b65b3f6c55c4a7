import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A game font: a MIDP system font, named by the resource "/name.fnt" (face style size spacing),
 * drawn in a text colour over a one-pixel edge.
 */
public class Font2 {
    private final Font font;
    private final int spacing;
    private int textColor = 0xFFFFFF;
    private int edgeColor = 0x000000;

    public Font2(String name) throws IOException {
        InputStream stream = MathUtil.openResource(name + ".fnt");
        if (stream == null) {
            throw new IOException("Font: " + name + " not found!");
        }
        StringBuffer text = new StringBuffer();
        for (int c = stream.read(); c != -1; c = stream.read()) {
            text.append((char) c);
        }
        stream.close();
        Vector values = MathUtil.split(text.toString().trim(), ' ');
        this.font = Font.getFont(Integer.parseInt((String) values.elementAt(0)),
                Integer.parseInt((String) values.elementAt(1)), Integer.parseInt((String) values.elementAt(2)));
        this.spacing = Integer.parseInt((String) values.elementAt(3));
    }

    public int getLineHeight() {
        return this.font.getHeight() + 2;
    }

    /** The advance of a glyph, spacing included. */
    final int charWidth(char c) {
        return this.font.charWidth(c) + this.spacing;
    }

    final int getSpacing() {
        return this.spacing;
    }

    public int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += charWidth(text.charAt(i));
        }
        return width;
    }

    final void selectFont(int textColor, int edgeColor) {
        this.textColor = textColor;
        this.edgeColor = edgeColor;
    }

    final void drawChar(Graphics g, char c, int x, int y, int anchor) {
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        g.setFont(this.font);
        g.setColor(this.edgeColor);
        g.drawChar(c, x, y + 1, anchor);
        g.drawChar(c, x + 2, y + 1, anchor);
        g.drawChar(c, x + 1, y, anchor);
        g.drawChar(c, x + 1, y + 2, anchor);
        g.setColor(this.textColor);
        g.drawChar(c, x + 1, y + 1, anchor);
    }
}
