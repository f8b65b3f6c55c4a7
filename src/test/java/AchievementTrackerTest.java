import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class AchievementTrackerTest {
    private final AchievementTracker tracker = new AchievementTracker();
    private final ResourceTable table = new ResourceTable();

    public AchievementTrackerTest() {
        table.load(new ByteArrayInputStream(("|One\nA,First,f1,2001\nA,Encore,f2,2002,encore\n|Two\nB,Second,f3,2003\n"
                + "|Three\n|Bonus\nC,Extra,f4,1999\n").getBytes()), tracker);
    }

    private void play(int group, int entry, int score, int stars, int difficulty) {
        tracker.update(table, table.getEntry(group, entry), score, stars, 10, group, difficulty, 0);
    }

    @Test
    public void onlyRunsWithThreeStarsCountAndTheBestScoreIsKept() {
        Track first = table.getEntry(0, 0);
        play(0, 0, 9000, 2, 1);
        assertEquals(0, tracker.getScore(first, 1, 0));
        play(0, 0, 5000, 4, 1);
        play(0, 0, 3000, 5, 1);
        assertEquals(5000, tracker.getScore(first, 1, 0));
        assertEquals(5, tracker.getStars(first, 1, 0));
        assertEquals(0, tracker.getScore(first, 1, 1));
        assertEquals(5000, tracker.getWeightedProgress());
        play(3, 0, 700, 3, 1);
        assertEquals(5000, tracker.getWeightedProgress());
    }

    @Test
    public void aTierPlayedOnHardUnlocksItsAchievementOnce() {
        play(0, 0, 5000, 3, 2);
        assertFalse(tracker.isFlagSet(1));
        play(0, 1, 5000, 3, 2);
        assertTrue(tracker.isFlagSet(1));
        assertEquals(1 << 1, tracker.flagMask);
        play(0, 1, 6000, 3, 2);
        assertEquals(0, tracker.flagMask);
    }

    @Test
    public void progressSurvivesSaveAndLoad() throws Exception {
        play(0, 0, 5000, 4, 2);
        play(0, 1, 4000, 3, 2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        tracker.save(new DataOutputStream(bytes), false);
        assertFalse(AchievementTracker.dirty);
        AchievementTracker loaded = new AchievementTracker();
        loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), false);
        assertEquals(5000, loaded.getScore(table.getEntry(0, 0), 2, 0));
        assertEquals(3, loaded.getStars(table.getEntry(0, 1), 2, 0));
        assertEquals(9000, loaded.getWeightedProgress());
        assertTrue(loaded.isFlagSet(1));
        assertFalse(loaded.isFlagSet(0));
    }

    @Test
    public void aTierOpensWhenEveryNoteOfTheOneBeforeIsPlayedAtThatDifficulty() {
        assertFalse(tracker.isPrereqMet(table, 1, 1));
        assertFalse(tracker.isUnlockable(table, 1, 0));
        assertTrue(tracker.isPrereqMet(table, 1, 3));
        play(0, 0, 5000, 3, 1);
        assertTrue(tracker.isUnlockable(table, 1, 0));
        assertFalse(tracker.isPrereqMet(table, 1, 1));
        play(0, 1, 5000, 3, 1);
        assertTrue(tracker.isPrereqMet(table, 1, 1));
        assertFalse(tracker.isPrereqMet(table, 0, 1));
        assertFalse(tracker.isPrereqMet(table, 1, 2));
    }
}
