import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void thePauseMenuRestartsTheSongOrGoesToTheMainMenu() throws Exception {
        GameDriver game = GameDriver.atMainMenu(false);
        GameScene first = game.startSong("Easy", "Guitar");
        game.press(GameDriver.RIGHT_SOFT);
        game.await(242);
        assertTrue(game.lines().contains("Paused"));
        game.select("Restart");
        assertNotSame(first, game.song());
        game.press(GameDriver.RIGHT_SOFT);
        game.await(242);
        game.select("Main menu");
        game.await(3);
    }
}
