import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void choosingFrenchOnTheTitleScreenSwitchesTheText() throws Exception {
        GameDriver game = GameDriver.start();
        game.skipSplashes();
        game.select("Fran\u00e7ais");
        game.await(5);
        assertEquals(1, Strings.currentLanguage());
        assertTrue(game.lines().contains("Activer le son ?"));
        game.select("Oui");
        game.await(3);
        assertTrue(game.text(), game.text().contains("Jouer\nSucc\u00e8s\nOptions\nAide\n\u00c0 propos\nQuitter"));
    }
}
