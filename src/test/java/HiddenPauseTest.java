import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HiddenPauseTest {
    @Test
    public void hidingTheCanvasPausesTheSong() throws Exception {
        GameDriver game = GameDriver.atMainMenu(false);
        game.startSong("Easy", "Guitar");
        game.canvas.hideNotify();
        game.await(242);
        assertTrue((Boolean) GameDriver.field(game.canvas, "hidden"));
        game.canvas.showNotify();
        assertFalse((Boolean) GameDriver.field(game.canvas, "hidden"));
        assertFalse((Boolean) GameDriver.field(game.canvas, "orientationWarning"));
    }
}
