import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class SetlistTest {
    private static void played(GameDriver game, int group, int entry) throws Exception {
        ResourceTable setlist = new ResourceTable();
        setlist.load(MathUtil.openResource("/local.txt"), MainCanvas.achievements);
        MainCanvas.achievements.update(setlist, setlist.getEntry(group, entry), 5000, 3, 10, group, 1, 0);
        game.press(GameDriver.RIGHT_SOFT);
        game.await(160);
        game.select("Medium");
        game.await(161);
    }

    @Test
    public void tiersOpenOnceTheTierBeforeIsPlayedAndTheEncoreOnceTheRestIs() throws Exception {
        GameDriver game = GameDriver.atMainMenu(false);
        game.toSetlist("Medium");
        assertEquals(1, ((Integer) GameSettings.getValue(1)).intValue());
        assertEquals("Medium", GameDriver.field(game.menu(), "popupText"));
        Vector<String> lines = game.lines();
        assertTrue(lines.contains("The Garage") && lines.contains("Paper Lanterns") && lines.contains("Rust Belt Radio")
                && lines.contains("Bonus Stage"));
        assertFalse(lines.contains("Last Call") || lines.contains("The Club") || lines.contains("The Arena"));

        played(game, 0, 0);
        assertFalse(game.lines().contains("Last Call"));

        played(game, 0, 1);
        lines = game.lines();
        assertTrue(lines.contains("Last Call"));
        assertFalse(lines.contains("The Club"));

        played(game, 0, 2);
        lines = game.lines();
        assertTrue(lines.contains("The Club") && lines.contains("Midnight Freight"));
        assertFalse(lines.contains("The Arena"));
    }
}
