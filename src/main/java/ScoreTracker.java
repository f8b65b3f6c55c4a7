final class ScoreTracker {
    public int score = 0;
    private boolean active = false;
    private int percent = 50;
    private int peakPercent = 50;
    private int weightedSum = 0;
    private int delta = 0;
    private int lastTime = 0;
    private int multiplier = 1;
    public int bonus = 0;
    public int chainsCompleted = 0;
    public int starPowerCount = 0;
    public int noteCount = 0;
    private int notesHit = 0;
    private int hitRun = 0;
    private int maxHitStreak = 0;
    private int missRun = 0;
    private int maxMissRun = 0;
    private int currentMultiplier = 1;
    private int maxMultiplier = 1;
    private int totalTime = 0;
    private int frameTime = 0;
    private int lastFrameTime = 0;
    public int[] lastValues = new int[2];
    public AnimatedSprite sprite;
    public AnimatedSprite overlay;
    public int ampX;
    public int ampY;
    public int lightX;
    public int lightY;
    public int lightStep;
    public int scoreX;
    public int scoreY;
    public int rockX;
    public int rockY;
    public int spX;
    public int spY;
    int needleTipX;
    int needleTipY;
    int needleBaseX;
    int needleBaseY;
    private int cachedScore;
    private String cachedText;

    public final int getPercent() {
        return this.percent;
    }


    public final void adjustPercent(int delta, int time) {
        int previous = this.percent;
        this.percent = MathUtil.clamp(this.percent + delta, 0, 100);
        if (previous != this.percent) {
            updateGauge(time);
        }
    }


    public final int getHitStreak() {
        return this.hitRun;
    }


    public final int getMaxHitStreak() {
        return this.maxHitStreak;
    }


    public final int getMissStreak() {
        return this.missRun;
    }


    public final int getMultiplier() {
        return this.currentMultiplier;
    }


    public final int getStreakDivisor() {
        return this.multiplier;
    }


    public final void recordHit(int time) {
        this.notesHit++;
        this.hitRun++;
        this.missRun = 0;
        if (this.hitRun > this.maxHitStreak) {
            this.maxHitStreak = this.hitRun;
        }
        int previous = this.currentMultiplier;
        this.currentMultiplier = computeMultiplier();
        if (previous != this.currentMultiplier) {
            accumulateTime(time);
        }
        updateFrame();
    }


    public final void setBoostLevel(int n, int time) {
        this.multiplier = n;
        int previous = this.currentMultiplier;
        this.currentMultiplier = computeMultiplier();
        if (previous != this.currentMultiplier) {
            accumulateTime(time);
        }
        updateFrame();
    }


    private int computeMultiplier() {
        if (this.hitRun > 29) {
            this.currentMultiplier = 4 * this.multiplier;
        } else if (this.hitRun > 19) {
            this.currentMultiplier = 3 * this.multiplier;
        } else if (this.hitRun > 9) {
            this.currentMultiplier = 2 * this.multiplier;
        } else {
            this.currentMultiplier = 1 * this.multiplier;
        }
        return this.currentMultiplier;
    }


    public final void recordMiss(int time) {
        this.missRun++;
        this.hitRun = 0;
        if (this.missRun > this.maxMissRun) {
            this.maxMissRun = this.missRun;
        }
        int previous = this.currentMultiplier;
        this.currentMultiplier = 1 * this.multiplier;
        if (previous != this.currentMultiplier) {
            accumulateTime(time);
        }
        updateFrame();
    }


    public final void accumulateTime(int time) {
        if (this.currentMultiplier > this.maxMultiplier) {
            this.maxMultiplier = this.currentMultiplier;
        }
        this.frameTime = time - this.lastFrameTime;
        this.lastFrameTime = time;
        this.totalTime += this.currentMultiplier * this.frameTime;
    }


    public final void updateGauge(int n) {
        if (this.percent > this.peakPercent) {
            this.peakPercent = this.percent;
        }
        this.delta = n - this.lastTime;
        this.lastTime = n;
        this.weightedSum += this.percent * this.delta;
    }


    public final void updateFrame() {
        if (this.sprite != null) {
            int frameIndex;
            if (this.multiplier == 1) {
                frameIndex = this.currentMultiplier - 1;
            } else {
                switch (this.currentMultiplier) {
                    case 4: {
                        frameIndex = 5;
                        break;
                    }
                    case 6: {
                        frameIndex = 6;
                        break;
                    }
                    case 8: {
                        frameIndex = 7;
                        break;
                    }
                    default: {
                        frameIndex = 4;
                        break;
                    }
                }
            }
            final AnimatedSprite sprite = this.sprite;
            final int frame = frameIndex;
            sprite.frame = frame;
        }
    }

    public ScoreTracker() {
        for (int i = 0; i < this.lastValues.length; ++i) {
            this.lastValues[i] = -1;
        }
        this.sprite = null;
        this.overlay = null;
        this.ampX = 0;
        this.ampY = 0;
        this.lightX = 0;
        this.lightY = 0;
        this.lightStep = 0;
        this.scoreX = 0;
        this.scoreY = 0;
        this.rockX = 0;
        this.rockY = 0;
        this.spX = 0;
        this.spY = 0;
        this.cachedScore = 0;
        this.cachedText = "0";
    }


    public final int getAverage() {
        if (this.noteCount == 0 || this.notesHit < 0) {
            return 0;
        }
        return MathUtil.percentOf(this.notesHit, this.noteCount);
    }


    public final int getTier() {
        if (this.score == 0 || this.noteCount == 0 || this.notesHit < 0) {
            return 0;
        }
        final int average = this.getAverage();
        if (!MainCanvas.cheatEnabled) {
            if (average <= 90) {
                return 3;
            }
            if (average <= 96) {
                return 4;
            }
        }
        return 5;
    }


    public final String toString() {
        if (this.cachedScore != this.score) {
            this.cachedScore = this.score;
            this.cachedText = String.valueOf(this.score);
        }
        return this.cachedText;
    }
}
