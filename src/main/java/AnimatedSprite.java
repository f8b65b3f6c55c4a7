/*
 * Draws a sprite either as one Image centered on its position or as a FrameSet animation, and can
 * move it by a set velocity. When FrameTimer.speedLevel is nonzero, frames advance on
 * FrameTimer.currentTime with a delay derived through MathUtil.fixedDiv. Otherwise they advance on
 * System.currentTimeMillis through updateTimer, with frameDelay in milliseconds. drawFrame plays a
 * sequence once and then stops drawing, drawCentered and drawAt loop it, and drawCurrentFrame
 * draws without advancing. applyVelocity raises flag 0x1 once the sprite has left the screen
 * horizontally.
 */
import javax.microedition.lcdui.Image;

public final class AnimatedSprite
{
    public int posX;
    public int posY;
    public FrameSet sequence;
    public Image image;
    public int frame;
    public int animIndex;
    /**
     * Time after which the next frame is due, on whichever clock is active; 0 lets the first check
     * fire at once.
     */
    private long nextFrameTime;
    /**
     * The value -1 keeps advanceFrame from stepping frames.
     */
    public int frameDelay;
    public boolean visible;
    private int velocityX;
    private int velocityY;
    /**
     * Bit 0x1 marks the sprite as off screen; this class only ever sets bits.
     */
    private int flags;
    private long timeAccumulator;
    private long lastTick;
    private boolean frameDue;

    public AnimatedSprite()
    {
        this.posX = 0;
        this.posY = 0;
        this.sequence = null;
        this.image = null;
        this.frame = 0;
        this.animIndex = 0;
        this.nextFrameTime = 0L;
        this.frameDelay = 0;
        this.visible = true;
        this.velocityX = 0;
        this.velocityY = 0;
        this.flags = 0;
        this.timeAccumulator = 0L;
        this.lastTick = System.currentTimeMillis();
        this.frameDue = false;
    }

    /**
     * Delay and starting frame are randomized by initialize.
     */
    public AnimatedSprite(final FrameSet frameSet)
    {
        this.posX = 0;
        this.posY = 0;
        this.sequence = null;
        this.image = null;
        this.frame = 0;
        this.animIndex = 0;
        this.nextFrameTime = 0L;
        this.frameDelay = 0;
        this.visible = true;
        this.velocityX = 0;
        this.velocityY = 0;
        this.flags = 0;
        this.timeAccumulator = 0L;
        this.lastTick = System.currentTimeMillis();
        this.frameDue = false;
        this.initialize(frameSet, 0, 0);
    }

    /**
     * Image sprite: sequence stays null, so only drawCentered, drawAt and the size getters show
     * it.
     */
    public AnimatedSprite(final Image image, final int posX, final int posY) {
        this.posX = 0;
        this.posY = 0;
        this.sequence = null;
        this.image = null;
        this.frame = 0;
        this.animIndex = 0;
        this.nextFrameTime = 0L;
        this.frameDelay = 0;
        this.visible = true;
        this.velocityX = 0;
        this.velocityY = 0;
        this.flags = 0;
        this.timeAccumulator = 0L;
        this.lastTick = System.currentTimeMillis();
        this.frameDue = false;
        this.image = image;
        this.posX = posX;
        this.posY = posY;
        this.visible = true;
    }

    public AnimatedSprite(final FrameSet frameSet, final int posX, final int posY) {
        this.posX = 0;
        this.posY = 0;
        this.sequence = null;
        this.image = null;
        this.frame = 0;
        this.animIndex = 0;
        this.nextFrameTime = 0L;
        this.frameDelay = 0;
        this.visible = true;
        this.velocityX = 0;
        this.velocityY = 0;
        this.flags = 0;
        this.timeAccumulator = 0L;
        this.lastTick = System.currentTimeMillis();
        this.frameDue = false;
        this.initialize(frameSet, posX, posY);
    }

    public AnimatedSprite(final FrameSet frameSet, final int posX, final int posY, final int frameDelay)
    {
        this.posX = 0;
        this.posY = 0;
        this.sequence = null;
        this.image = null;
        this.frame = 0;
        this.animIndex = 0;
        this.nextFrameTime = 0L;
        this.frameDelay = 0;
        this.visible = true;
        this.velocityX = 0;
        this.velocityY = 0;
        this.flags = 0;
        this.timeAccumulator = 0L;
        this.lastTick = System.currentTimeMillis();
        this.frameDue = false;
        // Must come after initialize, which overwrites frameDelay with a random value.
        this.initialize(frameSet, posX, posY);
        this.frameDelay = frameDelay;
    }

    private void initialize(final FrameSet frameSet, final int x, final int y)
    {
        this.sequence = frameSet;
        this.posX = x;
        this.posY = y;
        // Randomized delay and starting frame keep sprites sharing a FrameSet from animating in
        // lockstep.
        this.frameDelay = 4 + MathUtil.random(2);
        this.animIndex = 0;
        this.nextFrameTime = 0L;
        this.frame = MathUtil.random(frameSet.getFrameCount(this.animIndex));
        this.visible = true;
    }

    // Steps to the next frame, looping; returns true when the frame index reaches the frame count.
    private boolean advanceFrame(boolean playing)
    {
        final int targetAnim = this.animIndex;
        final boolean loop = true;
        if (this.sequence == null || this.frameDelay == -1) {
            return false;
        }
        if (this.animIndex != targetAnim) {
            this.animIndex = targetAnim;
            this.frame = 0;
        }
        final int frameCount = this.sequence.getFrameCount(this.animIndex);
        if (FrameTimer.speedLevel != 0)
        {
            if (FrameTimer.currentTime > this.nextFrameTime) {
                // Example: frameDelay 5 becomes 5 << 4 = 80, which is passed with speedLevel to
                // MathUtil.fixedDiv to get the wait on FrameTimer's clock.
                this.nextFrameTime = FrameTimer.currentTime + MathUtil.fixedDiv(this.frameDelay << 4, FrameTimer.speedLevel);
                if (loop) {
                    this.frame = MathUtil.wrap(this.frame + 1, 0, frameCount);
                }
                else {
                    this.frame = MathUtil.clamp(this.frame + 1, 0, frameCount);
                }
            }
        }
        else {
            this.updateTimer();
            if (this.frameDue) {
                if (loop) {
                    this.frame = MathUtil.wrap(this.frame + 1, 0, frameCount);
                }
                else {
                    this.frame = MathUtil.clamp(this.frame + 1, 0, frameCount);
                }
            }
        }
        return this.frame == frameCount;
    }

    /**
     * Unlike moveTo, this also resets the frame to 0, which restarts a sequence that drawFrame has
     * finished.
     */
    public final void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
        this.frame = 0;
    }

    /**
     * frameDue is true for one call per elapsed delay. The next due time counts from now, not from
     * the last due time, so late calls produce no catch-up frames.
     */
    private void updateTimer() {
        final long currentTimeMillis = System.currentTimeMillis();
        this.frameDue = false;
        if (currentTimeMillis > this.nextFrameTime) {
            this.nextFrameTime = currentTimeMillis + this.frameDelay;
            this.frameDue = true;
        }
        if (0L != 0L && currentTimeMillis > 0L) {
            this.flags |= 0x2;
        }
        this.lastTick = currentTimeMillis;
    }

    /**
     * Plays once: the frame is clamped rather than wrapped. Once it equals the frame count,
     * nothing is drawn until setPosition resets it.
     */
    public final void drawFrame(final ScreenPainter screenPainter) {
        if (this.sequence != null && this.visible) {
            final int frameCount = this.sequence.getFrameCount(this.animIndex);
            if (this.frame == frameCount) {
                return;
            }
            if (FrameTimer.speedLevel != 0) {
                if (FrameTimer.currentTime > this.nextFrameTime) {
                    this.nextFrameTime = FrameTimer.currentTime + MathUtil.fixedDiv(this.frameDelay << 4, FrameTimer.speedLevel);
                    this.frame = MathUtil.clamp(this.frame + 1, 0, frameCount);
                }
            }
            else {
                this.updateTimer();
                if (this.frameDue) {
                    this.frame = MathUtil.clamp(this.frame + 1, 0, frameCount);
                }
            }
            this.sequence.drawFrame(screenPainter, this.posX, this.posY, this.animIndex, this.frame);
        }
    }

    public final void moveTo(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    /**
     * Needs an image or a sequence to get the margin. An image uses its full width and a sequence
     * half its width. Example: with a canvas 240 wide and a sequence 40 wide, posX 261 sets the
     * flag and 260 does not.
     */
    public final void applyVelocity() {
        this.posX += this.velocityX;
        this.posY += this.velocityY;
        int extent;
        if (this.image != null) {
            extent = this.image.getWidth();
        }
        else {
            extent = this.sequence.getWidth() / 2;
        }
        if (this.posX + extent < 0) {
            this.flags |= 0x1;
        }
        else if (this.posX - extent > MainCanvas.getInstance().getWidth()) {
            this.flags |= 0x1;
        }
    }

    public final void drawCurrentFrame(final ScreenPainter screenPainter) {
        if (this.sequence != null && this.visible) {
            this.sequence.drawFrame(screenPainter, this.posX, this.posY, this.animIndex, this.frame);
        }
    }

    /**
     * A hidden sequence sprite reports width 0; an image sprite reports its width even when
     * hidden.
     */
    public final int getWidth() {
        int result = 0;
        if (this.image != null) {
            result = this.image.getWidth();
        }
        else if (this.sequence != null && this.visible) {
            result = this.sequence.getWidth();
        }
        return result;
    }

    public final int getHeight() {
        if (this.image != null) {
            return this.image.getHeight();
        }
        if (this.sequence != null) {
            return this.sequence.getHeight();
        }
        return 0;
    }

    /**
     * A sequence is advanced in loop mode before FrameSet.drawFrame is called at the position.
     */
    public final void drawCentered(final ScreenPainter screenPainter) {
        if (this.image != null && this.visible) {
            final int width = this.image.getWidth();
            final int height = this.image.getHeight();
            screenPainter.drawImageClipped(this.image, this.posX - width / 2, this.posY - height / 2, width, height, 0, 0);
            return;
        }
        if (this.sequence != null && this.visible) {
            this.advanceFrame(true);
            this.sequence.drawFrame(screenPainter, this.posX, this.posY, this.animIndex, this.frame);
        }
    }

    /**
     * Like drawCentered at the given point; posX and posY are unchanged, but the animation still
     * advances.
     */
    public final void drawAt(final ScreenPainter screenPainter, final int x, final int y) {
        if (this.image != null && this.visible) {
            final int width = this.image.getWidth();
            final int height = this.image.getHeight();
            screenPainter.drawImageClipped(this.image, x - width / 2, y - height / 2, width, height, 0, 0);
            return;
        }
        if (this.sequence != null && this.visible) {
            this.advanceFrame(true);
            this.sequence.drawFrame(screenPainter, x, y, this.animIndex, this.frame);
        }
    }

    public final void setVelocity(final int velocityX, final int dy) {
        this.velocityX = velocityX;
        this.velocityY = dy;
    }

    public final boolean hasFlag(final int mask) {
        return (this.flags & mask) != 0;
    }
}
