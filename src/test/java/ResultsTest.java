import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class ResultsTest {
    private static void finishOnHard(GameDriver game, String song) throws Exception {
        game.select(song, "Guitar");
        game.song();
        game.press('#');
    }

    @Test
    public void resultsShowTheRunAndTheAchievementsItUnlocks() throws Exception {
        GameDriver game = GameDriver.atMainMenu(false);
        game.press('6', '3', '5', '1', '9', '6', '7');
        game.toSetlist("Hard");
        finishOnHard(game, "Paper Lanterns");
        game.await(164);
        Vector<String> lines = game.lines();
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("Song results", "Paper Lanterns", "Score: 200000",
                "Notes hit: 0%", "Best streak: 0")));
        assertTrue(!lines.contains("Failed") && !MainCanvas.achievements.isFlagSet(1));
        game.press(GameDriver.FIRE);
        game.await(161);
        finishOnHard(game, "Rust Belt Radio");
        game.await(164);
        game.press(GameDriver.FIRE);
        game.await(161);
        finishOnHard(game, "Last Call");
        game.await(165);
        assertTrue(game.lines().toString(), game.lines().contains("You earned Club hero."));
        assertTrue(MainCanvas.achievements.isFlagSet(1));
    }
}
