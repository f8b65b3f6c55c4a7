import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class SaveTest {
    @Test
    public void theProgressSaverSavesWhatLoadSettingsReadsBack() throws Exception {
        GameDriver game = GameDriver.start();
        game.skipSplashes();
        game.select("Fran\u00e7ais");
        game.await(5);
        game.select("Oui");
        game.await(3);
        game.select("Jouer");
        game.await(87);
        game.rebuild(-4);
        game.press(GameDriver.FIRE);
        game.await(89);
        game.press(GameDriver.FIRE);
        game.await(160);
        ResourceTable setlist = new ResourceTable();
        setlist.load(MathUtil.openResource("/local.txt"), MainCanvas.achievements);
        Track song = setlist.getEntry(0, 0);
        MainCanvas.achievements.update(setlist, song, 4321, 4, 12, 0, 1, 1);
        new ProgressSaver().run();

        GameSettings.setValue(4, new Integer(0));
        GameSettings.clearValue(5);
        MainCanvas.achievements.update(setlist, song, 1, 3, 1, 0, 2, 0);
        Method setLanguage = MainCanvas.class.getDeclaredMethod("setLanguage", int.class);
        setLanguage.setAccessible(true);
        setLanguage.invoke(null, 0);
        assertEquals("Play", Strings.text(3));
        Method loadSettings = MainCanvas.class.getDeclaredMethod("loadSettings");
        loadSettings.setAccessible(true);
        assertTrue((Boolean) loadSettings.invoke(game.canvas));

        assertEquals("Jouer", Strings.text(3));
        assertEquals(1, ((Integer) GameSettings.getValue(4)).intValue());
        assertEquals(GameSettings.ON_VALUE, GameSettings.getValue(5));
        assertEquals(4321, MainCanvas.achievements.getScore(song, 1, 1));
        assertEquals(4, MainCanvas.achievements.getStars(song, 1, 1));
        assertEquals(0, MainCanvas.achievements.getScore(song, 2, 0));
    }
}
