import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class GameOptionsTest {
    @Test
    public void aSquareQcifScreenTakesTheQcifLayout() throws Exception {
        GameDriver game = GameDriver.start();
        game.stopLoop();
        MIDlet midlet = (MIDlet) GameDriver.field(game.canvas, "midlet");
        GameOptions.reinit(midlet, new ScreenPainter(176, 208));
        int[] qcif = { GameOptions.getLayoutFirst(), GameOptions.getLayoutSecond(), GameOptions.getLayoutThird() };
        GameOptions.reinit(midlet, new ScreenPainter(208, 208));
        assertEquals(1, GameOptions.screenMode);
        assertEquals(qcif[0], GameOptions.getLayoutFirst());
        assertEquals(qcif[1], GameOptions.getLayoutSecond());
        assertEquals(qcif[2], GameOptions.getLayoutThird());
    }
}
