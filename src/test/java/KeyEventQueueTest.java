import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyEventQueueTest {
    private final KeyEventQueue queue = new KeyEventQueue(-6, -7, -8, -5, -3, -4);

    @Test
    public void aFullQueueDropsItsOldestEvent() {
        for (int i = 0; i < 9; i++) {
            queue.enqueue('0' + i, 0, i * 10, true);
        }
        assertEquals('1', queue.peekKey());
        assertEquals(10, queue.peekTime());
        int count = 0;
        while (queue.hasEvents()) {
            queue.removeHead();
            count++;
        }
        assertEquals(8, count);
    }

    @Test
    public void starPowerKeysReportOnceWhenReleased() {
        queue.enqueue(-5, 0, 0, true);
        assertFalse(queue.isFirePressed());
        assertFalse(queue.isFirePressed());
        queue.enqueue(-5, 0, 50, false);
        assertTrue(queue.isFirePressed());
        assertFalse(queue.isFirePressed());
        queue.enqueue('*', 0, 60, true);
        queue.enqueue('*', 0, 70, false);
        assertFalse(queue.isStarPressed());
    }
}
