import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start and exit, in this order, in a JVM of their own. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest extends Phone {
    @BeforeClass
    public static void launch() throws Exception {
        start();
    }

    @Test
    public void launchShowsSplashThenTitleThenTheMainMenu() throws Exception {
        MainMenu menu = (MainMenu) current();
        // the splash and the title have been decoded, and the title is on screen
        assertNull(Hero.resourceData[0]);
        assertNull(Hero.resourceData[1]);
        assertNotNull(MainMenu.overlayImage);
        frame();
        // The title's colour at the screen's centre.
        assertEquals(0xb71c1c, pixel(120, 120));
        key(FIVE);
        assertNull(MainMenu.overlayImage);
        frame();
        assertEquals(0, menu.selectedIndex);
        assertEquals("开始游戏", menu.menuItems[0]);
        assertEquals(0xffd600, pixel(66, 34)); // the cursor on the first row
        // Row 2 is greyed until a game runs.
        assertEquals(0xa0a0a0, pixel(60, 24 + 2 * 32 + 20)); // 保存进度 greyed
    }

    /**
     * Runs last by name, as it ends the MIDlet the class shares.
     */
    @Test
    public void quitFromTheMainMenuEndsTheMidlet() throws Exception {
        MainMenu menu = (MainMenu) current();
        assertSame(Hero.instance, MIDletBridge.getCurrentMIDlet());
        key(UP);
        assertEquals(5, menu.selectedIndex);
        // Pressed directly, without key()'s release and frame, as the MIDlet is ending.
        display().keyPressed(FIVE);
        // Waits up to 5 seconds, 100 times 50 ms, for the MIDlet to go.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == Hero.instance; i++)
            Thread.sleep(50);
        assertNotSame(Hero.instance, MIDletBridge.getCurrentMIDlet());
    }
}
