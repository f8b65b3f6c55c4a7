import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitLinkTest {
    @Test
    public void theHotlineLinkEndsTheGameOpeningItsAddress() throws Exception {
        GameDriver game = GameDriver.start("HO-BuySetup: menu", "HO-URL-en: http://localhost/hotline");
        game.skipSplashes();
        game.press(GameDriver.FIRE);
        game.await(5);
        game.select("Yes");
        game.await(3);
        assertTrue(game.text(), game.text().contains("About\nHotline\nExit"));
        Object midlet = MIDletBridge.getCurrentMIDlet();
        game.select("Exit");
        game.await(4);
        game.select("Yes");
        game.await(2);
        assertEquals("Hotline", GameDriver.field(game.menu(), "leftLabel"));
        game.press(GameDriver.LEFT_SOFT);
        long until = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        assertEquals("http://localhost/hotline", GameOptions.exitUrl);
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
