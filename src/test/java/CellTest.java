import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CellTest {
    @Test
    public void aChordIsHitWhenEveryLaneIsPressedAndHeldWhileEveryLaneStaysDown() {
        Cell chord = new Cell(3, 1000, (byte) 0, 10, 0, 400, 0);
        assertEquals(2, chord.getPoints());
        assertTrue(chord.isSet(0) && chord.isSet(2));
        assertFalse(chord.isSet(1) || chord.isSet(3));
        chord.setFlag(0, true);
        assertFalse(chord.matchesAny());
        chord.setFlag(2, true);
        assertTrue(chord.matchesAny() && chord.matchesAll());
        chord.setFlag(2, false);
        assertTrue(chord.matchesAny());
        assertFalse(chord.matchesAll());
    }

    @Test
    public void aNoteLongerThan150MsIsASustain() {
        Cell sustain = new Cell(0, 500, (byte) 0, 0, 151, 20, 0);
        assertEquals(151, sustain.duration);
        assertTrue(sustain.isLarge());
        assertFalse(new Cell(0, 500, (byte) 0, 150, 0, 0, 0).isLarge());
    }

    @Test
    public void theStarChainGroupIsKeptBesideThePriority() {
        Cell note = new Cell(7, 500, (byte) 1, 10, 0, 0, 10);
        assertEquals(-1, note.getValue());
        note.setAlpha(4);
        assertEquals(4, note.getValue());
        assertEquals(1, note.getPriority());
        assertEquals(7, note.getExtra());
        assertEquals(500, note.time);
    }
}
