import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ResourceTableTest {
    private static ResourceTable load(String text) {
        ResourceTable table = new ResourceTable();
        table.load(new ByteArrayInputStream(text.getBytes()), new AchievementTracker());
        return table;
    }

    @Test
    public void theFirstThreeTiersAreCareerTiersAndEncoresAreMarked() {
        Strings.save("/language", "en", -1);
        ResourceTable table = load("|One\nA,Song,s1,2001\nA,Closer,s2,2002,encore\n|Two\n|Three\n|Bonus\nB,Extra,s3,1999\n");
        assertEquals(4, table.size2());
        assertTrue(table.isFlagged(0) && table.isFlagged(2));
        assertFalse(table.isFlagged(3));
        assertEquals("Bonus", table.getName(3));
        assertEquals(2, table.getEntryCount(0));
        assertFalse(table.getEntry(0, 0).hasEncore);
        assertTrue(table.getEntry(0, 1).hasEncore);
        assertEquals("s2", table.getEntry(0, 1).id);
        assertEquals("Song\nby\nA, 2001", table.describeEntry(0, 0));
        assertEquals("Tier", table.getName(7));
    }

    @Test
    public void linesOutsideATierOrWithTheWrongFieldCountAreSkipped() {
        ResourceTable table = load("A,Orphan,s0,2000\n|One\nA,Short,s1\nA,Song,s2,2001\nA,Long,s3,2002,encore,x\n");
        assertEquals(1, table.getEntryCount(0));
        assertEquals("Song", table.getEntryValue(0, 0));
    }

    @Test
    public void carriageReturnsMakeTheYearUnreadableAndDropTheList() {
        ResourceTable table = load("|One\r\nA,Song,s1,2001\r\nA,Other,s2,2002\r\n");
        assertEquals(0, table.getEntryCount(0));
    }
}
