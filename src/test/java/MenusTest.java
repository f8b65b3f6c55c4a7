import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenusTest {
    @Test
    public void achievementsHelpAndAboutShowTheirPages() throws Exception {
        GameDriver game = GameDriver.atMainMenu(false);
        game.select("Achievements");
        game.await(67);
        assertTrue(game.lines().contains("Warming up") && game.lines().contains("Superstar"));
        game.select("Club hero");
        game.await(68);
        assertTrue(game.text(), game.text().contains("Club hero") && game.text().contains("first tier on Hard."));
        assertFalse(game.text().contains("Earned!"));
        game.press(GameDriver.RIGHT_SOFT);
        game.await(67);
        game.press(GameDriver.RIGHT_SOFT);
        game.await(3);

        game.select("Help");
        game.await(121);
        game.select("How to play");
        game.await(86);
        String text = game.text();
        assertTrue(text, text.contains("press * or fire for star power.\nPause with the right soft key. "));
        assertFalse(text.contains("C/Back"));
        game.press(GameDriver.RIGHT_SOFT);
        game.await(121);
        game.select("Achievements");
        game.await(86);
        assertTrue(game.text().contains("There are 8 achievements to earn."));
        game.press(GameDriver.RIGHT_SOFT);
        game.await(121);
        game.press(GameDriver.RIGHT_SOFT);
        game.await(3);

        game.select("About");
        game.await(86);
        assertTrue(game.text(), game.text().contains("Realio\nVersion: 1.0.0\nVendor: Realio Games\n\nA rhythm game"));
    }
}
