import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WrappedTextTest {
    @Test
    public void linesBreakAtTheLastSpaceThatFitsAndAtNewlines() throws Exception {
        GameDriver.start();
        WrappedText font = new WrappedText("fsong", new int[][] { { 0, 0xFFFFFF } });
        byte[] text = "aaa bbb ccc".getBytes();
        assertEquals(2, font.wrapLines(text, font.stringWidth("aaa bbb") + 1));
        assertEquals("aaa bbb\rccc", new String(text));
        text = "aaa\rbbb\nccc".getBytes();
        assertEquals(2, font.wrapLines(text, 300));
        assertEquals("aaa bbb\nccc", new String(text));
        assertEquals(font.stringWidth("aaa bbb"), font.maxLineWidth(text));
    }
}
