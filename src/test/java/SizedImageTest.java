import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SizedImageTest {
    private static int pixel(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }

    @Test
    public void eachSizeKeyRecoloursThePaletteAndIsLoadedOnce() throws Exception {
        GameDriver.start();
        SizedImage image = new SizedImage("/staron.png", 0x0000FF, 0xFFFFFF);
        Image blue = image.getImage();
        assertEquals(0xFFFFD7FF, pixel(blue));
        image.setSize(0, 0xFFFFFF);
        assertEquals(0xFFFFD700, pixel(image.getImage()));
        image.setSize(0x0000FF, 0xFFFFFF);
        assertSame(blue, image.getImage());
        image.setSize(-1, -1);
        Image plain = image.getImage();
        assertEquals(pixel(Image.createImage("/staron.png")), pixel(plain));
        image.setSize(-1, -1);
        assertSame(plain, image.getImage());
    }
}
