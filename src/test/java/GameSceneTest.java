import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameSceneTest {
    private static final int[] LANE_KEYS = { '1', '2', '3' };
    private final FrameTimer clock = new FrameTimer();
    private final KeyEventQueue keys = new KeyEventQueue(-6, -7, -8, -5, -3, -4);
    private final ScreenPainter painter = new ScreenPainter(320, 240);
    private long start;

    @BeforeClass
    public static void startTheDevice() throws Exception {
        GameDriver.start().stopLoop();
        GameOptions.enabled = false;
    }

    private static void varint(ByteArrayOutputStream out, int value) {
        for (int shift = 21; shift > 0; shift -= 7) {
            if (value >> shift != 0) {
                out.write(0x80 | (value >> shift) & 0x7F);
            }
        }
        out.write(value & 0x7F);
    }

    /** A chart: each event is its type, delta time and payload varints. */
    private static byte[] chart(int[]... events) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('R');
        out.write('L');
        out.write('I');
        out.write('O');
        varint(out, 70000);
        varint(out, events.length);
        for (int[] event : events) {
            varint(out, event[0]);
            varint(out, event[1]);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            for (int i = 2; i < event.length; i++) {
                varint(payload, event[i]);
            }
            varint(out, payload.size());
            out.write(payload.toByteArray(), 0, payload.size());
        }
        return out.toByteArray();
    }

    private GameScene start(byte[] chart) throws Exception {
        painter.setGraphics(Image.createImage(320, 240).getGraphics());
        ResourceTable setlist = new ResourceTable();
        setlist.load(MathUtil.openResource("/local.txt"), MainCanvas.achievements);
        WrappedText font = new WrappedText("fsong", new int[][] { { 0, 0xFFFFFF }, { 0, 0 }, { 0, 0 }, { 0, 0 },
                { 0, 0 }, { 0, 0 } });
        GameScene scene = new GameScene(painter, font, setlist, new ByteArrayInputStream(chart), null, null, false, 0,
                0, 0, 0, 0, 0, null, clock);
        start = System.currentTimeMillis();
        clock.update(start);
        scene.render(painter);
        clock.update(start + 4001);
        scene.render(painter);
        return scene;
    }

    /** Presses the keys at the song time and lets the song take them. */
    private KeyedNode at(GameScene scene, int time, int... pressed) {
        for (int key : pressed) {
            keys.enqueue(key, 0, time, true);
            keys.enqueue(key, 0, time, false);
        }
        clock.update(start + 4001 + time);
        return scene.pollInput(keys);
    }

    @Test
    public void readTrackReadsVarintsSkipsUnknownEventsAndSplitsOverlappingWindows() throws Exception {
        GameScene scene = start(chart(new int[] { 1, 0, 2 }, new int[] { 7, 0, 9, 9, 9 }, new int[] { 10, 300, 150, 4 },
                new int[] { 2, 0, 10, 0, 0, 0 }, new int[] { 2, 100, 0, 200, 0, 0 }));
        Cell[] notes = (Cell[]) GameDriver.field(scene, "notes");
        assertEquals(2, scene.getMeter().noteCount);
        assertEquals(300, notes[0].time);
        assertEquals(400, notes[1].time);
        assertEquals(100, notes[0].windowStart);
        assertEquals(350, notes[0].windowEnd);
        assertEquals(350, notes[1].windowStart);
        assertEquals(600, notes[1].windowEnd);
        assertTrue(notes[0].isSet(0) && notes[1].isSet(1) && notes[1].isLarge());
        assertEquals(4, notes[1].getValue());
        assertEquals(1, notes[1].getPriority());
        assertEquals(500, GameDriver.field(scene, "songEnd"));
    }

    @Test
    public void aChartThatCannotBeReadEndsTheSongAfterItsMessage() throws Exception {
        GameScene scene = start(new byte[] { 'R', 'L' });
        assertEquals(17, at(scene, 10000).opcode);
    }

    @Test
    public void hitsScoreByMultiplierAndLanesMissesCutTheStreakAndAnEmptyRockMeterFails() throws Exception {
        int[][] events = new int[31][];
        events[0] = new int[] { 1, 0, 30 };
        for (int i = 0; i < 30; i++) {
            events[i + 1] = i == 10 ? new int[] { 2, 500, 10, 10, 0, 0 } : i % 3 == 0 ? new int[] { 2, 500, 10, 0, 0, 0 }
                    : i % 3 == 1 ? new int[] { 2, 500, 0, 10, 0, 0 } : new int[] { 2, 500, 0, 0, 10, 0 };
        }
        GameScene scene = start(chart(events));
        ScoreTracker meter = scene.getMeter();
        for (int i = 0; i < 9; i++) {
            assertNull(at(scene, 500 * (i + 1), LANE_KEYS[i % 3]));
        }
        assertEquals(900, meter.score);
        at(scene, 5000, '1');
        assertEquals(1100, meter.score);
        at(scene, 5500, '1', '2');
        assertEquals(1500, meter.score);
        assertEquals(61, meter.getPercent());
        at(scene, 6000, '1');
        assertEquals(1500, meter.score);
        assertEquals(0, meter.getHitStreak());
        assertEquals(1, meter.getMultiplier());
        assertEquals(56, meter.getPercent());
        int time = 6000;
        KeyedNode end = null;
        while (end == null) {
            time += 500;
            end = at(scene, time);
        }
        assertEquals(17, end.opcode);
        assertEquals(0, meter.score);
        assertEquals(0, meter.getPercent());
        assertTrue(time < 500 * 30);
    }
}
