import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayGuitarTest {
    @Test
    public void everyNoteHitWithStarPowerEndsTheSongOnItsLastNoteWithFiveStars() throws Exception {
        GameDriver game = GameDriver.atMainMenu(true);
        GameScene song = game.startSong("Easy", "Guitar");
        ScoreTracker meter = song.getMeter();
        game.play(song, GameDriver.GUITAR_KEYS, 19);
        game.await(164);
        assertEquals(meter.noteCount, meter.getMaxHitStreak());
        assertEquals(100, meter.getAverage());
        assertEquals(3, meter.chainsCompleted);
        assertEquals(1, meter.starPowerCount);
        assertEquals(5, meter.getTier());
        String text = game.text();
        assertTrue(text, text.contains("Paper Lanterns\n\nScore: " + meter.score + "\nNotes hit: 100%"));
    }
}
