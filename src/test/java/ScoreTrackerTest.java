import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoreTrackerTest {
    @Test
    public void theMultiplierStepsEveryTenHitsAndStarPowerDoublesIt() {
        ScoreTracker meter = new ScoreTracker();
        int[] expected = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4 };
        for (int i = 0; i < expected.length; i++) {
            meter.recordHit(i);
            assertEquals("hit " + (i + 1), expected[i], meter.getMultiplier());
        }
        meter.setBoostLevel(2, 40);
        assertEquals(8, meter.getMultiplier());
        assertEquals(2, meter.getStreakDivisor());
        meter.recordMiss(50);
        assertEquals(2, meter.getMultiplier());
        assertEquals(0, meter.getHitStreak());
        assertEquals(31, meter.getMaxHitStreak());
        meter.setBoostLevel(1, 60);
        assertEquals(1, meter.getMultiplier());
    }

    @Test
    public void starsStepAboveNinetyAndNinetySixPercent() {
        ScoreTracker meter = new ScoreTracker();
        meter.noteCount = 100;
        assertEquals(0, meter.getTier());
        meter.score = 100;
        int[][] tiers = { { 90, 3 }, { 91, 4 }, { 96, 4 }, { 97, 5 } };
        int hits = 0;
        for (int[] tier : tiers) {
            while (hits < tier[0]) {
                meter.recordHit(hits++);
            }
            assertEquals(tier[0], meter.getAverage());
            assertEquals(hits + "%", tier[1], meter.getTier());
        }
    }

    @Test
    public void theRockMeterStaysBetweenEmptyAndFull() {
        ScoreTracker meter = new ScoreTracker();
        meter.adjustPercent(60, 10);
        assertEquals(100, meter.getPercent());
        meter.adjustPercent(-130, 20);
        assertEquals(0, meter.getPercent());
    }
}
