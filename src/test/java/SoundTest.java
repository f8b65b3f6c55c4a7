import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
    @Test
    public void theStartQuestionAndOptionsSoundTurnTheSoundOffAndOn() throws Exception {
        GameDriver game = GameDriver.atMainMenu(false);
        assertFalse(GameOptions.enabled);
        game.select("Options");
        game.await(80);
        game.select("Sound");
        game.await(82);
        assertTrue(game.text(), game.text().endsWith("Sound is Off"));
        game.select("On");
        game.await(82);
        assertTrue(GameOptions.enabled);
        assertTrue(game.text(), game.text().endsWith("Sound is On"));
    }
}
