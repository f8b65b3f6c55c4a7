import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CharacterTest {
    @Test
    public void theChosenCharacterAndGuitarPlayTheSong() throws Exception {
        GameDriver game = GameDriver.atMainMenu(false);
        game.select("Play");
        game.await(87);
        assertEquals("Axel", GameDriver.field(game.menu(), "popupText"));
        game.rebuild(-4);
        assertEquals("Judy", GameDriver.field(game.menu(), "popupText"));
        game.press(GameDriver.FIRE);
        game.await(89);
        game.rebuild(-4);
        game.rebuild(-4);
        game.rebuild(-3);
        game.press(GameDriver.FIRE);
        game.await(160);
        assertEquals(1, ((Integer) GameSettings.getValue(4)).intValue());
        assertEquals(1, ((Integer) GameSettings.getValue(2)).intValue());
        game.select("Easy");
        game.await(161);
        game.select("Guitar");
        GameScene song = game.song();
        AnimatedSprite band = (AnimatedSprite) GameDriver.field(song, "bandSprite");
        Image sheet = (Image) GameDriver.field(band.sequence, "image");
        int[] pixel = new int[1];
        sheet.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFF206040, pixel[0]);
    }
}
