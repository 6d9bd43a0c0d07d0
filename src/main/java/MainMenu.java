import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main menu, which can also show a full-screen image or a one-off message. previousScreen is null
 * until a game is running. updateMenuLabels must be called after setting previousScreen.
 */
public class MainMenu extends GameCanvas {
    // Startup parameter used to specify the previous game screen
    Displayable previousScreen = null;
    // Used to store the selection cursor image
    static Image cursorImage = null;
    // The full screen image we will display
    public static Image overlayImage = null;
    // Main menu background pattern
    Image backgroundTile = null;
    int bannerHeight = 240;

    // Menu settings
    String[] menuItems = {"开始游戏", "读取进度", "保存进度", "帮助信息", "公司信息", "退出程序"};
    // Prefix put in front of the save code
    static String codePrefix;

    int selectedIndex = 0;
    int disabledIndex = -1;

    // User message buffer
    boolean showingMessage = false;
    String messageLine1;
    String messageLine2;

    // A drag only moves the selection: it activates no row and dismisses nothing
    boolean dragging = false;

    public MainMenu() {
        super(false);
    }

    /**
     * The checks run in order: loading, then dismissing the image, then dismissing a message, then
     * activating the selection, then the back action, then moving the selection. Each consumes the
     * key.
     */
    public void keyPressed(int keyCode) {
        int action = Hero.mapKeyToAction(keyCode);

        // Ignores all key input during loading
        if (Hero.loading) return;

        if (overlayImage != null) {
            overlayImage = null;
            repaint();
            serviceRepaints();
            System.gc();
            return;
        }

        // If showing message, press any key to return
        if (showingMessage) {
            showingMessage = false;
            repaint();
            serviceRepaints();
            return;
        }

        // Key 5 or fire activates the selected item
        if ((keyCode == Canvas.KEY_NUM5) || action == 1) {
            activateItem(selectedIndex);
            repaint();
            return;
        }

        // The soft key returns to the game, if any
        if ((action == 3) && (null != previousScreen)) {
            GameScreen.display.setCurrent(previousScreen);
            return;
        }

        int gameAction = getGameAction(keyCode);
        // Moves the selection and skips disabledIndex, both before and after the wrap. For
        // example, with index 2 disabled, pressing up from 3 lands on 1, and pressing up from 0
        // wraps to 5.
        if (Canvas.UP == gameAction) {
            --selectedIndex;
            if (selectedIndex == disabledIndex) {
                --selectedIndex;
            }
            if (selectedIndex < 0) {
                selectedIndex = menuItems.length - 1;
            }
            if (selectedIndex == disabledIndex) --selectedIndex;
        } else if (Canvas.DOWN == gameAction) {
            ++selectedIndex;
            if (selectedIndex == disabledIndex) {
                ++selectedIndex;
            }
            if (selectedIndex > menuItems.length - 1) {
                selectedIndex = 0;
            }
            if (selectedIndex == disabledIndex) ++selectedIndex;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Acts on selectedIndex and never on the argument passed in.
     */
    protected void activateItem(int selectItem) {
        if (selectedIndex == 0) {
            if (null == previousScreen) {
                // A new game resets the stats, the objects and the play state before the intro
                // text is shown. The intro then returns to the game world.
                GameScreen world = Hero.instance.world;
                // Reset game start information
                world.resetStats();
                // Remove all remaining objects in the map
                world.clearActiveObjects();
                // Reset the default start state
                world.resetPlayState();

                TextViewer viewer = new TextViewer(Hero.introText, Hero.instance.world);
                GameScreen.display.setCurrent(viewer);
            } else {
                // Restore game screen
                GameScreen.display.setCurrent(previousScreen);
            }
        }

        if (selectedIndex == 1) {
            boolean loadSucceeded = GameScreen.instance.loadGame();
            if (loadSucceeded) {
                GameScreen world = null;
                // If the previousScreen is null, then it means that the game is not started yet and should start from scratch
                if (null == previousScreen) {
                    world = Hero.instance.world;
                } else {
                    world = (GameScreen) previousScreen;
                }
                // Save all related scroll position and hero facing
                short x = world.cameraX;
                short y = world.cameraY;
                short facing = world.heroFacing;
                // Reload the map we have currently visiting
                world.loadMap(world.mapId);
                // Readjust all inactive objects
                world.refreshInactiveObjects();
                // Restore all scroll position and hero facing
                world.cameraX = x;
                world.cameraY = y;
                world.heroFacing = facing;
                // Since we can already know we're running a game so we should always return back to the game screen
                GameScreen.display.setCurrent(world);
                return;
            } else {
                showingMessage = true;
                messageLine1 = "没有可用的记录！";
                messageLine2 = "";
                repaint();
                serviceRepaints();
            }
        }

        if (selectedIndex == 2) {
            showingMessage = true;
            boolean saveSucceeded = GameScreen.instance.saveGame();
            if (saveSucceeded) {
                messageLine1 = "保存成功！";
                messageLine2 = "";
            } else {
                messageLine1 = "保存失败！";
                messageLine2 = "请释放存储空间";
            }
            repaint();
            serviceRepaints();
        }

        if (selectedIndex == 3) {
            TextViewer viewer = new TextViewer(Hero.helpText, this);
            GameScreen.display.setCurrent(viewer);
        }

        if (selectedIndex == 4) {
            TextViewer viewer = new TextViewer(Hero.aboutText, this);
            GameScreen.display.setCurrent(viewer);
        }

        if (selectedIndex == 5) {
            Hero.instance.destroyApp(false);
            Hero.instance.notifyDestroyed();
        }
    }

    /**
     * The code is level * 256 + (equipment[0][0] - 7) * 16 + (equipment[0][1] - 13) + t * 65537,
     * where t is the clock in milliseconds modulo 256. For example, level 3, equipment 9 and 15
     * and t = 10 give 768 + 32 + 2 + 655370 = 656172.
     */
    void showSaveCode() {
        GameScreen world = Hero.instance.world;
        int currentTime = (int) (System.currentTimeMillis() % 256);
        int value = world.levels[0] * 256;
        value += (world.equipment[0][0] - 7) * 16;
        value += world.equipment[0][1] - 13;
        value += currentTime * 65537;

        String tempText = codePrefix + value + " 请保存下来以便在下一部中使用";

        TextViewer viewer = new TextViewer(tempText, this);
        GameScreen.display.setCurrent(viewer);
    }

    /**
     * Clears any pending message each time the menu is shown again, for example after returning
     * from a TextViewer.
     */
    protected final void showNotify() {
        // Force a GC
        System.gc();
        // Return from any messages
        showingMessage = false;
    }

    public void pointerDragged(int x, int y) {
        if (showingMessage || (overlayImage != null)) return;
        dragging = true;
        pointerPressed(x, y);
        dragging = false;
    }

    public void pointerPressed(int x, int y) {
        // Ignores all taps during loading
        if (Hero.loading) return;

        if (showingMessage) {
            showingMessage = false;
            repaint();
            serviceRepaints();
            return;
        }

        if (overlayImage != null) {
            overlayImage = null;
            repaint();
            serviceRepaints();
            System.gc();
            return;
        }

        Vector layout = menuLayout();

        int menuY = ((Integer) (layout.elementAt(1))).intValue();
        int menuRowHeight = ((Integer) (layout.elementAt(2))).intValue();

        for (int i = 0; i < menuItems.length; ++i) {
            // Row i accepts y strictly between menuY + 32i + 2 and menuY + 32(i + 1) + 2. For
            // example, row 0 spans 27 to 57. The first tap on a row selects it and a second tap
            // activates it. Disabled rows ignore taps.
            if ((y > menuY + i * menuRowHeight + 2) && (y < menuY + (i + 1) * menuRowHeight + 2) && (i != disabledIndex)) {
                // Pointer entering new item, re-position
                if (selectedIndex != i) {
                    selectedIndex = i;
                    repaint();
                    return;
                } else if (!dragging) {
                    // Pointer tapping on currently selected item, activate it
                    activateItem(selectedIndex);
                    return;
                }
            }
        }
    }

    public void paint(Graphics g) {
        int oldColor = g.getColor();

        Font oldFont = g.getFont();
        // Large bold font for the menu
        Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        g.setFont(boldFont);

        // If user have provided an overlay image we'll draw it in full screen
        if (overlayImage != null) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.drawImage(overlayImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }

        // Necessary part of tile texture loading
        if (backgroundTile == null) {
            cursorImage = Hero.loadImage(2);
            backgroundTile = Hero.loadImage(3);
        }

        // Calculate some internal numbers
        int height = this.getHeight();
        int width = this.getWidth();

        // Paint the border
        for (int i = 1; i < width / 16; ++i) {
            g.setClip(i * 16, 0, 16, 16);
            g.drawImage(backgroundTile, i * 16 - 16, 0, Graphics.LEFT | Graphics.TOP);

            for (int j = 1; j < height / 16; ++j) {
                g.setClip(i * 16, j * 16, 16, 16);
                g.drawImage(backgroundTile, i * 16 - 16, j * 16 - 16, Graphics.LEFT | Graphics.TOP);
            }

            g.setClip(i * 16, height - 16, 16, 16);
            g.drawImage(backgroundTile, i * 16 - 16, height - 16 - 32, Graphics.LEFT | Graphics.TOP);
        }
        for (int j = 1; j < height / 16; ++j) {
            g.setClip(0, j * 16, 16, 16);
            g.drawImage(backgroundTile, 0, j * 16 - 16, Graphics.LEFT | Graphics.TOP);

            g.setClip(width - 16, j * 16, 16, 16);
            g.drawImage(backgroundTile, width - 16 - 32, j * 16 - 16, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, 16, 16);
        g.drawImage(backgroundTile, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.setClip(width - 16, 0, 16, 16);
        g.drawImage(backgroundTile, width - 16 - 32, 0, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, height - 16, 16, 16);
        g.drawImage(backgroundTile, 0, height - 16 - 32, Graphics.LEFT | Graphics.TOP);
        g.setClip(width - 16, height - 16, 16, 16);
        g.drawImage(backgroundTile, width - 16 - 32, height - 16 - 32, Graphics.LEFT | Graphics.TOP);
        // Resets the clip to the whole screen so the menu and the message are not cut to the last
        // tile.
        g.setClip(0, 0, width, height);

        if (!showingMessage) {
            Vector layout = menuLayout();

            int menuX = ((Integer) (layout.elementAt(0))).intValue();
            int menuY = ((Integer) (layout.elementAt(1))).intValue();
            int menuRowHeight = ((Integer) (layout.elementAt(2))).intValue();

            // Start painting menu items...
            for (int i = 0; i < menuItems.length; ++i) {
                if (i == disabledIndex) {
                    g.setColor(0xa0a0a0);
                } else {
                    g.setColor(0xcfa431);
                }
                // Each box is 28 pixels tall in a 32-pixel row, which leaves a 4-pixel gap between
                // rows.
                g.fillRect(menuX - 8, menuY + i * menuRowHeight, 140, 28);
                g.setColor(0xcfa431);
                g.drawRect(menuX - 8, menuY + i * menuRowHeight, 140, 28);
                g.setColor(0x000000);
                g.setFont(boldFont);
                g.drawString(menuItems[i], menuX + 18, menuY + i * menuRowHeight + 2, Graphics.TOP | Graphics.LEFT);
            }

            // Draw the cursor indicating selection
            g.drawImage(cursorImage, menuX, menuY + selectedIndex * menuRowHeight + 8, (Graphics.TOP | Graphics.LEFT));
        } else {
            g.setColor(0xffffff);
            g.setFont(boldFont);
            g.drawString(messageLine1, (this.getWidth() - boldFont.stringWidth(messageLine1)) / 2, 35, (Graphics.TOP | Graphics.LEFT));
            g.drawString(messageLine2, (this.getWidth() - boldFont.stringWidth(messageLine2)) / 2, 55, (Graphics.TOP | Graphics.LEFT));

            String line1 = "请按任意键返回";
            g.drawString(line1, (this.getWidth() - boldFont.stringWidth(line1)) / 2, 75, (Graphics.TOP | Graphics.LEFT));
        }

        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    /**
     * Without a running game, index 2 is disabled and the first label reads as a new start. With a
     * game running, every item is enabled.
     */
    public void updateMenuLabels() {
        if (previousScreen != null) {
            menuItems[0] = "继续游戏";
            disabledIndex = -1;
        } else {
            menuItems[0] = "开始游戏";
            disabledIndex = 2;
        }
    }

    // Menu position, row height and column width
    public Vector menuLayout() {
        int menuX = 64;
        int menuY = 24;
        int menuRowHeight = 32;
        int menuColumnWidth = 28;

        Vector result = new Vector();
        result.addElement(new Integer(menuX));
        result.addElement(new Integer(menuY));
        result.addElement(new Integer(menuRowHeight));
        result.addElement(new Integer(menuColumnWidth));

        return result;
    }
}
