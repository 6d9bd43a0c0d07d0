import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. It keeps the single instance and the Display in statics so that menus and
 * screens can switch views without holding a reference to it.
 */
public class Hero extends MIDlet {
    public Hero() {
        instance = this;
        display = Display.getDisplay(this);
    }

    static Hero instance = null;
    static String introText;
    static String helpText;
    static String aboutText;
    static Image placeholderImage;
    static Image[] images;

    private Display display;

    GameScreen world;

    public static boolean loading = true;

    static byte[][] resourceData = null;

    // Only for initialization purpose
    boolean started;

    // Visual feedback data, for buttons
    static int leftButtonX = 0;
    static int leftButtonY = 220;
    static int rightButtonX = 200;
    static int rightButtonY = 220;

    // Visual feedback data, for d-pad
    static int dpadWidth = 40;
    static int dpadHeight = 30;

    /**
     * Image slots shared by the game
     */
    static {
        // Twelve slots. startApp fills slots 9 and 10 here; the other slots are filled elsewhere.
        images = new Image[12];
    }

    /**
     * Runs the whole startup sequence on the first call only. Entries are loaded in stages so that
     * a menu can be on screen before the bulk of the data has been read.
     */
    public void startApp() {
        // Safeguard against accidentally start the app multiple times
        if (started) return;

        // Load the first two images
        loadResources(0, 3);

        // Keeps MainMenu.keyPressed ignoring input until the last step below.
        loading = true;
        {
            long startTime = System.currentTimeMillis();

            MainMenu menu = new MainMenu();
            menu.updateMenuLabels();
            // Entry 0 is freed by loadImage after this call, so it cannot be loaded a second time.
            MainMenu.overlayImage = Hero.loadImage(0);

            display.setCurrent(menu);

            // Keep the first image on screen for at least 1.5 seconds
            while ((System.currentTimeMillis() - startTime) < 1500) Thread.yield();

            // Must be set before GameScreen is built or any TextViewer or MainMenu switches the
            // view through it.
            GameScreen.display = this.display;
            world = new GameScreen();
            world.loadStrings();

            // Load the menu images
            loadResources(0, 124);

            GameScreen.portrait = loadImage(4);

            // Load game contents
            loadResources(0, 16777088);

            // Load the overlay image
            MainMenu.overlayImage = loadImage(1);

            menu.repaint();

            // Clean up the mess
            System.gc();
            GameScreen.loadTiles();
            System.gc();

            GameScreen.effectImage = loadImage(5);

            // Load two extra images into the shared slots
            images[9] = loadImage(14);
            images[10] = loadImage(15);

            // From here on, MainMenu accepts keys.
            loading = false;

            System.gc();

            started = true;
        }
    }

    public final void returnToMenu() {
        MainMenu menu = new MainMenu();
        menu.updateMenuLabels();
        menu.showSaveCode();

        // Remove all active objects on the map
        world.clearActiveObjects();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    /**
     * Decodes the entry idx from the bytes already in memory. The entry must have been loaded by
     * loadResources first. Entries 0, 1, 4, 5 and 6 lose their bytes after the first call, so each
     * can be decoded only once. Entries 2 and 3 keep their bytes because every new MainMenu
     * decodes them again on its first paint.
     */
    public static final Image loadImage(int idx) {
        Image targetImage = Image.createImage(resourceData[idx], 0, resourceData[idx].length);
        // Free the data of the early images except the two the menu keeps reloading
        if ((idx < 7) && (idx != 2) && (idx != 3)) {
            resourceData[idx] = null;
        }
        return targetImage;
    }

    /**
     * Reads the selected entries of /p.op into resourceData. Bit k of entryMask selects entry
     * firstEntry + k. For example, start 0 with mask 3 loads entries 0 and 1. Entries that
     * are not selected keep their current contents. Any exception ends the call silently, which
     * can leave some entries unloaded.
     */
    public final void loadResources(int firstEntry, int entryMask) {
        try {
            placeholderImage = Image.createImage(1, 1);

            // Open the data file
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/p.op"));

            input.read(); // Skip header byte
            input.read(); // Skip header byte
            input.read(); // Skip header byte

            // The number of entries in the file
            int imageCount = input.read();

            if (resourceData == null) resourceData = new byte[imageCount][];
            short[] resourceSizes = new short[imageCount];

            int entryBit = 1;
            // Load the sizes of each entry from the file
            for (int i = 0; i < imageCount; ++i) {
                // Each size is a big-endian 16-bit value. It is cast to short, so only sizes from
                // 0 to 32767 give a valid array length.
                resourceSizes[i] = (short) (input.read() * 256 + input.read());
                // Skip to the first specified entry so the current entry number always starts with 0
                if (i >= firstEntry) {
                    // Pre-allocate memory for the requested entries
                    if ((entryBit & entryMask) > 0) resourceData[i] = new byte[resourceSizes[i]];
                    entryBit <<= 1;
                }
            }

            // The second pass walks the entry bodies in file order. It must use the same bit
            // numbering as the sizing pass above.
            entryBit = 1;
            // Each loaded entry clears its bit in entryMask, so the loop stops as soon as
            // every requested entry has been read and the rest of the file is never touched.
            for (int i = 0; (i < imageCount) && entryMask > 0; ++i) {
                // Skip the byte in front of each entry
                input.read();
                // Skip to the starting entry in order to let the current entry number start from 0
                if (i >= firstEntry) {
                    // Test if current entry should be loaded
                    if ((entryBit & entryMask) > 0) {
                        // Load the entry into memory
                        input.readFully(resourceData[i]);
                        // Mark the entry as loaded
                        entryMask &= ~entryBit;
                    } else {
                        // Simply skip this entry by seek to the beginning of the next entry
                        input.skipBytes(resourceSizes[i]);
                    }
                    entryBit <<= 1;
                } else {
                    // Simply skip this entry by seek to the beginning of the next entry
                    input.skipBytes(resourceSizes[i]);
                }
            }

            input.close();

            input = null;
            resourceSizes = null;
            System.gc();
        } catch (Exception x) {
            return;
        }
    }

    /**
     * Maps a key code to a menu action. -6 gives 3 and is used as the back or soft action. 53
     * (Canvas.KEY_NUM5) or -5 gives 1 and activates the selection. Every other key gives 0.
     */
    public static final int mapKeyToAction(int keyArg) {
        if (-6 == keyArg) {
            return 3;
        }
        if ((Canvas.KEY_NUM5 == keyArg) || (-5 == keyArg)) {
            return 1;
        }
        return 0;
    }

    public static final int mapKeyToCode(int action) {
        if (-6 == action) {
            return 4;
        }
        if (-5 == action) {
            return 2;
        }
        return 0;
    }

    public static void drawLeftButton(Graphics g, String label) {
        g.setColor(0xc0c0c0);
        g.fillRect(leftButtonX, leftButtonY, 39, 19);
        g.setColor(0x000000);
        g.drawRect(leftButtonX, leftButtonY, 39, 19);
        g.drawString(label, leftButtonX + 3, leftButtonY + 3, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawRightButton(Graphics g, String label) {
        g.setColor(0xc0c0c0);
        g.fillRect(rightButtonX, rightButtonY, 39, 19);
        g.setColor(0x000000);
        g.drawRect(rightButtonX, rightButtonY, 39, 19);
        g.drawString(label, rightButtonX + 3, rightButtonY + 3, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns the same codes that mapKeyToAction does: 3 for the left button and 1 for the right.
     * The bounds are strict, so a tap exactly on an edge misses.
     */
    public static int hitTestButton(GameCanvas canvas, int x, int y) {
        if (x > leftButtonX && x < leftButtonX + 39 && y > leftButtonY && y < canvas.getHeight()) {
            return 3;
        }

        if (x > rightButtonX && x < canvas.getWidth() && y > rightButtonY && y < canvas.getHeight()) {
            return 1;
        }

        return 0;
    }

    /**
     * Returns -1 for up, -2 for down, -3 for left and -4 for right. The pad is split into thirds.
     * For example, with a width of 240, dpadWidth 40 gives leftPos 100, and the up arrow then
     * spans x from 113 to 126.
     */
    public static int hitTestDpad(GameCanvas canvas, int x, int y, int objectX, int objectY) {
        int leftPos = (canvas.getWidth() - dpadWidth) / 2;
        int topPos = canvas.getHeight() - dpadHeight - 1;
        if ((x > leftPos + dpadWidth / 3) && (x < leftPos + dpadWidth * 2 / 3) && (y > topPos) && (y < topPos + dpadHeight / 3)) {
            return -1;
        }
        if ((x > leftPos + dpadWidth / 3) && (x < leftPos + dpadWidth * 2 / 3) && (y > topPos + dpadHeight * 2 / 3) && (y < topPos + dpadHeight)) {
            return -2;
        }
        if ((y > topPos + dpadHeight / 3) && (y < topPos + dpadHeight * 2 / 3) && (x > leftPos) && (x < leftPos + dpadWidth / 3)) {
            return -3;
        }
        if ((y > topPos + dpadHeight / 3) && (y < topPos + dpadHeight * 2 / 3) && (x > leftPos + dpadWidth * 2 / 3) && (x < leftPos + dpadWidth)) {
            return -4;
        }

        // User has pressed somewhere far away from hitting a d-pad button
        // Treat this touch as a touch that is used to figure out a logical direction of the intended keypress action

        x -= objectX;
        y -= objectY;

        // A tap outside the pad picks the direction of the dominant axis from the object to the
        // tap. Ties go vertical, and y <= 0 counts as up. For example, an offset of (5, -5)
        // returns -1.
        if (x >= 0) {
            if (x * x > y * y) return -4;
            if (y <= 0) return -1;
            return -2;
        } else {
            if (x * x > y * y) return -3;
            if (y <= 0) return -1;
            return -2;
        }
    }

    /**
     * Draws the four arrows in black. The arrow whose code matches buttonPressed, using the same
     * codes as hitTestDpad, is drawn in grey.
     */
    public static void drawDpad(GameCanvas canvas, Graphics g, int buttonPressed) {
        int leftPos = (canvas.getWidth() - dpadWidth) / 2;
        int topPos = canvas.getHeight() - dpadHeight - 1;
        g.setColor(0x000000);
        if (buttonPressed == -1) {
            g.setColor(0xc0c0c0);
        }
        g.fillTriangle(leftPos + dpadWidth / 2, topPos, leftPos + dpadWidth / 3, topPos + dpadHeight / 3, leftPos + dpadWidth * 2 / 3, topPos + dpadHeight / 3);

        g.setColor(0x000000);
        if (buttonPressed == -3) {
            g.setColor(0xc0c0c0);
        }
        g.fillTriangle(leftPos, topPos + dpadHeight / 2, leftPos + dpadWidth / 3, topPos + dpadHeight / 3, leftPos + dpadWidth / 3, topPos + dpadHeight * 2 / 3);

        g.setColor(0x000000);
        if (buttonPressed == -4) {
            g.setColor(0xc0c0c0);
        }
        g.fillTriangle(leftPos + dpadWidth, topPos + dpadHeight / 2, leftPos + dpadWidth * 2 / 3, topPos + dpadHeight / 3, leftPos + dpadWidth * 2 / 3, topPos + dpadHeight * 2 / 3);

        g.setColor(0x000000);
        if (buttonPressed == -2) {
            g.setColor(0xc0c0c0);
        }
        g.fillTriangle(leftPos + dpadWidth / 2, topPos + dpadHeight, leftPos + dpadWidth / 3, topPos + dpadHeight * 2 / 3, leftPos + dpadWidth * 2 / 3, topPos + dpadHeight * 2 / 3);
    }
}
