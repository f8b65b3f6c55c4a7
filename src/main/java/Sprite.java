import javax.microedition.lcdui.Image;

public final class Sprite {
    private FrameSet frameSet;
    private FrameSet altFrameSet;
    private Image image;
    private int offsetY;
    private int offsetX;
    private int halfWidth;
    private int halfHeight;
    private int width;
    private int height;
    private int columnCount;
    private int rowCount;
    private int frameGap;
    private AnimatedSprite tileLayer;
    private AnimatedSprite overlay;

    Sprite(Image image, int offsetX, int extra) {
        this.columnCount = 1;
        this.rowCount = 0;
        this.frameGap = 0;
        this.tileLayer = null;
        this.overlay = null;
        this.image = image;
        this.offsetX = offsetX;
        this.offsetY = 0;
        measure();
    }

    Sprite(FrameSet frameSet, FrameSet altFrameSet, int columnCount, int rowCount, int spacing, int extra, int offsetY) {
        this.columnCount = 1;
        this.rowCount = 0;
        this.frameGap = 0;
        this.tileLayer = null;
        this.overlay = null;
        this.frameSet = frameSet;
        this.altFrameSet = altFrameSet;
        this.columnCount = columnCount;
        this.rowCount = rowCount;
        this.frameGap = 0;
        this.offsetX = 0;
        this.offsetY = offsetY;
        measure();
    }

    Sprite(AnimatedSprite animatedSprite, int x, int y) {
        this.columnCount = 1;
        this.rowCount = 0;
        this.frameGap = 0;
        this.tileLayer = null;
        this.overlay = null;
        this.tileLayer = animatedSprite;
        this.offsetX = 10;
        this.offsetY = 0;
        measure();
    }

    Sprite(AnimatedSprite animatedSprite, AnimatedSprite overlaySprite, int offsetX, int offsetY) {
        this.columnCount = 1;
        this.rowCount = 0;
        this.frameGap = 0;
        this.tileLayer = null;
        this.overlay = null;
        this.tileLayer = animatedSprite;
        this.overlay = overlaySprite;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        measure();
    }

    private void measure() {
        if (this.tileLayer != null) {
            this.width = this.tileLayer.sequence.getFrameWidth(0, this.tileLayer.frame);
            this.height = this.tileLayer.sequence.getFrameHeight(0, this.tileLayer.frame);
            this.halfWidth = this.width / 2;
            this.halfHeight = this.height / 2;
            return;
        }
        if (this.frameSet == null) {
            if (this.image != null) {
                this.width = this.image.getWidth();
                this.height = this.image.getHeight();
                this.halfWidth = this.width / 2;
                this.halfHeight = this.height / 2;
                return;
            }
            return;
        }
        this.width = this.frameSet.getWidth();
        this.height = this.frameSet.getHeight();
        this.halfWidth = this.width / 2;
        this.halfHeight = this.height / 2;
    }

    public final int getFrameGap() {
        return this.frameGap;
    }

    final void paint(ScreenPainter screenPainter, int x, int y, boolean alternate, boolean absolute) {
        if (this.tileLayer == null) {
            if (this.image != null || (!alternate ? this.frameSet != null : this.altFrameSet != null)) {
                int drawX = this.offsetX;
                int drawY = this.offsetY;
                if (!absolute) {
                    drawX += x;
                    drawY += y;
                }
                if (this.image != null) {
                    if (!absolute) {
                        screenPainter.drawImage(this.image, drawX, y + this.offsetY);
                        return;
                    } else {
                        screenPainter.drawImage(this.image, drawX, drawY);
                        return;
                    }
                }
                for (int n = 0; n < (!alternate ? this.columnCount : this.rowCount); n++) {
                    if (alternate) {
                        this.altFrameSet.drawFrame(screenPainter, drawX, drawY, 0, 0);
                    } else {
                        this.frameSet.drawFrame(screenPainter, drawX, drawY, 0, 0);
                    }
                    drawX += this.frameGap + this.frameSet.getWidth();
                }
                return;
            }
            return;
        }
        if (this.tileLayer != null && !alternate) {
            this.tileLayer.drawAt(screenPainter, x + this.offsetX, y + this.offsetY);
        } else if (this.overlay != null) {
            this.overlay.drawAt(screenPainter, x + this.offsetX, y + this.offsetY);
        }
    }

    public final int getOffsetY() {
        return this.offsetY;
    }

    public final int getHalfWidth() {
        return this.halfWidth;
    }

    public final int getHalfHeight() {
        return this.halfHeight;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getStripWidth() {
        return this.width * this.columnCount;
    }

    public final int getHeight() {
        return this.height;
    }
}
