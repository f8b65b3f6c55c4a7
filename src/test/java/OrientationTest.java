import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OrientationTest {
    @Test
    public void aPortraitOnlyGameOnALandscapeScreenShowsTheWarning() throws Exception {
        GameDriver game = GameDriver.start("HO-PORTRAIT-ONLY: true");
        game.skipSplashes();
        game.canvas.sizeChanged(320, 240);
        assertTrue((Boolean) GameDriver.field(game.canvas, "orientationWarning"));
        assertEquals("Please return to Portrait mode.", GameDriver.field(game.canvas, "warningText"));
    }
}
