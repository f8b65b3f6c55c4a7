import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuListTest {
    @Test
    public void focusSkipsSpacersAndTextAndTheListScrollsWithIt() throws Exception {
        GameDriver.start().stopLoop();
        ScreenPainter painter = new ScreenPainter(320, 240);
        painter.setFont(MenuList.fonts[1]);
        MenuList menu = new MenuList(500);
        menu.imageId = 0;
        menu.insertText("Title", 10);
        menu.addLink("First", new KeyedNode(3, 3));
        menu.addSeparator(8);
        menu.addTextWithFlags("Not a link", 1);
        for (int i = 0; i < 20; i++) {
            menu.addLink("Item " + i, new KeyedNode(3, 3));
        }
        menu.layoutItems(painter, 8, new AssetCache(painter));
        assertEquals(3, menu.getFocusIndex());
        assertEquals(6, menu.moveFocus(4));
        assertEquals(3, menu.moveFocus(5));
        assertEquals(0, GameDriver.field(menu, "scrollOffset"));
        for (int i = 7; i <= 25; i++) {
            menu.moveFocus(i);
        }
        assertEquals(25, menu.getFocusIndex());
        assertTrue((Integer) GameDriver.field(menu, "scrollOffset") < 0);
        assertEquals(25, menu.moveFocus(40));
        menu.moveFocus(0);
        assertEquals(3, menu.getFocusIndex());
        assertEquals(0, GameDriver.field(menu, "scrollOffset"));
    }
}
