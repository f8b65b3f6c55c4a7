import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayDrumsTest {
    @Test
    public void theKickLaneIsPlayedWithTheZeroKey() throws Exception {
        GameDriver game = GameDriver.atMainMenu(false);
        GameScene song = game.startSong("Easy", "Drums");
        Cell[] notes = (Cell[]) GameDriver.field(song, "notes");
        assertTrue(notes[4].isSet(3));
        game.play(song, GameDriver.DRUM_KEYS, -1);
        game.await(164);
        assertEquals(100, song.getMeter().getAverage());
        assertEquals(notes.length, song.getMeter().getMaxHitStreak());
    }
}
