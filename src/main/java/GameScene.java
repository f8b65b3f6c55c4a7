/*
 * Runs one song of a rhythm game from chart to final score. The constructor lays out lanes and the
 * hit line from the loaded background art, reads the chart into timed note cells and prepares a
 * media Player. After that the owner calls pollInput and render once per frame, until pollInput
 * returns the end node. pollInput feeds queued key events through handleKey, which settles missed
 * notes, scores presses, sustains and chains, and returns a pause node for the pause keys; render
 * draws the track, notes and meters at the same song time. Playback starts only when render
 * finishes a roughly four-second intro, after which the STARTED player event unpauses play and
 * starts the clock. The ScoreTracker meter is shared by both paths and holds score, streaks, the
 * star bonus and meter positions.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Receives media events from the Player it creates, so playerUpdate can switch play on or off
 * while pollInput and render run on the frame loop.
 */
public final class GameScene implements PlayerListener {
    public static MainCanvas canvas = null;
    private EmptyHolder holder = null;
    // tail widths for normal notes, wide notes and lane lines
    private int snWidth = 1, shWidth = 1, sWidth = 1;
    public final ResourceTable resourceTable;
    public final int level, stage;
    public final Track track;
    /**
     * True from the hit on a chain's first note until its last chained note is scored or any note
     * is missed; chainCount then counts the chained hits for scoreNote's completion test.
     */
    private boolean chainActive = false;
    private boolean starPower = false;
    private int chainCount = 0;
    /**
     * Song time at which render next takes one point off meter.bonus while star power is on; each
     * drain step moves it 130 ms ahead.
     */
    private long starDrainTime = 0L;
    public final int difficulty;
    public final int instrument;
    private final ScoreTracker meter;
    private final ScoreTracker pendingMeter;
    private boolean gameOver = false;
    /**
     * Zero until the first intro frame in render; it then holds the FrameTimer.currentTime at
     * which the intro ends and playback starts.
     */
    private long hintTime = 0L;
    private boolean introDone = false;
    /**
     * Read once from GameSettings option 11. When set, registerNote stores each completed chain's
     * value in meter.lastValues and does not show the bonus message.
     */
    private final boolean keepHitHistory;

    /**
     * Number of complete background sets (top, bottom-left and bottom-right images) loaded, from 0
     * to 2. Every frame array slot below this count is non-null, which render relies on when it
     * cycles frameIndex.
     */
    private int loadedFrames = 0;
    private Image[] topFrames = null, bottomRightFrames = null, bottomLeftFrames = null;
    private long nextFrameTime = 0L;
    private int frameIndex = 0;
    /**
     * originY is minus overflow, so background art taller than the screen is shifted up until its
     * bottom edge meets the screen bottom.
     */
    private final int originX, originY;
    private final int frameWidth, frameHeight, totalHeight, overflow;
    private AnimatedSprite bandSprite = null;
    private byte maxBandAnimation = 0;
    private long flashTime = 0L;
    private boolean flashing = false;
    private Image ampImage = null;
    private Image rockImage = null;
    private Image lightImage = null;
    private Image spMeterImage = null;
    private Image lightMultiplierImage = null;
    private Image scoreImage = null, popupActionImage = null;
    private boolean reachedLevel100 = false;
    /**
     * Bytes of the short popup text, drawn by render while messageUntil is later than
     * FrameTimer.currentTime.
     */
    private byte[] message = null;
    private long messageUntil = 0L;
    /**
     * Set once a low or high gauge warning is shown, so pollInput does not repeat it until
     * FrameTimer.currentTime passes warnUntil.
     */
    private boolean warned = false;
    private long warnUntil = 0L;
    private Image popupBatImage = null;

    /**
     * Chosen from level 0, 1 or 2, or rolled at random in zen mode; it selects the "v1".."v3"
     * background art and the name shown in the intro.
     */
    private final int variant;
    private boolean randomVariant = false;

    private final int lineCount;
    private final boolean hasExtraLane;

    private WrappedText font = null;
    private FrameTimer clock;
    private int scoreCharWidth = 7;
    private int scoreCharHeight = 9;
    private long lastHitTime = 0L;
    private long lastMissTime = 0L;
    private final int[] laneCooldowns; // presses left before a lane is active again
    /**
     * Each element is an int[] of key codes that must be pressed in order before normal play input
     * is handled again; sequenceIndex is the progress through the first element.
     */
    private final Vector pendingSequences;
    private int sequenceIndex = 0;
    private boolean finished = false;
    /**
     * Static, so the rewound flag and the blink phase are shared by all instances; pollInput
     * writes them and drawNote reads them to rotate note colours.
     */
    private static boolean timeRewound = false;
    private boolean blinking = false;
    private static int blinkPhase = 0;
    private long lastBlinkTime = 0L;
    private StringBuffer logBuffer = null;

    private static int defaultColor = 0xE06919;
    private static int alertColor = 0xFF0000;
    private static int textColor = 0xFFFFF;
    private static int hintColor = 0xAFAFAF;
    private static int noteDuration = 1200;

    private boolean musicStarted = false;
    private Player musicPlayer = null;
    private MIDIControl midiControl = null;
    private VolumeControl volumeControl = null;

    private final int beatPixels; // milliseconds per pixel
    /**
     * Notes appear at trackTop and must be hit at hitLineY, and a note takes noteDuration ms to
     * travel from one to the other.
     */
    private final int trackTop;
    private final int hitLineY;
    private final int screenBottom;
    private final int hitZoneHeight;
    private final int hitZoneMid;
    /**
     * One segment per lane as {x at trackTop, trackTop, x at hitLineY, hitLineY}; laneX
     * interpolates along it.
     */
    private final int[][] laneBounds;
    /**
     * Holds lineCount + 1 lane edges spaced one lane apart at the hit line; only slot 2 (x) and
     * slot 3 (hitLineY) carry values.
     */
    private final int[][] drumBounds;
    private Image fretImage = null;
    private int fretOffset = 0;
    private int fretImageHeight = 0;
    private NoteBoard sequencer = new NoteBoard();
    /**
     * Chart notes in the order they were read. noteCursor indexes the first note not yet resolved
     * as hit or missed, and every scan of notes starts there.
     */
    private Cell[] notes = null;
    /**
     * The sustained note being held. holdStart is the song time up to which its hold has already
     * been scored.
     */
    private Cell activeNote = null;
    private int holdStart = 0;
    /**
     * Beat sections: noteTimes[i] is a section's start time and noteGaps[i] the spacing of its
     * beat lines. render moves noteStart forward so that sections already scrolled away are
     * skipped.
     */
    private int[] noteTimes = null;
    private int[] noteGaps = null;
    private int noteStart = 0;
    /**
     * Song time after the last chart event; pollInput ends the game once the clock reaches it.
     */
    private int songEnd = 0;
    /**
     * True until the Player reports STARTED, and again after a pause, stop or device loss. While
     * it is true, handleKey ignores play input and render neither scrolls nor draws notes.
     */
    private boolean paused = true;
    private int noteCursor = 0;
    /**
     * Latched true by handleKey as soon as a note lies within noteDuration of the current time;
     * render animates the band sprite only after that.
     */
    private boolean nearNote = false;
    /**
     * Static, like Cell.pool, so note images loaded by one instance serve every instance until
     * releaseResources clears them.
     */
    private static Image[] noteImages = null;
    /**
     * Six colours, one for each row of the stepped drum-note bar drawn by drawNote; sustainColors
     * replaces them while star power is active.
     */
    private int[] normalColors;
    private int[] sustainColors;
    /**
     * Accumulated error text for load or playback failures. messageTime is the wall-clock time of
     * the first such message, and pollInput ends the game 15 s after it.
     */
    private String pendingMessage;
    private long messageTime;

    /**
     * Drops references to controls, images and sprites so they can be collected. It also nulls the
     * static noteImages and Cell.pool, which any other live instance would need to reload before
     * drawing notes.
     */
    public final void releaseResources() {
        midiControl = null;
        volumeControl = null;
        fretImage = null;
        sequencer = null;
        if (notes != null) {
            for (int i = 0; i < notes.length; i++) {
                notes[i] = null;
            }
            notes = null;
        }
        holder = null;
        noteTimes = null;
        noteGaps = null;
        noteImages = null;
        Cell.pool = null;
        bandSprite = null;
        if (meter != null) {
            meter.overlay = null;
            meter.sprite = null;
        }
        topFrames = null;
        bottomRightFrames = null;
        bottomLeftFrames = null;
        ampImage = null;
        rockImage = null;
        scoreImage = null;
        lightImage = null;
        spMeterImage = null;
        lightMultiplierImage = null;
        loadedFrames = 0;
    }

    /**
     * Returns the centre of column c when span b is split into d equal columns starting at a. For
     * example a=10, b=90, d=3 gives 25, 55 and 85 for c = 0, 1 and 2 (10 + 30 + 15 = 55 for the
     * middle one).
     */
    private static int interpolate(int a, int b, int c, int d) {
        return (a + (b * c) / d) + (b / d / 2);
    }

    /**
     * Only instruments 0 and 1 are accepted, and any other value throws Error. A missing chart or
     * music failure is not thrown; it becomes a pending message with an empty note list and a
     * 10000 ms song, so the scene still runs and then ends.
     */
    public GameScene(ScreenPainter screen, WrappedText font, ResourceTable table, InputStream chart, InputStream music, String mediaType, boolean zen, int instrument, int character, int guitar, int level, int stage, int difficulty, EmptyHolder holder, FrameTimer clock) {
        normalColors = new int[] {0xC735DE, 0xFFFFFF, 0xD585DE, 0x7F0099, 0xC735DE, 0xC735DE};
        sustainColors = new int[] {0x1B9FDD, 0xFFFFFF, 0x6CC1E9, 0x105B77, 0x1B9FDD, 0x1B9FDD};
        pendingMessage = null;
        messageTime = -1L;
        screen.setFont(font);
        this.font = font;
        this.clock = clock;
        // noteDuration is static, so each construction overwrites it for every instance with the
        // "Note-Time" setting, or 1200 when the setting is absent.
        noteDuration = MathUtil.getInt("Note-Time", 1200);
        this.holder = holder;
        logBuffer = new StringBuffer(Strings.text(179));
        resourceTable = table;
        this.instrument = instrument;
        keepHitHistory = GameSettings.isEnabled(11);
        this.level = level;
        this.stage = stage;
        this.difficulty = difficulty;
        track = resourceTable.getEntry(level, stage);
        // Throws when the resource table has no entry for this level and stage.
        if (table == null || track == null) {
            throw new NullPointerException();
        }
        if (zen) {
            randomVariant = true;
        }
        meter = new ScoreTracker();
        pendingMeter = null;
        message = null;
        messageUntil = 0L;
        warned = false;
        warnUntil = 0L;
        this.gameOver = false;
        chainCount = 0;
        chainActive = false;
        starPower = false;
        starDrainTime = 0L;
        this.introDone = false;
        hintTime = 0L;
        reachedLevel100 = false;
        nextFrameTime = 0L;
        frameIndex = 0;
        // Zen mode forces the default branch. Otherwise levels 0–2 pick their own variant, and any
        // other level rolls: above 66 gives v3, above 33 gives v2, and anything else gives v1.
        int variantOverride = level;
        if (randomVariant) {
            variantOverride = -1;
        }
        String ds = "v1";
        switch (variantOverride) {
            case 0:
                ds = "v1";
                variant = 0;
                break;
            case 1:
                ds = "v2";
                variant = 1;
                break;
            case 2:
                ds = "v3";
                variant = 2;
                break;
            default:
                int roll = MathUtil.random(100);
                if (roll > 66) {
                    ds = "v3";
                    variant = 2;
                } else if (roll > 33) {
                    ds = "v2";
                    variant = 1;
                } else {
                    ds = "v1";
                    variant = 0;
                }
                break;
        }
        // Tries up to two background sets named like "v2-0t", "v2-0bl", "v2-0br". It stops at the
        // first set with a missing image, so only complete sets starting at index 0 are kept.
        int loadAttempts = 2;
        topFrames = new Image[loadAttempts];
        bottomLeftFrames = new Image[loadAttempts];
        bottomRightFrames = new Image[loadAttempts];
        for (int ii = 0; ii < loadAttempts; ++ii) {
            String baseName = ds + "-" + ii;
            if (loadedFrames >= loadAttempts) {
                break;
            }

            topFrames[loadedFrames] = GameOptions.loadImage(baseName + "t");
            bottomLeftFrames[loadedFrames] = GameOptions.loadImage(baseName + "bl");
            bottomRightFrames[loadedFrames] = GameOptions.loadImage(baseName + "br");
            // A partly loaded set is cleared and not counted, which keeps every slot below
            // loadedFrames fully usable.
            if (null == topFrames[loadedFrames] || null == bottomLeftFrames[loadedFrames] || null == bottomRightFrames[loadedFrames]) {
                topFrames[loadedFrames] = null;
                bottomLeftFrames[loadedFrames] = null;
                bottomRightFrames[loadedFrames] = null;

                break;
            }
            loadedFrames++;
        }
        // With art loaded, frameHeight is the top image's height and the bottom images sit below
        // it, centred horizontally. Without art, the top half of the screen is used as the frame.
        if (loadedFrames > 0) {
            frameHeight = topFrames[0].getHeight();
            totalHeight = frameHeight + bottomRightFrames[0].getHeight();
            if (totalHeight > screen.height) {
                overflow = totalHeight - screen.height;
            } else {
                overflow = 0;
            }
            frameWidth = topFrames[0].getWidth();
            originX = (screen.width - frameWidth) / 2;
            originY = -overflow;
        } else {
            frameHeight = screen.height / 2;
            totalHeight = screen.height;
            overflow = 0;
            originX = 0;
            originY = 0;
            frameWidth = screen.width;
        }
        // Inset in pixels of the lane bases from the frame edges at the hit line, set per screen
        // mode; both sides use the same value.
        int si = 29;
        int siR = 29;
        if (2 == GameOptions.screenMode) {
            si = siR = 42;
        } else if (4 == GameOptions.screenMode) {
            si = siR = 19;
        } else if (5 == GameOptions.screenMode) {
            si = siR = 79;
        }
        int leftWidth = loadedFrames > 0 ? bottomLeftFrames[frameIndex].getWidth() : 0;
        int rightWidth = loadedFrames > 0 ? bottomRightFrames[frameIndex].getWidth() : 0;
        // map[1] and map[0] are the inner edges between the bottom-left and bottom-right images
        // (the lane span at the track top). map[2] and map[3] are the frame edges inset by si (the
        // lane span at the hit line).
        int[] map = new int[]{originX + frameWidth - rightWidth, originX + leftWidth, originX + si, originX + frameWidth - siR};
        int topX = map[1];
        int topY = originY + frameHeight;
        int spanDrum = map[0] - map[1];
        int baseX = map[2];
        int spanFret = map[3] - map[2];

        // Both instruments draw three lane lines; the drum adds a fourth, extra lane that has no
        // line.
        switch (instrument) {
            case 0:
                lineCount = 3;
                hasExtraLane = false;
                break;
            case 1:
                lineCount = 3;
                hasExtraLane = true;
                break;
            default:
                throw new Error();
        }

        // One cooldown counter for each playable lane, including the drum's extra lane 3.
        laneCooldowns = new int[lineCount + (hasExtraLane ? 1 : 0)];
        pendingSequences = new Vector();

        int[][] dest = new int[lineCount][];

        // Each lane's top x comes from the span at the track top and its bottom x from the span at
        // the hit line, both taken at the centre of the lane's column.
        for (int ii = 0; ii < lineCount; ii++) {
            dest[ii] = new int[] {interpolate(topX, spanDrum, ii, (lineCount)), interpolate(baseX, spanFret, ii, (lineCount))};
            int dx = dest[ii][0] - dest[ii][1];
            // When the top and bottom x differ by at most one pixel, the top is snapped to the
            // bottom so the lane is drawn as an exact vertical line.
            if (-1 <= dx && dx <= 1) {
                dest[ii][0] = dest[ii][1];
            }
        }
        // Rounded milliseconds per pixel, so that noteDuration + 200 ms fills the track height.
        // For example, noteDuration 1200 and a track 140 px tall give (1200 + 200 + 70) / 140 = 10
        // ms per pixel. hitLineY then lies 120 px below trackTop, leaving about 200 ms of travel
        // below the hit line.
        beatPixels = (noteDuration + 200 + (screen.height - topY) / 2) / (screen.height - topY);
        hitLineY = topY + noteDuration / beatPixels;
        screenBottom = screen.height;
        trackTop = topY;
        hitZoneHeight = hitLineY - trackTop;
        hitZoneMid = trackTop + hitZoneHeight / 3;
        laneBounds = new int[dest.length][];
        for (int z = 0; z < dest.length; z++) {
            int x0 = dest[z][0];
            int x1 = dest[z][1];
            laneBounds[z] = new int[4];
            laneBounds[z][0] = x0;
            laneBounds[z][1] = trackTop;
            laneBounds[z][2] = x1;
            laneBounds[z][3] = hitLineY;
        }

        // Lane edges are spaced one lane apart, starting half a lane left of lane 0. For example,
        // lane bottoms at 25, 55 and 85 give a step of 30 and edges at 10, 40, 70 and 100.
        drumBounds = new int[dest.length + 1][];
        int drumStep = laneBounds[1][2] - laneBounds[0][2];
        int drumStart = laneBounds[0][2] - drumStep / 2;
        for (int z = 0; z < (dest.length + 1); z++) {
            drumBounds[z] = new int[4];
            drumBounds[z][0] = 0;
            drumBounds[z][1] = 0;
            drumBounds[z][2] = drumStart + drumStep * z;
            drumBounds[z][3] = hitLineY;
        }

        nearNote = false;
        paused = true;
        noteCursor = 0;

        popupActionImage = GameOptions.loadImage("popup_action");
        popupBatImage = GameOptions.loadImage("popup_bat");
        // Drummers use the character's drum sheet. A guitar index outside GameOptions.guitarCount
        // falls back to guitar 0.
        String bandName = null;
        if (instrument == 1) {
            bandName = MainCanvas.characters[character] + "_drum";
        } else if (guitar < GameOptions.guitarCount) {
            bandName = MainCanvas.characters[character] + "_" + guitar;
        } else {
            bandName = MainCanvas.characters[character] + "_" + "0";
        }
        FrameSet bandFrames = new FrameSet(bandName);

        // The band sheet is cut into a bandColumns by bandRows grid, with one animation per row;
        // maxBandAnimation is the last row index, which render uses as a clamp.
        int cellWidth = bandFrames.getWidth() / GameOptions.bandColumns;
        int cellHeight = bandFrames.getHeight() / GameOptions.bandRows;
        int rowY = 0;
        bandFrames.setRowCount(GameOptions.bandRows);
        for (int z = 0; z < GameOptions.bandRows; z++) {
            bandFrames.addFrames(GameOptions.bandColumns, 1, 0, rowY, cellWidth, cellHeight, 1);
            rowY += cellHeight;
        }
        maxBandAnimation = (byte) (GameOptions.bandRows - 1);
        // Centred horizontally and placed so the sprite's middle sits half a cell above the track
        // top.
        bandSprite = new AnimatedSprite(bandFrames, screen.centerX, trackTop - cellHeight / 2, 8);
        flashTime = 0L;
        flashing = false;
        // Drums try the drum fret image and fall back to the guitar one; loadFret sets fretOffset
        // to 0 when the image is missing.
        if (instrument == 0)
            loadFret("fret_judy");
        else if (!loadFret("fret_drum")) {
            loadFret("fret_judy");
        }
        // Hands the hit-line sprites for each lane to the sequencer, and for drums also a target
        // for each drum edge.
        String[] h = new String[]{"hit_g", "hit_r", "hit_y", "hit_db"};
        if (h != null) {
            sequencer.setLaneNotes(h, laneBounds, hitLineY, 1, 2);
        }
        if (instrument == 1) {
            h = new String[]{"hit_d", "hit_d", "hit_d", "hit_d"};
            if (h != null) {
                sequencer.setLaneTargets(h, drumBounds, hitLineY, 1, 2);
            }
        }
        // Each effect can be turned off through its MathUtil setting; when it is off, its frames
        // are never loaded or handed to the sequencer.
        boolean disableFlames = MathUtil.getBoolean("Disable-Flame-Effect", false);
        if (!disableFlames) {
            FrameSet flame = loadFrames("DF", "drum_flame", 3, 1, 1);

            sequencer.setRightMarkers(flame, drumBounds.length);
            flame = loadFrames("FLAME", "flames", 4, 1, 1);

            sequencer.setLeftMarkers(flame, laneBounds.length);
        }
        boolean disableSparks = MathUtil.getBoolean("Disable-Spark-Effect", false);
        if (!disableSparks) {
            FrameSet spark = loadFrames("SPARK", "sparks", 7, 1, 1);
            sequencer.setHiddenFlashes(spark, laneBounds.length);
        }
        boolean disbaleLightning = MathUtil.getBoolean("Disable-Lightning-Effect", false);
        if (!disbaleLightning) {
            FrameSet lightning = loadFrames("LIGHTNING", "star_active", 4, 1, 2);
            sequencer.setBars(lightning, laneBounds.length);
        }

        // Fills the static Cell.pool and noteImages that drawNote reads.
        loadStarSprites();

        String s_6 = "_sp";
        FrameSet b = null;
        if ((b = FrameSet.load(new StringBuffer().append("fh_bolts_l").append(s_6).toString(), 4, 1)) != null) {
            new AnimatedSprite(b, leftWidth - b.getFrameWidth(0, 0) / 2, trackTop + b.getHeight() / 2);
        }
        FrameSet bs_2 = null;
        if ((bs_2 = FrameSet.load(new StringBuffer().append("fh_bolts_r").append(s_6).toString(), 4, 1)) != null) {
            new AnimatedSprite(bs_2, screen.width - rightWidth + (bs_2.getFrameWidth(0, 0) / 2), trackTop + (bs_2.getHeight() / 2));
        }

        // Amp, multiplier sprite and score positions are all derived from ampX and ampY, and only
        // when the amp image exists; otherwise they keep their defaults.
        ampImage = GameOptions.loadImage("amp");
        if (ampImage != null) {
            meter.ampX = 2;
            int im1_h = loadedFrames > 0 ? topFrames[0].getHeight() : screen.height / 2;
            if (GameOptions.screenMode == 4)
                meter.ampY = im1_h - ampImage.getHeight();
            else if (GameOptions.screenMode == 1) {
                meter.ampY = im1_h - 15;
            } else {
                meter.ampY = im1_h;
            }
            if (GameOptions.screenMode == 0) {
                meter.lightY = meter.ampY + 8;
            } else if (4 == GameOptions.screenMode) {
                meter.lightY = meter.ampY + 12;
            } else {
                meter.lightY = meter.ampY + 7;
            }

            if (4 == GameOptions.screenMode) {
                meter.lightStep = 8;
            } else {
                meter.lightStep = 5;
            }
            FrameSet multFrames = FrameSet.load("multiplier", 8, 1);
            // Centres the multiplier animation on the amp image, one pixel right and an eighth of
            // its height lower.
            meter.sprite = new AnimatedSprite(multFrames, meter.ampX + (ampImage.getWidth() / 2) + 1, meter.ampY + (ampImage.getHeight() / 2) + ampImage.getHeight() / 8);
            meter.sprite.frameDelay = 0;
            if (3 == GameOptions.screenMode) {
                scoreCharWidth = 5;
                scoreCharHeight = 5;
            } else if (1 == GameOptions.screenMode) {
                scoreCharWidth = 6;
                scoreCharHeight = 6;
            } else if (2 == GameOptions.screenMode) {
                scoreCharHeight = 6;
            }

            scoreImage = GameOptions.loadImage("score");

            if (scoreImage != null) {
                meter.scoreX =
                    meter.ampX + ampImage.getWidth();

                // meter.scoreX is the right edge of the score digits, so it is kept at least six
                // digit widths from the left edge.
                int minScoreWidth = scoreCharWidth * 6; // room for six digits

                if (meter.scoreX < minScoreWidth) {
                    meter.scoreX = minScoreWidth;
                }

                if (3 == GameOptions.screenMode) {
                    meter.scoreY =
                        meter.ampY - (scoreImage.getHeight() / 10);
                } else {
                    meter.scoreY = meter.ampY + ampImage.getHeight();
                }
            }

        }
        // In zen mode the rock meter goes to the left edge above the amp; otherwise it sits at the
        // right edge with the same screen-mode rules as the amp.
        rockImage = GameOptions.loadImage("rock");
        if (rockImage != null) {
            if (zen) {
                meter.rockX = 0;
                meter.rockY = meter.ampY - rockImage.getHeight();
            } else {
                meter.rockX = screen.width - rockImage.getWidth() - 2;
                if (GameOptions.screenMode == 4)
                    meter.rockY = frameHeight - rockImage.getHeight();
                else if (GameOptions.screenMode == 1) {
                    meter.rockY = frameHeight - 15;
                } else {
                    meter.rockY = frameHeight;
                }

            }
            // - needle -
            FrameSet needleFrames;
            if ((needleFrames = FrameSet.load("needle", 7, 1)) != null) {
                overlayNeedle(needleFrames);
            }
            // - star power meter -
            spMeterImage = GameOptions.loadImage("sp_meter");
            if (spMeterImage != null) {
                // Centres the star power bar on the rock meter and places it near the meter's
                // bottom edge.
                meter.spX = meter.rockX + rockImage.getWidth() / 2 -
                        spMeterImage.getWidth() / 2;
                meter.spY = meter.rockY + rockImage.getHeight() - (spMeterImage.getHeight() / 2) - 3;
            }

            // - score multiplier -
            lightMultiplierImage = GameOptions.loadImage("multiplier_light");
            if (lightMultiplierImage != null) {
                if (GameOptions.screenMode == 0 || 4 == GameOptions.screenMode) {
                    meter.lightX = meter.ampX + 8;
                } else {
                    meter.lightX =
                        meter.ampX + lightMultiplierImage.getWidth();
                }

            }

        }
        // Tail widths for sustained notes that do not match all lanes (SN_W), that do (SH_W), and
        // for lane lines (S_W). A width of 1 makes render draw a plain line.
        snWidth = MathUtil.getInt("SN_W", 8);
        shWidth = MathUtil.getInt("SH_W", 12);
        sWidth = MathUtil.getInt("S_W", 6);
        // Any failure while parsing the chart leaves an empty note list, a 10000 ms song and a
        // nominal count of 100 notes, so pollInput does not treat the song as empty.
        try {
            meter.noteCount = readTrack(new DataInputStream(chart));
        } catch (Throwable e) {
            setPendingMessage(Strings.text(172));
            notes = new Cell[]{};
            songEnd = 10000;
            meter.noteCount = 100;
        }
        try {
            musicStarted = false;
            musicPlayer = null;
            midiControl = null;
            // A Player is created only when audio is enabled. Without one, startMusic reports the
            // missing player, or startPlayback starts the clock directly when audio is off.
            if (GameOptions.enabled) {
                musicPlayer =
                        Manager.createPlayer(music, mediaType);
            }

        } catch (Throwable e) {
            setPendingMessage(Strings.text(173));
            notes = new Cell[]{};
            songEnd = 10000;

            meter.noteCount = 100;
        }
    }

    /**
     * The needle animation is centred on the rock meter, a third of the way down. pollInput then
     * sets its frameDelay to the gauge level instead of using it as a delay.
     */
    private void overlayNeedle(FrameSet needleFrames) {
        meter.overlay = new AnimatedSprite(needleFrames, meter.rockX + rockImage.getWidth() / 2, meter.rockY + rockImage.getHeight() / 3);
        meter.overlay.frameDelay = 3;
    }

    /**
     * Pauses play and releases the Player's prefetched resources; any exception from the player is
     * ignored.
     */
    public final void stopMusic() {
        paused = true;
        if (musicPlayer == null) {
            return;
        }
        try {
            musicPlayer.deallocate();
        } catch (Exception ex) {
            return;
        }
    }

    public final ScoreTracker getMeter() {
        return meter;
    }

    /**
     * Brackets teardown with MathUtil.beginCleanup and endCleanup. Moving noteCursor to noteCount
     * stops note scans, and the player is walked down through the MMAPI states: stopped if STARTED
     * (400), deallocated if PREFETCHED (300), closed if REALIZED (200) or UNREALIZED (100).
     */
    public final void shutdown(boolean b) {
        MathUtil.beginCleanup();
        clock.stop();
        noteCursor = meter.noteCount;
        stopSequencer();
        paused = true;
        if (musicPlayer != null) {
            try {
                musicPlayer.removePlayerListener(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (musicPlayer.getState() == 400) {
                    musicPlayer.stop();
                }
                if (musicPlayer.getState() == 300) {
                    musicPlayer.deallocate();
                }
                // Pauses 100 ms so that deallocation can settle before the state is read again for
                // close.
                Thread.sleep(100);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (musicPlayer.getState() == 200 || musicPlayer.getState() == 100) {
                    musicPlayer.close();
                }
                Thread.sleep(100);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        volumeControl = null;
        midiControl = null;
        musicPlayer = null;
        MathUtil.endCleanup();
    }

    /**
     * Called when a whole chain of notes has been hit. It flashes each lane the note uses, counts
     * the chain and adds 30 to the star bonus, capped at 100.
     */
    private void registerNote(Cell cell) {
        for (int i = 0; i < 4; i++) {
            if (cell.isSet(i)) {
                flashLane(i);
            }
        }
        meter.chainsCompleted++;
        meter.bonus = MathUtil.clamp(meter.bonus + 30, 0, 100);
        if (keepHitHistory) {
            boolean xr = true;
            // Stores the value in the first free (-1) slot. When the history is full, it shifts
            // everything one place left and writes the newest value last.
            for (int i = 0; i < meter.lastValues.length; i++) {
                if (-1 == meter.lastValues[i]) {
                    meter.lastValues[i] = cell.getValue();
                    xr = false;
                    break;
                }
            }
            if (xr) {
                for (int i = 0; i < (meter.lastValues.length - 1); i++) {
                    meter.lastValues[i] = meter.lastValues[i + 1];
                }
                if (meter.lastValues.length > 0) {
                    meter.lastValues[meter.lastValues.length - 1] = cell.getValue();
                }
            }
        } else if (meter.bonus > 50) {
            showMessage(Strings.text(98));
        }
    }

    /**
     * Returns the events produced this frame as a chain linked through KeyedNode.left, newest
     * first, or null when there are none. Opcode 17 is returned alone once the game ends. A pause
     * (opcode 68) returns only the nodes gathered before it and marks the scene finished.
     */
    public final KeyedNode pollInput(KeyEventQueue ds) {

        if (finished || MainCanvas.exitPending) {
            return null;
        }

        if (meter.noteCount == 0) {
            return null;
        }
        MathUtil.frameTick();
        // An error message that has stayed on screen for 15 s of wall-clock time ends the game.
        if (pendingMessage != null) {
            long s_5 = (System.currentTimeMillis() - messageTime);
            if (s_5 > 15000L) {
                this.gameOver = true;
            }
        }
        int s = clock.getSongTime();
        // Keys pressed before the song clock passes zero are discarded.
        if (s <= 0)
            ds.clear();
        if (s >= songEnd && songEnd > 0) {
            this.gameOver = true;
        }
        if (this.gameOver) {
            meter.accumulateTime(s);
            meter.updateGauge(s);
            if (MainCanvas.exitPending) {
                return null;
            }
            finished = true;
            return new KeyedNode(17);
        }
        // While song time is negative, every 333 ms the blink phase steps 1, 2, then 3, which sets
        // blinking and wraps the phase to 0; the next step clears blinking. Notes are therefore
        // hidden for one step out of every three.
        if (timeRewound = s < 0L) {
            if (s - lastBlinkTime >= 333L) {
                if (!blinking) {
                    blinkPhase++;
                    if (blinkPhase == 3) {
                        blinking = true;
                    }
                    blinkPhase %= 3;
                } else {
                    blinking = false;
                }
                lastBlinkTime = s;
            }
        } else {
            blinking = false;
        }
        // Each queued event is handled in order and removed only after handling; handleKey may
        // clear the whole queue itself when it sees a pause.
        KeyedNode dah = null;
        while (ds.hasEvents()) {
            int theKey = ds.peekKey();
            boolean pressed = ds.peekPressed();
            int keyTime = ds.peekTime();
            // debug key that ends the song with a fixed score
            if (MainCanvas.cheatEnabled && theKey == 35) {
                this.gameOver = true;
                meter.score = 200000;
                return new KeyedNode(17);
            }
            KeyedNode nextC = handleKey(theKey, pressed, keyTime, ds);
            if (nextC != null) {
                if (68 == nextC.opcode) {
                    finished = true;
                    return dah;
                }
                nextC.left = dah;
                dah = nextC;
            }
            ds.removeHead();
        }
        // One extra call per frame with no key and the current song time. It settles notes whose
        // window has passed and scores held sustains even when no key changed.
        KeyedNode nextC = handleKey(-1, false, s, ds);
        if (nextC != null) {
            if (68 == nextC.opcode) {
                finished = true;
                return dah;
            }
            nextC.left = dah;
            dah = nextC;
        }
        // Maps the gauge percentage to a level from 0 to 6. For example, 60% is above 55 and gives
        // level 4.
        int gp = meter.getPercent();
        int gl = gp > 85 ? 6 : gp > 70 ? 5 : gp > 55 ? 4 : gp > 30 ? 3 : gp > 15 ? 2 : gp > 0 ? 1 : 0;
        if (null != meter.overlay) {
            meter.overlay.frameDelay = gl;
        } else if (rockImage != null) {
            // needle drawn as a line when no needle sprite is loaded
            meter.needleTipX = meter.rockX + 21 + ((gl - 3) * 5);
            // With no needle sprite, the line pivots around level 3. For level 5: tipX = rockX +
            // 31, baseX = rockX + 25, |5 − 3| = 2 gives baseY = rockY + 13 and tipY = baseY − 6.
            meter.needleBaseX =
                meter.rockX + 21 + ((gl - 3) << 1);
            int lmbv = gl - 3;
            lmbv = (lmbv * (lmbv > 0 ? 1 : -1));
            meter.needleBaseY =
                meter.rockY + 12 + ((lmbv + 1) / 2);
            meter.needleTipY =
                meter.needleBaseY - (9 - (lmbv * 3 / 2));
        }
        // An empty gauge ends the game and sets the score to zero. Level 1 and levels above 4 each
        // show one warning, which is not repeated until warnUntil has passed.
        if (gl == 0) {
            warned = false;
            meter.score = 0;
            this.gameOver = true;
        } else if (!warned) {
            if (gl == 1) {
                showMessage(Strings.text(105));
                warned = true;
            } else if (gl > 4) {
                showMessage(Strings.text(106));
                warned = true;
            }
            if (warned) {
                warnUntil = FrameTimer.currentTime + 50000L;
            }
        } else if (FrameTimer.currentTime > warnUntil) {
            warned = false;
        }

        // After the intro, if GameOptions.checkSmsPause is set and the player is no longer STARTED
        // while notes remain, the song is paused through the canvas.
        if (introDone && GameOptions.checkSmsPause && !isTrackDone()) {
            MainCanvas.getInstance().pauseSong();
        }

        return dah;
    }

    /**
     * Handles one key event, or the per-frame call with key -1, at the given song time. It returns
     * a pause node or null; all scoring is done through the meter.
     */
    private KeyedNode handleKey(int key, boolean pressed, int time, KeyEventQueue input) {
        int lane = -1;
        switch (instrument) {
            case 0:
                switch (key) {
                    case Canvas.KEY_NUM1:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM7:
                        lane = 0;
                        break;
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM5:
                    case Canvas.KEY_NUM8:
                        lane = 1;
                        break;
                    case Canvas.KEY_NUM3:
                    case Canvas.KEY_NUM6:
                    case Canvas.KEY_NUM9:
                        lane = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (key) {
                    case Canvas.KEY_NUM0:
                    case Canvas.KEY_NUM7:
                    case Canvas.KEY_NUM8:
                    case Canvas.KEY_NUM9:
                        lane = 3;
                        break;
                    case Canvas.KEY_NUM1:
                    case Canvas.KEY_NUM4:
                        lane = 0;
                        break;
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM5:
                        lane = 1;
                        break;
                    case Canvas.KEY_NUM3:
                    case Canvas.KEY_NUM6:
                        lane = 2;
                        break;
                    default:
                        break;
                }
                break;
        }

        // A press of the secondary or left soft key clears the input queue, switches off all
        // sequencer lanes and returns pause opcode 68 before any play logic runs.
        if (pressed &&
            (input.secondaryKey == key
             || input.leftSoftKey == key)
            ) {
            System.out.println("pause");
            input.clear();
            stopSequencer();
            return new KeyedNode(68); // pause event
        }

        // While a key sequence is pending, lanes stay off and only presses count. A matching key
        // advances sequenceIndex, a wrong key restarts it at 0, and completing the sequence
        // removes it and switches the lanes back on.
        if (pendingSequences.size() > 0) {
            stopSequencer();
            if (pressed) {
                int sequence[] = (int[]) (pendingSequences.elementAt(0));
                if (sequenceIndex < 0 || sequenceIndex >= sequence.length) {
                    pendingSequences.removeElementAt(0);
                    sequenceIndex = 0;
                } else {
                    int code = sequence[sequenceIndex];
                    if (code == key) {
                        sequenceIndex++;
                        if (sequenceIndex >= sequence.length) {
                            pendingSequences.removeElementAt(0);
                            sequenceIndex = 0;
                            if (null != sequencer) {
                                sequencer.setAllLanes(true);
                            }
                        }
                    } else {
                        sequenceIndex = 0;
                    }
                }
            }
        } else if (-1 != lane && laneCooldowns[lane] > 0) {
            if (pressed) {
                laneCooldowns[lane]--;
            }
            if (laneCooldowns[lane] == 0) {
                if (null != sequencer) {
                    sequencer.setAllLanes(true);
                }
            }
            return null;
        } else {
            if (!paused) {
                boolean autoPlay = GameSettings.isEnabled(6);
                sequencer.setLaneEnabled(lane, pressed);

                // Check if a note is coming up within the visible time
                if (!nearNote) {
                    // Only needs one upcoming note whose time is earlier than time + noteDuration,
                    // that is, one already on screen.
                    for (int i = noteCursor; i < notes.length; i++) {
                        if (notes[i].time < time + noteDuration) {
                            nearNote = true;
                            break;
                        }
                    }
                }

                // Resolve all notes whose hit window has passed
                Cell missedNote;
                // Advances past every note whose window has closed. A note the player never
                // matched counts as a miss, or as a hit when GameSettings option 6 is on.
                while (noteCursor < notes.length && (missedNote = notes[noteCursor]).windowEnd < time) {
                    if (!missedNote.matchesAny()) {
                        if (autoPlay) {
                            scoreNote(missedNote, time);
                        } else {
                            missNote(time);
                        }
                    }
                    noteCursor++;
                }
                // Sustain scoring is done in 20 ms steps. For example, holdStart 1000 and time
                // 1075 give 60 ms; with multiplier 2 and 1 point, that is 60 × 2 / 20 = 6.
                // holdStart then moves to 1060, so the remaining 15 ms carries over to the next
                // call.
                if (activeNote != null) {
                    int endNoteTime = activeNote.time + activeNote.duration;
                    boolean ended = time > endNoteTime;
                    int scoreElapsedTime = 0;
                    if (ended) {
                        scoreElapsedTime = endNoteTime -
                            holdStart;
                    } else {
                        scoreElapsedTime = 20 * (((time - holdStart) / 20));
                    }
                    int s1 = scoreElapsedTime * (meter.getMultiplier() *
                        activeNote.getPoints()) / 20;
                    if (s1 > 0) {
                        meter.score += s1;
                    }
                    // The hold ends when the note's time runs out, when any mapped key is pressed,
                    // or when a lane used by the note is released. The per-frame call with no key
                    // keeps the hold going.
                    boolean s7 = false;
                    if (ended) {
                        s7 = true;
                    } else {
                        if (-1 != lane) {
                            if (pressed) {
                                s7 = true;
                            } else {
                                if (activeNote.isSet(lane)) {
                                    s7 = true;
                                }
                            }
                        } else {
                            s7 = false;
                        }
                    }
                    // relTime2 is the span from holdStart to the note's end; message 103 is shown
                    // when that span is longer than half of noteDuration.
                    if (s7) {
                        int relTime2 = endNoteTime -
                            holdStart;
                        sequencer.hideFlashes();
                        if (relTime2 > noteDuration / 2) {
                            showMessage(Strings.text(103));
                        }
                        activeNote = null;
                        holdStart = 0;
                    } else {
                        Cell activeLargeNote = activeNote;
                        if (!gameOver && null != (activeLargeNote)) {
                            sequencer.updateFlashes(activeLargeNote);
                            syncVolume();
                        }
                        holdStart += scoreElapsedTime;
                    }
                }
                // A press misses when no note's window covers the time, when the note does not use
                // this lane, or when the note has already matched. Otherwise the lane flag is set,
                // and the note scores once the cell reports a match.
                if (-1 != lane && pressed) {
                    Cell curNote = findNoteAt(time);
                    if (null == curNote) {
                        missNote(time);
                    } else if (!curNote.isSet(lane)) {
                        missNote(time);
                    } else if (curNote.matchesAny()) {
                        missNote(time);
                    } else {
                        curNote.setFlag(lane, pressed);
                        if (curNote.matchesAny()) {
                            if (autoPlay) {
                                missNote(time);
                            } else {
                                scoreNote(curNote, time);
                                if (curNote.isLarge()) {
                                    activeNote = curNote;
                                    // Scoring of the sustain starts at the later of the press and
                                    // the note time, so an early press gains no extra hold points.
                                    if (time > curNote.time) {
                                        holdStart = time;
                                    } else {
                                        holdStart = curNote.time;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Star power starts only when the bonus is above 50. It flashes the three lanes and sets
        // boost level 2; render later drains the bonus. With a smaller bonus above zero, only
        // message 99 is shown.
        if ((input.isStarPressed() || input.isFirePressed()) && !starPower) {
            if (meter.bonus > 50) {
                for (int b = 0; b < 3; b++) {
                    flashLane(b);
                }
                starPower = true;
                meter.starPowerCount++;
                meter.setBoostLevel(2, time);
                meter.updateFrame();
                showMessage(Strings.text(100));
            } else if (meter.bonus > 0) {
                showMessage(Strings.text(99));
            }
        }
        return null;
    }

    /**
     * Draws everything at the current song time. The order is: fret scroll and lane lines, beat
     * lines, background art, band, notes and sequencer effects, star drain, amp, rock meter, score
     * digits, then intro, game-over and message overlays.
     */
    public final void render(ScreenPainter cx_) {
        int now = clock.getSongTime();
        font.setFontIndex(5);
        cx_.setFont(font);
        if (meter.noteCount == 0) {
            return;
        }
        cx_.resetClip();
        int frameTime = clock.getSongTime();
        int clipTop = trackTop - 1;
        // Clips to the track area from one pixel above trackTop down to the screen bottom, so the
        // scrolling fret is not drawn over the top art.
        cx_.setClip(0, clipTop, cx_.width, cx_.height - clipTop);

        // Scrolling fret background
        int scroll = 0;
        if (!paused) {
            scroll = frameTime;
        }
        // fretOffset is the number of ms one fret image height takes to scroll. For example, 10 ms
        // per pixel and a 50 px image give 500 ms; song time 1230 gives mod 230 and y = 24. Copies
        // are drawn above and below so the strip tiles.
        if (fretOffset > 0 && fretImage != null) {
            int mod = scroll % fretOffset;
            int y_2 = ((mod + beatPixels) / beatPixels);
            if (y_2 > trackTop) {
                cx_.drawImageCentered(fretImage, y_2 - fretImageHeight);
            }
            if (y_2 + fretImageHeight < hitLineY) {
                cx_.drawImageCentered(fretImage, y_2 + fretImageHeight);
            }
            cx_.drawImageCentered(fretImage, y_2);
        } else {
            cx_.fillRect(0, 0, trackTop, cx_.width,
                cx_.height - trackTop);
        }
        // Lane lines
        for (int i = 0; i < laneBounds.length; i++) {
            // Lanes are drawn as gradient bars when S_W is above 1, and as plain grey lines
            // otherwise.
            int[] cxs = laneBounds[i];
            if (cxs != null) {
                if (sWidth > 1) {
                    cx_.drawGradientBar(cxs[0], cxs[1], cxs[2], cxs[3],
                        0x404040, sWidth, 0xff);
                } else {
                    cx_.setColor(0x404040);
                    cx_.drawLine(cxs[0], cxs[1], cxs[2], cxs[3]);
                }
            }
        }

        // Beat lines
        boolean showBeats = noteGaps != null && noteTimes != null &&
                noteGaps.length == noteTimes.length;
        // Beat lines are drawn only when both beat arrays exist and have the same length, so their
        // indexes line up.
        if (showBeats) {
            cx_.resetClip();
            cx_.setColor(0x606060);
            int loop = noteTimes.length;
            boolean populated = false;
            boolean drewAny = false;
            for (int i = noteStart; i < loop; i++) {
                int sectionStart = noteTimes[i];
                int sectionEnd;
                if (i < loop - 1) {
                    sectionEnd = noteTimes[i + 1];
                } else {
                    sectionEnd = songEnd;
                }
                boolean foundEnd = false;
                int y;
                // Walks a section's beats while they are still below trackTop, and draws those
                // above the hit line. The first section that draws becomes noteStart, so sections
                // that have scrolled away are skipped on later frames.
                for (int m2 = sectionStart; m2 < sectionEnd && (y = ((scroll - m2) + (hitLineY * beatPixels)) / beatPixels) > trackTop; m2 += noteGaps[i]) {
                    if (y < hitLineY) {
                        cx_.drawLine(0, y, cx_.width, y);
                        if (!populated) {
                            noteStart = i;
                            populated = true;
                        }
                        drewAny = true;
                        foundEnd = true;
                    }
                }
                // Once an earlier section has drawn lines, a section that draws none means the
                // following ones are still off screen, so the loop stops.
                if (drewAny && !foundEnd) {
                    break;
                }
            }
        }
        cx_.resetClip();
        if (this.loadedFrames > 0) {
            // With two background sets loaded, the art switches to the other set after a random
            // interval of 4000 to 6000.
            if (this.loadedFrames > 1 && FrameTimer.currentTime > nextFrameTime) {
                nextFrameTime = FrameTimer.currentTime +
                    MathUtil.random(4000, 6000);
                frameIndex = (frameIndex + 1) % this.loadedFrames;
            }
            cx_.drawImage(topFrames[frameIndex], originX,
                originY);
            cx_.drawImage(bottomLeftFrames[frameIndex],
                originX, originY + frameHeight);
            cx_.drawImage(bottomRightFrames[frameIndex],
                originX + frameWidth - bottomRightFrames[frameIndex].getWidth(),
                originY + frameHeight);
        }
        cx_.resetClip();
        if (bandSprite != null) {
            // While playing near notes, the band moves to its next animation row at random
            // intervals of 2500 to 5000 and stops at the last row. Non-drum bands may also jump 32
            // px to one side and slide back one pixel per frame until they reach the centre.
            if (!paused && nearNote) {
                if (FrameTimer.currentTime > flashTime) {
                    flashTime = FrameTimer.currentTime +
                        MathUtil.random(2500, 5000);
                    bandSprite.animIndex = MathUtil.clamp
                        (bandSprite.animIndex + 1, 0, maxBandAnimation);
                    if (!flashing && instrument != 1 && MathUtil.random(100) > 80) {
                        flashing = true;
                        if (MathUtil.random(100) > 50) {
                            bandSprite.posX = cx_.centerX - 32;
                        } else {
                            bandSprite.posX = cx_.centerX + 32;
                        }
                    }
                }
                if (flashing) {
                    if (bandSprite.posX < cx_.centerX) {
                        bandSprite.posX = MathUtil.clamp
                            (bandSprite.posX + 1, cx_.centerX - 32, cx_.centerX);
                    } else {
                        bandSprite.posX = MathUtil.clamp
                            (bandSprite.posX - 1, cx_.centerX, cx_.centerX + 32);
                    }
                    if (bandSprite.posX == cx_.centerX || bandSprite.posX == (cx_.centerX + 32)) {
                        flashing = false;
                    }
                }
                bandSprite.drawCentered(cx_);
            } else {
                bandSprite.drawFrame(cx_);
            }
        }

        // - notes -
        cx_.resetClip();
        // Captured once so that every note in this frame uses the same star, rewind and pre-start
        // state.
        boolean starActive = this.starPower; // snapshot values for drawNote
        boolean rewound = timeRewound;
        boolean tooLow = now < 0L;
        if (notes != null) {
            if (!paused && !blinking) {
                Cell active = findNoteAt(now);
                if (activeNote != null) {
                    Cell held = activeNote;
                    drawNote(cx_, held, now, active == held, starActive, tooLow, rewound);
                }
                // The held sustain is drawn first, then notes from noteCursor onward, stopping at
                // the first note still above the track.
                for (int start = noteCursor; start < notes.length; start++) {
                    Cell cell = notes[start];
                    if (cell != activeNote && drawNote(cx_, cell, now, active == cell, starActive, tooLow, rewound)) {
                        break;
                    }
                }
            }
            sequencer.render(cx_, false);
        }

        // Drain the star power meter while it is active
        if (this.starPower && now > starDrainTime) {
            // Takes one bonus point every 130 ms of song time. A full bonus of 100 lasts about 101
            // × 130 = 13130 ms before star power turns off and the boost returns to level 1.
            starDrainTime = now + 130;
            meter.bonus--;
            if (meter.bonus < 0) {
                meter.bonus = 0;
                this.starPower = false;
                meter.setBoostLevel(1, now);
                meter.updateFrame();
            }
        }
        cx_.resetClip();
        // - amp and multiplier lights -
        if (ampImage != null) {
            cx_.resetClip();
            cx_.drawImage(ampImage, meter.ampX, meter.ampY);
            // One light is drawn for every two streak steps within the current ten. For example, a
            // streak of 13 gives 3, so lights are drawn at i = 0 and 2. A multiplier-to-divisor
            // ratio of 4 forces 9, which draws five lights.
            int lights = meter.getHitStreak() % 10;
            if (meter.getMultiplier() / meter.getStreakDivisor() == 4) {
                lights = 9;
            }
            int lightY = meter.lightY;
            int lightX = meter.lightX;
            if (lightMultiplierImage != null) {
                for (int i = 0; i < lights; i += 2) {
                    cx_.drawImage(lightMultiplierImage, lightX, lightY);
                    lightX += meter.lightStep;
                }
            }
        }
        // - rock meter -
        if (rockImage != null) {
            cx_.drawImage(rockImage, meter.rockX, meter.rockY);
            if (meter.bonus > 0 && spMeterImage != null) {
                // The bar's width in pixels is scaled from the 0–100 bonus and capped at the image
                // width. Both drawImageClipped calls use half the image height, one from source
                // offset height/2 and one from offset 0.
                int fillWidth = MathUtil.scale(meter.bonus, 100, spMeterImage.getWidth());
                if (fillWidth > spMeterImage.getWidth()) {
                    fillWidth = spMeterImage.getWidth();
                }
                if (fillWidth > 0) {
                    cx_.drawImageClipped(spMeterImage, meter.spX, meter.spY, fillWidth, spMeterImage.getHeight() / 2, 0, spMeterImage.getHeight() / 2);
                }
                cx_.drawImageClipped(spMeterImage, meter.spX, meter.spY, spMeterImage.getWidth(), spMeterImage.getHeight() / 2, 0, 0);
            }
        }
        if (meter.sprite != null) {
            meter.sprite.drawFrame(cx_);
        }
        if (meter.overlay != null) {
            meter.overlay.drawFrame(cx_);
        } else {
            cx_.resetClip();
            cx_.setColor(0);
            cx_.drawLine(meter.needleBaseX + 1, meter.needleBaseY, meter.needleTipX + 1, meter.needleTipY);
            cx_.setColor(0xffffff);
            cx_.drawLine(meter.needleBaseX, meter.needleBaseY, meter.needleTipX, meter.needleTipY);
            cx_.setColor(0);
            cx_.drawLine(meter.needleBaseX - 1, meter.needleBaseY, meter.needleTipX - 1, meter.needleTipY);
        }
        // - score digits from a vertical strip image -
        if (scoreImage != null) {
            String scoreText = meter.toString();
            int length = scoreText.length();
            // Digits run right-aligned to meter.scoreX. Each digit shifts the vertical strip image
            // up by digit × scoreCharHeight under a clip one character tall. For example, "1250"
            // with 7 px digits starts 28 px left of scoreX, and '2' shifts the strip up 18 px.
            int digitX = meter.scoreX - length * scoreCharWidth;
            cx_.setClip(digitX, meter.scoreY, meter.scoreX - digitX, scoreCharHeight);
            for (int i = 0; i < length; i++) {
                int digitOffset = (scoreText.charAt(i) - '0') * scoreCharHeight;
                cx_.drawImage(scoreImage, digitX, meter.scoreY - digitOffset);
                digitX += scoreCharWidth;
            }
        }
        cx_.resetClip();
        if (!this.introDone) {
            // The first frame sets a 4000 ms window. The first two seconds show the variant name,
            // the last two show the stage description, and after that playback starts.
            if (FrameTimer.currentTime > hintTime) {
                if (hintTime == 0L) {
                    hintTime = FrameTimer.currentTime + 2000L + 2000L;
                } else {
                    startPlayback();
                    introDone = true;
                }
            } else if (FrameTimer.currentTime > hintTime - 2000L) {
                drawMessage(cx_, this.resourceTable.describeEntry(level, stage), defaultColor, hintColor, false);
            } else {
                String variantText = new StringBuffer().
                    append(Strings.text(17)).append(":\n").
                    append(resourceTable.getName(variant)).toString();
                byte[] textBy = cx_.getStringBytes(variantText);
                int textWidth = cx_.getFont().maxLineWidth(textBy);
                int popupWidth = popupActionImage != null ?
                        popupActionImage.getWidth() - 16 : 0;
                boolean tooWide = textWidth > popupWidth;
                // The variant text goes into the popup image only if it fits within the image
                // width minus 16 px; otherwise it is drawn in a boxed message.
                if (popupActionImage != null && !tooWide) {
                    cx_.drawImageCentered(popupActionImage, 40);
                    cx_.getFont().wrapLines(textBy, popupWidth);
                    cx_.drawBytesCentered(textBy, 40 + cx_.getLineHeight());
                } else {
                    drawMessage(cx_, variantText, defaultColor, hintColor, false);
                }
            }
        }
        // After game over only the end message is drawn; the popup and error overlays are skipped.
        if (gameOver) {
            drawMessage(cx_, Strings.text(90), defaultColor, hintColor, false);
            return;
        }
        cx_.resetClip();
        // The popup text is centred vertically within the popup image, which is drawn 40 px from
        // the top.
        if (messageUntil > FrameTimer.currentTime) {
            if (popupActionImage != null) {
                int msgY = 40;
                cx_.drawImageCentered(popupActionImage, msgY);
                // center the text vertically in the popup image
                msgY += popupActionImage.getHeight() / 2;
                cx_.drawBytesCentered(message, msgY - cx_.getLineHeight() / 2);
            } else {
                drawMessage(cx_, new String(message), defaultColor, hintColor, false);
            }
        }
        if (pendingMessage != null) {
            drawMessage(cx_, pendingMessage, alertColor, textColor, true);
        }
    }

    /**
     * Draws a boxed, centred message near the top of the screen. The box is the text width, capped
     * at the screen width minus 40, plus 20 px on each side, with a six-pixel border made of
     * nested rectangles. The bat image sits centred on the box's top edge and shakes by up to 2 px
     * when hintColored is true.
     */
    private void drawMessage(ScreenPainter cx_, String str, int fillColor, int borderColor, boolean hintColored) {
        int leading = font.getLeading();
        byte[] textBy = str.getBytes();
        int msgx = font.maxLineWidth(textBy);
        if (msgx >= (cx_.width - 40)) {
            msgx = (cx_.width - 40);
        }
        int msgy = 40;
        int lines = font.wrapLines(textBy, msgx);
        int boxh = lines * font.getLineHeight();

        // Draw background
        int rectX = cx_.width / 2 - msgx / 2 - 20;
        int rectY =
            msgy + font.getLineHeight() - 12;
        int rectWidth =
            msgx + 40;
        int rectHeight =
            boxh + 24;
        cx_.fillRect(
            fillColor, rectX, rectY, rectWidth, rectHeight);

        for (int b = 0; b < 6; b++) {
            cx_.drawRect(
                borderColor,
                rectX - b, rectY - b,
                rectWidth + (b << 1),
                rectHeight + (b << 1)
            );
        }

        // Draw description text
        int textY = msgy + cx_.getLineHeight() + cx_.getLineHeight() / 2;
        cx_.drawString(str, cx_.centerX, textY, 1);
        if (popupBatImage != null) {
            int offsetX = 0;
            int offsetY = 0;
            if (hintColored) {
                offsetX =
                    MathUtil.random(-2, 2);
                offsetY =
                    MathUtil.random(-2, 2);
            }
            cx_.drawImage(popupBatImage, cx_.width / 2 - popupBatImage.getWidth() / 2 + offsetX, rectY - popupBatImage.getHeight() / 2 + offsetY);
        }

        // Puts back the leading that was read on entry.
        cx_.getFont().setLeadingValue(leading);
    }

    /**
     * Replaces any popup shown before and keeps the new one up for 2000 of FrameTimer.currentTime.
     */
    private void showMessage(String m) {
        message = m.getBytes();
        messageUntil = FrameTimer.currentTime +
            2000;
    }

    /**
     * Returns false and leaves fretOffset at 0 when the image is missing; render then fills the
     * track instead of scrolling it.
     */
    private boolean loadFret(String f) {
        fretOffset = 0;
        fretImage = GameOptions.loadImage(f);
        if (fretImage != null) {
            fretImageHeight = fretImage.getHeight();
            fretOffset = beatPixels * fretImageHeight;
            return true;
        }
        return false;
    }

    /**
     * Cuts a sheet into an equal cols by rows grid, so the sheet's size should divide evenly. The
     * name n is not used.
     */
    private static FrameSet loadFrames(String n, String bn, int cols, int rows, int align) {
        FrameSet laf = new FrameSet(bn);
        int i = laf.getWidth() / cols;
        int i2 = laf.getHeight() / rows;
        laf.addFrames(cols, rows, 0, 0, i, i2, align);
        return laf;
    }

    /**
     * Loads four star animations into the static Cell.pool, each a single column of three frames,
     * along with the four note head images. The order (green, red, yellow, blue) matches the lane
     * and colour indexes used by drawNote.
     */
    private static void loadStarSprites() {
        Cell.pool = new AnimatedSprite[] {
                new AnimatedSprite(FrameSet.load("star_g", 1, 3)),
                new AnimatedSprite(FrameSet.load("star_r", 1, 3)),
                new AnimatedSprite(FrameSet.load("star_y", 1, 3)),
                new AnimatedSprite(FrameSet.load("star_b", 1, 3))
                };
        String names[] = new String[]{"n_g_l", "n_r_l", "n_y_l", "n_b_l"};
        noteImages = new Image[names.length];
        for (int i = 0; i < names.length; i++) {
            noteImages[i] = GameOptions.loadImage(names[i]);
        }
    }

    // Reads a variable-length number: 7 bits per byte, high bit marks continuation
    private static int readVarint(InputStream stream) throws IOException {
        int read = stream.read();
        if (-1 == read) {
            throw new IOException();
        }

        if (0 != (read & 0x80)) {
            read &= 0x7F; // clear flag
            int more;
            do {
                more = stream.read();
                if (-1 == more) {
                    throw new IOException();
                }
                // Big-endian 7-bit groups. For example, bytes 0x81 0x05 give (1 << 7) + 5 = 133.
                read = (read << 7) + (more & 0x7F);
            } while (0 != (more & 0x80));
        }
        // Four 7-bit groups give at most 268435455; larger or overflowed results are rejected as
        // bad data.
        if (read < 0 || read > 268435455) {
            throw new IOException();
        }
        return read;
    }

    /**
     * Event stream: a type, a time delta that is added to the running timeOffset, and a payload
     * length. Known types read their own varints; other types skip len bytes. Event 1 must come
     * before any note and event 3 before any beat, or the array writes fail and the constructor's
     * fallback applies.
     */
    private int readTrack(DataInputStream dis) throws IOException {
        // returns the number of notes
        if (null == dis) {
            return 0;
        }
        notes = null;

        // Skip the file signature
        dis.readByte();
        dis.readByte();
        dis.readByte();
        dis.readByte();
        // A further header varint is read and discarded.
        readVarint(dis);

        int eventCount = readVarint(dis);
        int timeOffset = 0;
        int chainGroup = -1;
        int chainEnd = -1;
        int n = 0;
        int noteIndex = 0;
        for (int i = 0; i < eventCount; i++) {
            int event = readVarint(dis);
            int eventData = readVarint(dis);
            timeOffset += eventData;
            int len = readVarint(dis);
            switch (event) {
                case 1:
                    notes = new Cell[readVarint(dis)];
                    break;
                case 2: {
                    int nGr = readVarint(dis);
                    int nDr = readVarint(dis);
                    int nRd = readVarint(dis);
                    int g = readVarint(dis);
                    // A note is chained when it falls before the end of the most recent chain span
                    // from event 10; chained notes get priority 1 and the span's group.
                    boolean chained = timeOffset < chainEnd;
                    notes[noteIndex] = new Cell(noteIndex, timeOffset, (byte)
                        (chained ? 1 : 0), nGr, nDr, nRd, g);
                    if (chained) {
                        notes[noteIndex].setAlpha(chainGroup);
                    }
                    // Every note starts with a ±200 ms hit window around its time; overlaps are
                    // trimmed after parsing.
                    notes[noteIndex].windowStart = timeOffset - 200;
                    notes[noteIndex].windowEnd = timeOffset + 200;
                    noteIndex++;
                    break;
                }
                case 3: {
                    int tLen = readVarint(dis);
                    noteTimes = new int[tLen];
                    noteGaps = new int[tLen];
                    noteStart = 0;
                    break;
                }
                case 4:
                    noteTimes[n] = timeOffset;
                    noteGaps[n] = readVarint(dis);
                    n++;
                    break;
                case 10: {
                    int span = readVarint(dis);
                    chainGroup = readVarint(dis);
                    chainEnd = timeOffset + span;
                    break;
                }
                // Known types above read their payloads field by field and never use len.
                default:
                    // Skip unknown event data
                    for (int i2 = 0; i2 < len; i2++) {
                        dis.read();
                    }
                    break;
            }
            // Recomputed after every event, so it ends as the last event's time plus that event's
            // delta again. For example, a final event at 60000 with delta 500 gives 60500.
            songEnd = timeOffset + eventData;
        }
        // Split overlapping hit windows between neighbouring notes
        for (int ii = 0; ii < notes.length - 1; ii++) {
            Cell a = notes[ii];
            Cell b = notes[ii + 1];
            if (a.windowEnd > b.windowStart) {
                // Overlapping windows meet at their midpoint. Notes at 1000 and 1300 have windows
                // ending at 1200 and starting at 1100, which both become 1150.
                int i2 = (a.windowEnd + b.windowStart) / 2;
                a.windowEnd = i2;
                b.windowStart = i2;
            }
        }
        return notes.length;
    }

    /**
     * True for a chained note whose getExtra() + 1 indexes a note that is not chained, or indexes
     * the last note. scoreNote uses this to spot the end of a chain.
     */
    private boolean canChainNote(Cell note) {
        boolean proceed = false;
        if (note.getPriority() == 1) {
            int ofs = note.getExtra() + 1;
            if (ofs >= 0 && ofs < notes.length) {
                if (notes[ofs].getPriority() == 0) {
                    proceed = true;
                } else if (ofs == notes.length - 1) {
                    proceed = true;
                }
            }
        }
        return proceed;
    }

    private void flashLane(int lane) {
        sequencer.layoutBar(lane);
    }

    /**
     * Moves along the lane segment in proportion to how far y0 lies between trackTop and the hit
     * line, using MathUtil's fixed-point helpers.
     */
    private int laneX(int laneIndex, int y0) {
        int x0 = laneBounds[laneIndex][0];
        return x0 + MathUtil.fixedMul(laneBounds[laneIndex][2] - x0,
            MathUtil.fixedDiv(y0 - trackTop, hitZoneHeight));
    }

    /**
     * A note at time_ is on the hit line when s_ equals time_, and on trackTop noteDuration ms
     * earlier. For example, with 10 ms per pixel and hitLineY 220, a note 1200 ms ahead gives
     * (2200 − 1200) / 10 = 100.
     */
    private int timeToY(int time_, int s_) {
        return (((s_ - time_) + (hitLineY * beatPixels)) / beatPixels);
    }

    private void stopSequencer() {
        if (sequencer != null) {
            sequencer.setAllLanes(false);
        }
    }

    /**
     * Counts a hit: gauge +1, popups at streak 20 and at every multiple of 50, then 100 ×
     * multiplier × note points. After that it runs the chain logic and triggers the hit effects.
     */
    private void scoreNote(Cell m, int time_) {
        if (null == m) {
            return;
        }

        meter.recordHit(time_);
        meter.adjustPercent(1, time_);
        int hits1 = meter.getHitStreak();
        if (hits1 == 20) {
            showMessage(Strings.text(101));
        } else if (hits1 % 50 == 0) {
            showMessage(hits1 + " " + Strings.text(102));
        }

        if (!reachedLevel100 && hits1 > 100) {
            reachedLevel100 = true;
        }
        if (meter != null) {
            meter.updateFrame();
        }

        meter.score += 100 * meter.getMultiplier() * m.getPoints();

        // A chain starts on a chained note whose predecessor (getExtra() − 1) is not chained, or
        // that has no predecessor. If the same note also ends the chain, it completes at once.
        if (m.getPriority() == 1) {
            if (!chainActive) {
                // a chain starts on a note whose predecessor is not chained, or on the first note
                int ofs = m.getExtra() - 1;
                boolean startsChain = false;
                if (m.getPriority() == 1 && ofs >= -1 && ofs < notes.length) {
                    if (ofs >= 0 && notes[ofs].getPriority() == 0) {
                        startsChain = true;
                    } else if (ofs == -1) {
                        startsChain = true;
                    }
                }
                if (startsChain) {
                    if (canChainNote(m)) {
                        registerNote(m);
                    } else {
                        chainCount = m.getExtra();
                        chainActive = true;
                    }
                }
            } else {
                // chainCount starts at the first note's getExtra() and rises by one for each
                // chained hit. The chain is registered only if it equals the last note's
                // getExtra() when that note is scored; the chain closes either way.
                chainCount++;
                if (canChainNote(m)) {
                    if (chainCount == m.getExtra()) {
                        registerNote(m);
                    }
                    chainActive = false;
                }
            }
        } else if (chainActive) {
            chainActive = false;
        }
        syncVolume();
        sequencer.layoutMarkers(m);
    }

    /**
     * Counts a miss. Removing the chain priority from the following chained notes stops a broken
     * chain from ever completing. Star power softens the gauge loss from 5 to 2, and a third miss
     * in a row shows a popup.
     */
    private void missNote(int time_) {
        // cancel the rest of the current chain
        for (int i = noteCursor; i < notes.length; i++) {
            Cell note = notes[i];
            if (0 == note.getPriority()) {
                break;
            }
            note.setPriority(0);
        }
        meter.recordMiss(time_);
        if (starPower) {
            meter.adjustPercent(-2, time_);
        } else {
            meter.adjustPercent(-5, time_);
        }
        if (meter.getMissStreak() == 3) {
            showMessage(Strings.text(104));
        }
        chainActive = false;
        meter.updateFrame();
    }

    /**
     * Returns the first note from noteCursor whose window contains the time, or null. Windows are
     * trimmed so they do not overlap, which makes the first match the only one.
     */
    private Cell findNoteAt(int time_) {
        for (int i = noteCursor; i < notes.length; i++) {
            Cell note = notes[i];
            if (time_ >= note.windowStart && time_ <= note.windowEnd) {
                return note;
            }
        }
        return null;
    }

    // Returns true once a note lies above the track, so later notes need not be drawn
    private boolean drawNote(ScreenPainter cx_, Cell m, int time_, boolean under, boolean starActive, boolean minSong, boolean rewound) {
        // GameOptions.showBowties turns on debug outlines of each note's hit window.
        boolean isNoteX = GameOptions.showBowties;
        int y = timeToY(m.time, time_);
        if (y < trackTop) {
            return true;
        }
        int durEnd = m.time + m.duration;
        // The sustain's end is clamped to the visible track so that its tail never extends above
        // trackTop or below the hit line.
        int bottomY = MathUtil.clamp(timeToY(durEnd, time_), trackTop, hitLineY);
        int tailWidth = m.matchesAll() ? shWidth : snWidth;
        int drawT = trackTop;
        int drawH = screenBottom - trackTop;
        // Before the song starts, notes are clipped to the lower half of the track.
        if (minSong) {
            drawH /= 2;
            drawT = (screenBottom + trackTop) / 2;
        }
        // Once a note has matched, the area below the hit line is removed from its clip, so it
        // vanishes at the line.
        if (m.matchesAny()) {
            drawH -= screenBottom - hitLineY;
        }
        for (int i = 4; i >= 0; i--) {
            if (m.isSet(i)) {
                cx_.setClip(0, drawT + 1, cx_.width, drawH - 2);
                if (3 == i) {
                    // drum note spans all lanes
                    int i1 = laneX(0, y);
                    int i3 = laneX(2, y);
                    int i2_ = laneX(1, y) / 8;
                    int lx = i1 - i2_;
                    int rx = i3 + i2_;

                    int c_ = isNoteX && under ? 0xffff00 : starActive ? 0xff : 0xff00ff;
                    if (isNoteX) {
                        cx_.fillRect(c_, lx, timeToY(m.windowStart, time_), rx - lx, 1);
                        cx_.fillRect(c_, lx, timeToY(m.windowEnd, time_), rx - lx, 1);
                    }
                    int q[] = starActive ? sustainColors : normalColors;

                    cx_.fillRect(q[0], lx, y, rx - lx, 1);
                    cx_.fillRect(q[1], lx - 1, y + 1, rx - lx + 2, 1);
                    cx_.fillRect(q[2], lx - 2, y + 2, rx - lx + 4, 1);
                    cx_.fillRect(q[3], lx - 3, y + 3, rx - lx + 6, 1);
                    cx_.fillRect(q[4], lx - 4, y + 4, rx - lx + 8, 1);
                    cx_.fillRect(q[5], lx - 4, y + 5, rx - lx + 8, 1);
                } else {
                    int lx = laneX(i, y);
                    int rx = laneX(i, bottomY);
                    // The colour index is the lane's own, or the last star colour during star
                    // power, or a rotation by blinkPhase while time is negative.
                    int q;
                    if (starActive) {
                        q = Cell.pool.length - 1;
                    } else if (rewound) {
                        q = (i + blinkPhase) % 3;
                    } else {
                        q = i;
                    }
                    if (m.isLarge()) {
                        cx_.drawGradientBar(lx, y, rx, bottomY, Cell.COLORS[q], tailWidth, 164);
                    }
                    Image image = noteImages[q];
                    int imgWidth = image.getWidth();
                    int imgHeight = image.getHeight();
                    int nx = lx - imgWidth / 2;
                    int ny = y - imgHeight / 2;
                    // Chained notes are drawn as the lane's star animation in place of the plain
                    // note head.
                    if (m.getPriority() == 1) {
                        if (Cell.pool != null && q < Cell.pool.length) {
                            if (minSong) {
                                if (y < drawT) {
                                    continue;
                                }
                                cx_.setClip(0, drawT, cx_.width, drawH);
                            }
                            cx_.setClipping(true);
                            Cell.pool[q].drawAt(cx_, lx, y);
                            cx_.setClipping(false);
                            cx_.resetClip();
                        }
                    } else {
                        cx_.drawImage(image, nx, ny);
                        if (isNoteX) {
                            cx_.fillRect(0xffff00, nx - 2, ny - 2, 4, 4);
                            cx_.fillRect(0xffffff, lx, y, 4, 4);
                        }
                    }
                    if (isNoteX) {
                        // debug: outline of the hit window
                        int c_ = under ? 0xffff00 : 0xff00ff;
                        int startY = timeToY(m.windowStart, time_);
                        int startLeft = laneX(i, startY) - imgWidth / 2;
                        int startRight = startLeft + imgWidth;
                        int endY = timeToY(m.windowEnd, time_);
                        int endLeft = laneX(i, endY) - imgWidth / 2;
                        int endRight = endLeft + imgWidth;
                        cx_.drawColorLine(startLeft, startY, startRight, startY, c_);
                        cx_.drawColorLine(endLeft, endY, endRight, endY, c_);
                        cx_.drawColorLine(startLeft, startY, endRight, endY, c_);
                        cx_.drawColorLine(endLeft, endY, startRight, startY, c_);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Counts as done when audio is off, the player is STARTED, or every note has been passed. Any
     * exception from the player counts as not done.
     */
    private boolean isTrackDone() {
        boolean done = true;
        try {
            if ((!GameOptions.enabled) || musicPlayer.getState() == 400 || noteCursor >= notes.length) {
            } else {
                done = false;
            }
        } catch (Exception ie2) {
            done = false;
        }
        return done;
    }

    /**
     * STARTED unpauses play and starts the song clock; DEVICE_UNAVAILABLE pauses play. Other
     * events are ignored.
     */
    public final void playerUpdate(Player player, String type, Object data) {
        if (type.equals(PlayerListener.STARTED)) {
            onStarted();
        } else if (type.equals(PlayerListener.VOLUME_CHANGED)) {

        } else if (type.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
            paused = true;

        } else if (type.equals(PlayerListener.ERROR)) {

        }
    }

    private void onStarted() {
        paused = false;
        clock.start();
    }

    /**
     * The first message records its wall-clock time for the 15 s timeout in pollInput; later
     * messages are appended after a blank line and do not restart it.
     */
    private void setPendingMessage(String ms) {
        if (ms == null) {
            return;
        }
        boolean first = pendingMessage == null;
        if (first) {
            pendingMessage = ms;
        } else {
            pendingMessage += "\n\n" + ms;
        }
        if (first) {
            messageTime
                = System.currentTimeMillis();
        }
    }

    /**
     * Moves the player through realize and prefetch, then starts it; play itself unpauses only on
     * the STARTED callback. Without a MIDI control and with master mute set, the volume level is
     * set to 30.
     */
    private boolean startMusic() {
        if (musicPlayer == null) {
            setPendingMessage(Strings.text(174));
            return false;
        }
        try {
            musicPlayer.addPlayerListener(this);
            musicPlayer.realize();
            musicPlayer.prefetch();
            midiControl = (MIDIControl)
                    musicPlayer.getControl("MIDIControl");
            if (midiControl == null && GameOptions.isMasterMute()) {
                volumeControl = (VolumeControl)
                        musicPlayer.getControl("VolumeControl");
                volumeControl.setLevel(30);
            }
            if (volumeControl != null) {
                volumeControl.setMute(true);
                volumeControl.setMute(false);
            }
            musicPlayer.start();
            return true;
        } catch (Throwable e) {
            setPendingMessage(Strings.text(175));
            return false;
        }
    }

    /**
     * Without audio the clock starts at once. The sequencer lanes are switched on even if starting
     * the music fails.
     */
    private void startPlayback() {
        try {
            if (GameOptions.enabled) {
                musicStarted = startMusic();
            } else {
                musicStarted = true;
                onStarted();
            }
        } finally {
            if (sequencer != null) {
                sequencer.setAllLanes(true);
            }
        }
    }

    /**
     * Acts only while playing with audio. The first call after musicStarted was false sets MIDI
     * channel 0 to full volume, or unmutes the volume control.
     */
    private void syncVolume() {
        if (paused) return;
        if (!GameOptions.enabled) return;

        if (midiControl != null) {
            if (!musicStarted) {
                midiControl.setChannelVolume(0, 127);
                musicStarted = true;
            }
        } else if (volumeControl != null) {
            if (!musicStarted) {
                volumeControl.setMute(false);
                musicStarted = true;
            }
        }
    }
}
