import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * An image cut into frames, grouped in one or more animations.
 */
public final class FrameSet {
    private final Image image;
    // per animation: the anchor, then x, y, width and height of each frame
    private final Vector animations = new Vector();

    /** The image cut into one animation of cols x rows frames, read row by row; null when it is missing. */
    public static FrameSet load(String name, int cols, int rows) {
        Image image = GameOptions.loadImage(name);
        if (image == null) {
            return null;
        }
        FrameSet frameSet = new FrameSet(image);
        frameSet.addFrames(cols, rows, 0, 0, image.getWidth() / cols, image.getHeight() / rows, 1);
        return frameSet;
    }

    public FrameSet(String name) {
        this(GameOptions.loadImage(name));
    }

    private FrameSet(Image image) {
        this.image = image;
    }

    public final void setRowCount(int count) {
        this.animations.ensureCapacity(count);
    }

    /** Appends one animation of cols x rows frames of w x h from (x, y); align 1 centres, 2 stands on the point. */
    public final void addFrames(int cols, int rows, int x, int y, int w, int h, int align) {
        int[] frames = new int[1 + 4 * cols * rows];
        frames[0] = align;
        int i = 1;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                frames[i++] = x + col * w;
                frames[i++] = y + row * h;
                frames[i++] = w;
                frames[i++] = h;
            }
        }
        this.animations.addElement(frames);
    }

    public final int getWidth() {
        return this.image.getWidth();
    }

    public final int getHeight() {
        return this.image.getHeight();
    }

    public final int getFrameCount(int anim) {
        return (((int[]) this.animations.elementAt(anim)).length - 1) / 4;
    }

    public final int getFrameWidth(int anim, int frame) {
        return ((int[]) this.animations.elementAt(anim))[3 + 4 * frame];
    }

    public final int getFrameHeight(int anim, int frame) {
        return ((int[]) this.animations.elementAt(anim))[4 + 4 * frame];
    }

    /** Draws a frame at its anchor point; a frame index past the last draws nothing. */
    public final void drawFrame(ScreenPainter painter, int x, int y, int anim, int frame) {
        if (frame < 0 || frame >= getFrameCount(anim)) {
            return;
        }
        int[] frames = (int[]) this.animations.elementAt(anim);
        int i = 1 + 4 * frame;
        int w = frames[i + 2];
        int h = frames[i + 3];
        int top = frames[0] == 2 ? y - h : y - h / 2;
        painter.drawImageClipped(this.image, x - w / 2, top, w, h, frames[i], frames[i + 1]);
    }
}
