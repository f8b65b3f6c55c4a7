import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void goesThroughSplashTitleSoundQuestionAndIntroToTheMainMenu() throws Exception {
        GameDriver game = GameDriver.start();
        game.await(1);
        game.skipSplashes();
        assertTrue(game.text(), game.text().contains("English"));
        game.press(GameDriver.FIRE);
        game.await(5);
        assertTrue(game.text().contains("Turn sound on?"));
        game.press(GameDriver.FIRE);
        game.await(7);
        game.await(3);
        assertTrue(game.text(), game.text().contains("Play\nAchievements\nOptions\nHelp\nAbout\nExit"));
    }
}
