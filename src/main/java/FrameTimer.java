public final class FrameTimer {

    public static long currentTime = 0L;
    public static int speedLevel = 0;

    private long startTime = 0L;
    private int songTime = 0;
    private boolean paused = true;

    private static long lastTime = 0L;

    public final void start() {
        this.startTime = currentTime;
        this.songTime = 0;
        this.paused = false;
    }

    public final void stop() {
        this.songTime = 0;
        this.paused = true;
        FrameTimer.speedLevel = 0;
    }

    public final int getSongTime() {
        return this.songTime;
    }

    public final void update(long tick) {
        FrameTimer.currentTime = tick;
        if (!this.paused) {
            int delta = (int) (FrameTimer.currentTime - FrameTimer.lastTime);
            FrameTimer.lastTime = FrameTimer.currentTime;

            FrameTimer.speedLevel = 65536 - MathUtil.fixedDiv(delta, 1000);
            this.songTime = (int) (FrameTimer.currentTime - this.startTime - GameOptions.audioSyncOffset);
        }
    }

}
