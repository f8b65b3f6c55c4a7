import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilTest {
    @Test
    public void splitKeepsEmptyPieces() {
        assertEquals(2, MathUtil.split("|Name", '|').size());
        assertEquals("", MathUtil.split("a,,b,", ',').elementAt(3));
        assertEquals(4, MathUtil.split("a,,b,", ',').size());
    }

    @Test
    public void wrapExcludesTheTopAndClampIncludesIt() {
        assertEquals(0, MathUtil.wrap(4, 0, 4));
        assertEquals(3, MathUtil.wrap(-1, 0, 4));
        assertEquals(4, MathUtil.clamp(9, 0, 4));
        assertEquals(0, MathUtil.clamp(-1, 0, 4));
    }

    @Test
    public void fixedPointInterpolatesAlongALane() {
        assertEquals(65536, MathUtil.fixedDiv(1000, 1000));
        assertEquals(75, MathUtil.fixedMul(100, MathUtil.fixedDiv(90, 120)));
    }

    @Test
    public void escapesInAttributesAreDecoded() {
        assertEquals("Ligne \u00e0 vous \\u00", MathUtil.resolve("Ligne \\u00e0 vous \\u00"));
    }

    @Test
    public void missingAttributesGiveTheDefault() {
        assertEquals(1200, MathUtil.getInt("Note-Time", 1200));
        assertEquals(true, MathUtil.getBoolean("MAM-Purge-GFX-On-Request", true));
    }
}
