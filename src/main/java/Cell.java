public final class Cell {
    public static final int[] COLORS = new int[]{65280, 16711680, 16776960, 255, 60152};
    public static AnimatedSprite[] pool = null;
    public final int time;
    public int windowStart = 0;
    public int windowEnd = 0;
    public final int duration;
    // bits: main flags in bits 0-7, sub flags in 8-15, priority in 16-23, alpha in 24-31
    private int bits;
    // mask: direction flags in bits 0-7, extra value above
    private int mask;

    public final int getPriority() {
        return this.bits >>> 16 & 255;
    }


    public final void setPriority(int i) {
        this.bits &= ~16711680;
        this.bits |= i << 16;
    }


    public final int getValue() {
        return this.bits >> 24;
    }


    public final void setAlpha(int i) {
        this.bits &= 16777215;
        this.bits |= i << 24;
    }

    private int getFlagsLow() {
        return this.mask & 255;
    }


    private int getMainBits() {
        return this.bits & 255;
    }


    private int getSubBits() {
        return this.bits >> 8 & 255;
    }

    private void setSubBits(int i) {
        this.bits &= ~65280;
        this.bits |= i << 8;
    }

    public final int getExtra() {
        return this.mask >>> 8;
    }

    public final boolean isLarge() {
        int maxSize = this.duration;
        if (150 < maxSize) {
            return true;
        }
        return false;
    }

    public Cell(int extra, int time, byte priority, int w, int x, int y, int z) {
        int flagBits = 0;
        this.windowStart = 0;
        this.windowEnd = 0;
        setPriority(0);
        setAlpha(-1);
        this.mask &= 255;
        this.mask |= extra << 8;
        this.setPriority(priority);
        this.time = time;
        int maxSize = ((w > x) ? w : x);
        int maxSize2;
        if (y > z) {
            maxSize2 = y;
        }
        else {
            maxSize2 = z;
        }
        this.duration = (maxSize > maxSize2 ? maxSize : maxSize2);
        if (w > 0) {
            flagBits |= 0x1;
        }
        if (x > 0) {
            flagBits |= 0x2;
        }
        if (y > 0) {
            flagBits |= 0x4;
        }
        if (z > 0) {
            flagBits |= 0x8;
        }
        this.mask &= 0xFFFFFF00;
        this.mask |= (flagBits & 0xFF);
    }

    public final int getPoints() {
        final int flagsLow;
        return ((((flagsLow = this.getFlagsLow()) & 0x1) + (flagsLow >>> 1 & 0x1)) + (flagsLow >>> 2 & 0x1)) + (flagsLow >>> 3 & 0x1);
    }


    public final boolean isSet(int bitIndex) {
        int flags = getFlagsLow();
        if (!GameOptions.keypressEnabled) {
            int check;
            for (int i = 0; i < bitIndex; ++i) {
                check = (flags >>> i) & 0x1;
                if (0 != check) {
                    return false;
                }
            }
        }
        if (0 != ((flags >>> bitIndex) & 0x1)) {
            return true;
        }
        return false;
    }


    public final void setFlag(int bit, boolean enabled) {
        if (-1 == bit) {
            return;
        }
        if (enabled) {
            final int mainBits = getMainBits() | 1 << bit;
            this.bits &= 0xFFFFFF00;
            this.bits |= mainBits;
            setSubBits(getSubBits() | 1 << bit);
        }
        else {
            setSubBits(getSubBits() & ~(1 << bit));
        }
    }

    public final boolean matchesAny() {

        int flags = this.getFlagsLow();
        int mainBits = this.getMainBits();

        if (!GameOptions.keypressEnabled) {

            if ((flags & mainBits) != 0) {
                return true;
            }
        } else if (flags == (flags & mainBits)) {
            return true;
        }

        return false;
    }

    public final boolean matchesAll() {
        if (matchesAny() == false) return false;

        int flags = this.getFlagsLow();
        int subBits = this.getSubBits();

        if (!GameOptions.keypressEnabled) {
            if ((flags & subBits) != 0) {
                return true;
            }
        } else if (this.matchesAny() && flags == subBits) {
            return true;
        }

        return false;
    }

}
