import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless host and drives it as a player would, through its keys. */
final class GameDriver {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2;
    static final int[] GUITAR_KEYS = { '1', '2', '3' }, DRUM_KEYS = { '4', '5', '6', '0' };

    final MainCanvas canvas;

    private GameDriver(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /** Starts Realio with these JAD attributes ("Key: value") besides the usual ones. */
    static GameDriver start(String... attributes) throws Exception {
        File jad = File.createTempFile("realio", ".jad");
        jad.deleteOnExit();
        StringBuilder text = new StringBuilder("MIDlet-1: Realio, , Realio\nMIDlet-Name: Realio\n"
                + "MIDlet-Version: 1.0.0\nMIDlet-Vendor: Realio Games\n");
        for (String line : attributes) {
            text.append(line).append('\n');
        }
        try (FileOutputStream out = new FileOutputStream(jad)) {
            out.write(text.toString().getBytes("ISO-8859-1"));
        }
        Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "320", "240", "Realio",
                "--propertiesjad", jad.getPath() });
        long until = System.currentTimeMillis() + 20000;
        while (MainCanvas.getInstance() == null && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        return new GameDriver(MainCanvas.getInstance());
    }

    /** Starts the game and goes through splash, title (first language), sound question and intro. */
    static GameDriver atMainMenu(boolean sound, String... attributes) throws Exception {
        GameDriver game = start(attributes);
        game.skipSplashes();
        game.press(FIRE);
        game.await(5);
        game.select(sound ? "Yes" : "No");
        game.await(3);
        return game;
    }

    void skipSplashes() throws Exception {
        long until = System.currentTimeMillis() + 15000;
        while (screen() != 6 && System.currentTimeMillis() < until) {
            if (screen() == 1) {
                press(FIRE);
            }
            Thread.sleep(200);
        }
        await(6);
    }

    void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        }
    }

    /** Presses a key that rebuilds the screen and waits for the new one. */
    void rebuild(int key) throws Exception {
        MenuList before = menu();
        press(key);
        long until = System.currentTimeMillis() + 5000;
        while (menu() == before && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
    }

    MenuList menu() throws Exception {
        return (MenuList) field(canvas, "currentScreen");
    }

    int screen() throws Exception {
        MenuList menu = menu();
        return menu == null ? -1 : menu.screenId;
    }

    /** Waits until the given screen is current. */
    void await(int screenId) throws Exception {
        long until = System.currentTimeMillis() + 20000;
        while (screen() != screenId) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("screen " + screenId + " expected, at " + screen());
            }
            Thread.sleep(20);
        }
        Thread.sleep(150);
    }

    /** The lines of the current screen, one a menu item. */
    Vector<String> lines() throws Exception {
        Vector<String> lines = new Vector<>();
        for (Object item : (Vector<?>) field(menu(), "items")) {
            Object content = ((MenuItem) item).content;
            if (content instanceof byte[]) {
                content = new String((byte[]) content, "ISO-8859-1").replace('\r', ' ');
            }
            lines.addElement(content instanceof String ? (String) content : "");
        }
        return lines;
    }

    String text() throws Exception {
        return String.join("\n", lines());
    }

    /** Moves the focus to the line that starts with the last label, after lines that start with the others. */
    void select(String... labels) throws Exception {
        int target = -1;
        Vector<String> lines = lines();
        for (String label : labels) {
            do {
                target++;
                if (target >= lines.size()) {
                    throw new AssertionError(label + " not found in\n" + text());
                }
            } while (!lines.elementAt(target).trim().startsWith(label));
        }
        for (int tries = 0; menu().getFocusIndex() != target; tries++) {
            if (tries > 40) {
                throw new AssertionError(String.join(", ", labels) + " cannot take the focus in\n" + text());
            }
            int focus = menu().getFocusIndex();
            press(target > focus ? DOWN : UP);
            long until = System.currentTimeMillis() + 1000;
            while (menu().getFocusIndex() == focus && System.currentTimeMillis() < until) {
                Thread.sleep(10);
            }
        }
        press(FIRE);
    }

    /** Waits until the song has started and returns it. */
    GameScene song() throws Exception {
        await(163);
        long until = System.currentTimeMillis() + 20000;
        while (MenuList.activeScreen == null || (Boolean) field(MenuList.activeScreen, "paused")) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("the song did not start");
            }
            Thread.sleep(20);
        }
        return MenuList.activeScreen;
    }

    /** Goes from the main menu through the character and guitar screens to the setlist at a difficulty. */
    void toSetlist(String difficulty) throws Exception {
        select("Play");
        await(87);
        press(FIRE);
        await(89);
        press(FIRE);
        await(160);
        select(difficulty);
        await(161);
    }

    /** From the main menu, starts the first song of the setlist at the difficulty on the instrument. */
    GameScene startSong(String difficulty, String instrument) throws Exception {
        toSetlist(difficulty);
        select(instrument);
        return song();
    }

    /** Presses the keys of every note of the song at its time, and '*' after the note given. */
    void play(GameScene scene, int[] laneKeys, int starPowerAfter) throws Exception {
        FrameTimer clock = (FrameTimer) field(canvas, "heartbeat");
        Cell[] notes = (Cell[]) field(scene, "notes");
        for (int i = 0; i < notes.length; i++) {
            while (clock.getSongTime() < notes[i].time - 20) {
                Thread.sleep(2);
            }
            for (int lane = 0; lane < laneKeys.length; lane++) {
                if (notes[i].isSet(lane)) {
                    press(laneKeys[lane]);
                }
            }
            if (i == starPowerAfter) {
                canvas.keyPressed('*');
                Thread.sleep(100);
                canvas.keyReleased('*');
            }
        }
    }

    /** Stops the game's own loop, for tests that drive a part of it by hand. */
    void stopLoop() throws Exception {
        ((Thread) field(canvas, "heartbeatThread")).interrupt();
        ((Thread) field(canvas, "secondaryThread")).interrupt();
        Thread.sleep(200);
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
