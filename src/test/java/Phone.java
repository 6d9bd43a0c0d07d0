import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives Hero in MicroEmulator, in-process and headless: keys and taps go to the current screen on
 * the emulator's event thread, and frames are painted into an off-screen image.
 */
class Phone {
    /**
     * FIVE is the '5' character code; the others are the device's negative soft and arrow codes.
     */
    static final int LEFT_SOFT = -6, FIRE = -5, FIVE = 53, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    // The world's place tiles, as GameScreen.keyPressed lists them, and the stage and map of each.
    static final int[][] PLACES = {{1, 7, 0, 2}, {2, 9, 0, 14}, {4, 9, 2, 8}, {5, 8, 0, 13}, {6, 11, 0, 9},
            {7, 8, 1, 15}, {7, 4, 0, 23}, {8, 0, 0, 27}};
    /**
     * Indexes into PLACES.
     */
    static final int VILLAGE = 0, EFFECTS = 1, FIELD = 2, QUEST = 6, FINAL = 7;

    static Image screen;
    static GameScreen world;

    static void start() throws Exception {
        // The system class loader lets the test read the same statics, such as
        // GameScreen.instance, that the MIDlet sets.
        Headless.main(new String[] {"--usesystemclassloader", "--device", "hero/device.xml", "Hero"});
        // 240 by 240, the screen size every coordinate in the tests assumes.
        screen = Image.createImage(240, 240);
        world = GameScreen.instance;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Runs r on the event thread after everything queued before it. */
    static void sync(final Runnable r) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] error = new Throwable[1];
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    // Caught so the error is rethrown on the test thread instead of lost on the
                    // event thread.
                    error[0] = t;
                }
                done.countDown();
            }
        });
        // A stuck event thread fails the test after 20 seconds instead of hanging it.
        assertTrue("event thread stuck", done.await(20, TimeUnit.SECONDS));
        if (error[0] != null)
            throw new AssertionError(error[0]);
    }

    /**
     * Paints the current screen, once a screen change queued before has taken effect. The game's own
     * frame thread is held off (GameScreen.run repaints only while running), so only the test paints.
     */
    static void frame() throws Exception {
        // Cleared before each frame as well as before each input.
        sync(() -> world.running = false);
        sync(new Runnable() {
            public void run() {
                Graphics g = screen.getGraphics();
                Displayable d = current();
                if (d instanceof GameScreen)
                    ((GameScreen) d).paint(g);
                else if (d instanceof MainMenu)
                    ((MainMenu) d).paint(g);
                else if (d instanceof TextViewer)
                    ((TextViewer) d).paint(g);
            }
        });
        // Waits for anything the paint itself queued.
        sync(() -> {});
    }

    /** A press and release, then one frame. */
    static void key(int code) throws Exception {
        sync(() -> world.running = false);
        display().keyPressed(code);
        display().keyReleased(code);
        frame();
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++)
            key(code);
    }

    static void tap(int x, int y) throws Exception {
        sync(() -> world.running = false);
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        frame();
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so pixels compare to 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }

    static void until(String what, BooleanSupplier condition) throws Exception {
        // Up to 200 frames, then the test fails naming what never happened.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            frame();
        if (!condition.getAsBoolean())
            fail("never: " + what);
    }

    /** Kind of the newest unfinished object, -1 for none. */
    static int showing() {
        return world.getActiveKind();
    }

    static int showingId() {
        byte[] obj = world.getActiveObject();
        // 0 when nothing is active, as ids are compared as bytes.
        return obj == null ? 0 : obj[2];
    }

    static MainMenu freshMenu() throws Exception {
        sync(() -> {
            MainMenu menu = new MainMenu();
            menu.updateMenuLabels();
            GameScreen.display.setCurrent(menu);
        });
        frame();
        return (MainMenu) current();
    }

    /** A new game from a fresh main menu, as far as the world map with the opening dialog read. */
    static void newGame() throws Exception {
        freshMenu();
        key(FIVE);
        key(LEFT_SOFT);
        until("the opening dialog", () -> showingId() == 1);
        key(FIVE);
        assertEquals(-1, showing());
    }

    static void walkX(int x) throws Exception {
        // At most 80 steps; a blocked walk fails on the assertion below.
        for (int i = 0; i < 80 && world.heroPixelX != x; i++)
            key(world.heroPixelX < x ? RIGHT : LEFT);
        assertEquals("hero x", x, world.heroPixelX);
    }

    static void walkY(int y) throws Exception {
        for (int i = 0; i < 80 && world.heroPixelY != y; i++)
            key(world.heroPixelY < y ? DOWN : UP);
        assertEquals("hero y", y, world.heroPixelY);
    }

    /** Walks the world from the start point to place p, enters it and waits out the arrival. */
    static void enter(int p) throws Exception {
        walkY(PLACES[p][1] * 16);
        walkX(PLACES[p][0] * 16);
        key(FIVE);
        until("arrival", () -> world.mapId == PLACES[p][3] && world.stageId == PLACES[p][2]
                && world.getActiveObject() == null);
    }

    /** Closes the dialogs that are showing, one page a key. */
    static void read() throws Exception {
        dialogs();
        assertTrue(showing() != 2);
    }

    static byte[] battle() {
        byte[] obj = world.getActiveObject();
        // Byte 4 equal to 3 marks a battle.
        return obj != null && obj[4] == 3 ? obj : null;
    }

    /** The battle waits for the hero's command. */
    static boolean commanding() {
        byte[] b = battle();
        // Phase 1, nothing animating and bit 0 of the hero's acted flags clear.
        return b != null && b[7] == 1 && !world.animating && (world.actedFlags[0] & 1) == 0;
    }

    /** The ids of the dialogs read one page a key, each once. */
    static java.util.List<Integer> dialogs() throws Exception {
        java.util.List<Integer> ids = new java.util.ArrayList<Integer>();
        // At most 40 pages, so a dialog that never closes cannot loop forever.
        for (int i = 0; i < 40 && showing() == 2; i++) {
            // Consecutive pages of one dialog give one id.
            if (ids.isEmpty() || ids.get(ids.size() - 1) != showingId())
                ids.add(showingId());
            key(FIVE);
        }
        return ids;
    }

    /** Moves the battle cursor to command n (0 attack, 1 skill, 2 item, 3 flee) and confirms it. */
    static void command(int n) throws Exception {
        while (world.menuCursor != n)
            key(world.menuCursor < n ? RIGHT : LEFT);
        key(FIVE);
    }

    /** Attacks until the battle is over, healing with key 1 when hp runs low. */
    static void fight() throws Exception {
        // At most 400 steps; kinds 3 and 8 are the battle and its item list.
        for (int i = 0; i < 400 && (showing() == 3 || showing() == 8); i++) {
            // Heals below 30 hp while a potion is left.
            if (commanding() && world.hpPerHero[0] < 30 && world.inventory[0] > 0)
                key('1');
            else if (commanding())
                command(0);
            else
                frame();
        }
        assertTrue("battle over", showing() != 3);
    }

    /** In an open list, moves the cursor to the row holding slot and confirms it. */
    static void choose(int slot) throws Exception {
        byte[] list = world.getActiveObject();
        int row = 0;
        // Row r's slot byte sits at 13 + 2r; the slot must be listed.
        while (list[11 + row * 2 + 2] != slot)
            row++;
        while (world.selectedRow != row)
            key(world.selectedRow < row ? DOWN : UP);
        key(FIVE);
    }
}
