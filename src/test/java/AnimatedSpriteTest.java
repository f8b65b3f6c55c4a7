import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AnimatedSpriteTest {
    @Test
    public void aFrameWaitsItsDelayAndOnlyASpritePastTheScreenEdgeIsFlagged() throws Exception {
        GameDriver.start().stopLoop();
        ScreenPainter painter = new ScreenPainter(320, 240);
        painter.setGraphics(Image.createImage(320, 240).getGraphics());
        AnimatedSprite sprite = new AnimatedSprite(FrameSet.load("sparks", 7, 1), 160, 120, 60000);
        sprite.frame = 0;
        FrameTimer.speedLevel = 0;
        sprite.drawFrame(painter);
        sprite.drawFrame(painter);
        assertEquals(1, sprite.frame);
        sprite.applyVelocity();
        assertFalse(sprite.hasFlag(1));
        sprite.setVelocity(400, 0);
        sprite.applyVelocity();
        assertTrue(sprite.hasFlag(1));
    }
}
