public final class KeyEventQueue {

    public final int leftSoftKey;
    public final int rightSoftKey;
    public final int secondaryKey;
    public final int fireKey;

    private final boolean[] keyDown = new boolean[5];
    private final boolean[] keyReported = new boolean[5];
    private final int[] codes = new int[8];
    private final boolean[] pressed = new boolean[8];
    private final int[] times = new int[8];
    private int size = 0;

    public final void removeHead() {
        for (int i = 0; i < this.size - 1; i++) {
            this.codes[i] = this.codes[i + 1];
            this.pressed[i] = this.pressed[i + 1];
            this.times[i] = this.times[i + 1];
        }

        if (size > 0) {
            size--;
        }
    }

    public final boolean hasEvents() {
        if (this.size > 0) {
            return true;
        }

        return false;
    }

    public final int peekKey() {
        return this.codes[0];
    }

    public final boolean peekPressed() {
        return this.pressed[0];
    }

    public final int peekTime() {
        return this.times[0];
    }

    public final void clear() {
        this.size = 0;
    }

    public KeyEventQueue(int leftSoftKey, int rightSoftKey, int secondaryKey, int fireKey, int fourth, int fifth) {
        this.leftSoftKey = -7;
        this.rightSoftKey = -6;
        this.secondaryKey = -8;
        this.fireKey = -5;
    }

    public final void enqueue(int keyCode, int queueId, int timestamp, boolean pressState) {
        int metaIndex;
        if (keyCode == 42) {
            metaIndex = 2;
        } else if (keyCode == this.secondaryKey) {
            metaIndex = 3;
        } else if (keyCode == this.leftSoftKey) {
            metaIndex = 4;
        } else if (keyCode == this.fireKey) {
            metaIndex = 1;
        } else {
            metaIndex = 0;
        }

        this.keyDown[metaIndex] = pressState;

        if (this.size >= 8) {
            removeHead();
        }

        this.codes[this.size] = keyCode;
        this.pressed[this.size] = pressState;
        this.times[this.size] = timestamp;
        this.size++;
    }

    public final boolean isStarPressed() {
        return this.checkEdge(2);
    }

    public final boolean isFirePressed() {
        return this.checkEdge(1);
    }

    // Reports true once, when a key that was seen down has been released.
    private boolean checkEdge(int index) {
        if (index < 0 || index >= 5) {
            return false;
        } else if (!this.keyReported[index]) {
            if (this.keyDown[index]) {
                this.keyReported[index] = true;
            }
        } else if (!this.keyDown[index]) {
            this.keyReported[index] = false;
            return true;
        }

        return false;
    }

}
