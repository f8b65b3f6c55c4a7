import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
    @Test
    public void theSequenceTurnsTheCheatOnAndAWrongKeyStartsItAgain() throws Exception {
        GameDriver game = GameDriver.atMainMenu(false);
        game.press('6', '3', '5', '1', '9', '6', '8', '7');
        assertFalse(MainCanvas.cheatEnabled);
        game.press('6', '3', '5', '1', '9', '6', '7');
        assertTrue(MainCanvas.cheatEnabled);
    }
}
