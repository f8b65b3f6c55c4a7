import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksThenThanksAndEndsTheMidlet() throws Exception {
        GameDriver game = GameDriver.atMainMenu(false);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        game.select("Exit");
        game.await(4);
        assertTrue(game.text().contains("Do you want to quit?"));
        game.select("Yes");
        game.await(2);
        assertTrue(game.text().contains("Thank you for playing"));
        long until = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
