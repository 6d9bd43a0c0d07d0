/*
 * Plays the game end to end through the Phone helpers: keys and taps go to the emulator, then the
 * tests read GameScreen fields, the active object and painted pixels to see what happened. All
 * tests share one launched MIDlet and the static world, so each one first rebuilds its starting
 * point with freshMenu or newGame. Many tests also write world fields directly, such as gold,
 * inventory or hp, to set up the case they check. Waits on animations and scripted events go
 * through until, which paints up to 200 frames before it fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** One test for each job the game sets out to do, played through keys and taps. */
public class JobsTest extends Phone {
    /**
     * Runs once for the whole class, so every test shares the emulator and the GameScreen instance
     * that start() stores in world.
     */
    @BeforeClass
    public static void launch() throws Exception {
        start();
        key(FIVE); // dismisses the title
    }

    /**
     * The main menu has six rows 32 pixels apart from y 24. Row 2 is greyed on a fresh menu.
     */
    @Test
    public void mainMenuMovesSkipsTheGreyedRowWrapsAndTakesTaps() throws Exception {
        MainMenu menu = freshMenu();
        // Starting from row 0, DOWN goes to 1, jumps over the greyed row 2 to 3, then goes to 4
        // and 5, and from 5 wraps to 0.
        int[] downs = {1, 3, 4, 5, 0};
        for (int expected : downs) {
            key(DOWN);
            assertEquals(expected, menu.selectedIndex);
        }
        // UP from row 0 wraps to the last row.
        key(UP);
        assertEquals(5, menu.selectedIndex);
        // Three UPs from 5 go to 4, then 3, then skip the greyed row 2 and land on 1.
        keys(UP, 3);
        assertEquals(1, menu.selectedIndex);
        // 24 + 2 * 32 + 10 is 10 pixels into row 2.
        tap(100, 24 + 2 * 32 + 10); // the greyed row ignores taps
        assertEquals(1, menu.selectedIndex);
        // The flag is cleared again right after the tap, so later tests see a game that is not
        // loading.
        Hero.loading = true;
        tap(100, 24 + 4 * 32 + 10); // taps wait, as keys do, while the game loads
        Hero.loading = false;
        assertEquals(1, menu.selectedIndex);
        display().pointerPressed(100, 24 + 4 * 32 + 10); // a press that slides a little only selects
        display().pointerDragged(102, 24 + 4 * 32 + 12);
        display().pointerReleased(102, 24 + 4 * 32 + 12);
        // The painted frame makes sure the release has been handled before the selection is read.
        frame();
        assertEquals(4, menu.selectedIndex);
        assertSame(menu, current());
        // A tap on a row that is not selected only moves the selection; a second tap on the
        // selected row opens it, and row 3 opens the help viewer.
        tap(100, 24 + 3 * 32 + 10);
        assertEquals(3, menu.selectedIndex);
        assertSame(menu, current());
        tap(100, 24 + 3 * 32 + 10);
        assertEquals(Hero.helpText.replace("\n", ""), text((TextViewer) current()));
    }

    /**
     * Joins the viewer's wrapped lines and drops the newlines, so the result equals the source
     * text with its newlines removed, however the width broke it. This only holds if wrapping adds
     * nothing but line breaks.
     */
    static String text(TextViewer viewer) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < viewer.lines.size(); i++)
            all.append(viewer.lines.elementAt(i));
        return all.toString().replace("\n", "");
    }

    @Test
    public void newGameResetsTheHeroShowsTheIntroThenTheWorldAndItsOpeningDialog() throws Exception {
        // Changing gold and the potions first lets the asserts below show that a new game resets
        // them to 0 silver, 5 potions and 55 hp.
        world.gold = 500;
        world.inventory[0] = 0;
        freshMenu();
        // FIVE on row 0 starts the game and shows the intro viewer first.
        key(FIVE);
        assertEquals(Hero.introText, text((TextViewer) current()));
        assertEquals(0, world.gold);
        assertEquals(5, world.inventory[0]);
        assertEquals(55, world.hpPerHero[0]);
        key(LEFT_SOFT);
        assertSame(world, current());
        // The hero starts on map 0 at pixel (16, 128), which is tile (1, 8) with 16-pixel tiles.
        until("the opening dialog", () -> showingId() == 1);
        assertEquals(0, world.mapId);
        assertEquals(16, world.heroPixelX);
        assertEquals(128, world.heroPixelY);
        // The opening dialog has one page, so one FIVE leaves no unfinished object.
        key(FIVE);
        assertEquals(-1, showing());
    }

    @Test
    public void helpAndAboutShowTheirTextsScrollAndGoBack() throws Exception {
        MainMenu menu = freshMenu();
        // Two DOWNs from row 0 go to 1 and then, skipping the greyed row, to 3, the help row.
        keys(DOWN, 2);
        key(FIVE);
        TextViewer help = (TextViewer) current();
        assertEquals(Hero.helpText.replace("\n", ""), text(help));
        // Checks every pixel in the band below the bottom margin, across x 40 to 239, so a wrapped
        // line drawn too low would fail here.
        for (int y = 240 - help.marginBottom; y < 240; y++)
            for (int x = 40; x < 240; x++)
                assertEquals("no line past the bottom margin", 0x856e61, pixel(x, y));
        assertFalse(help.atEnd);
        // A tap in the lower half scrolls down one line and a tap in the upper half scrolls back
        // up, just like DOWN and UP.
        tap(120, 200); // lower half
        assertEquals(1, help.scrollOffset);
        tap(120, 20); // upper half
        assertEquals(0, help.scrollOffset);
        key(DOWN);
        assertEquals(1, help.scrollOffset);
        key(UP);
        assertEquals(0, help.scrollOffset);
        key(LEFT_SOFT);
        assertSame(menu, current());
        // One DOWN from help (row 3) reaches about (row 4).
        key(DOWN);
        key(FIVE);
        TextViewer about = (TextViewer) current();
        assertEquals(Hero.aboutText.replace("\n", ""), text(about));
        // The about text fits on one screen, so the viewer is at its end at once and DOWN does not
        // scroll.
        assertTrue(about.atEnd);
        key(DOWN);
        assertEquals(0, about.scrollOffset);
        tap(20, 230); // 返回
        assertSame(menu, current());
    }

    @Test
    public void walkMovesOverWalkableTilesTheCameraFollowsAndTheMinimapToggles() throws Exception {
        newGame();
        // One step moves 8 pixels, so two steps cross one tile; facing 2 is right.
        key(RIGHT);
        assertEquals(24, world.heroPixelX);
        assertEquals(2, world.heroFacing);
        // The first LEFT goes back to 16, and the second is blocked, so x stays 16.
        key(LEFT);
        key(LEFT); // into the water at the world's edge
        assertEquals(16, world.heroPixelX);
        key(UP);
        assertEquals(120, world.heroPixelY);
        walkY(40);
        walkX(32);
        // The hero is already at y 40 before this key, and y staying at 40 shows that this step
        // was refused.
        key(UP); // onto the ridge
        assertEquals(40, world.heroPixelY);
        key('9');
        assertTrue(world.minimapOn);
        // At 2 pixels per tile from x 207, the hero at (32, 40) is tile (2, 2), so its dot is at
        // (211, 4).
        assertEquals(0xff0000, pixel(207 + 2 * 2, 2 * 2)); // the hero on the minimap
        key('7');
        assertFalse(world.minimapOn);
        walkY(128);
        walkX(16);
        // The camera starts at 0 on arrival in the village.
        enter(VILLAGE);
        assertEquals(0, world.cameraX);
        // 20 steps of 8 pixels add 160 to the entry x of 32.
        keys(RIGHT, 20);
        assertEquals(32 + 160, world.heroPixelX);
        // The camera keeps the hero 240 - 48 - 20 = 172 pixels from the left edge: at x 192 that
        // puts cameraX at 20.
        assertEquals(world.heroPixelX - (240 - 48 - 20), world.cameraX);
    }

    @Test
    public void eachPlaceTileOfTheWorldLeadsToItsPlaceAndEachPlaceBackToTheWorld() throws Exception {
        newGame();
        // Switching between FIVE and FIRE on each place checks that both keys enter a place.
        int confirm = FIVE;
        for (int[] place : PLACES) {
            // Each loop starts from (16, 128) because the walk back below returns the hero there,
            // so walkY then walkX reaches the place tile from the same point each time.
            walkY(place[1] * 16);
            walkX(place[0] * 16);
            key(confirm);
            confirm = confirm == FIVE ? FIRE : FIVE;
            // Right after confirming, a loading object of kind 4 is active, the map is still 0 and
            // the screen is black.
            assertEquals("loading", 4, showing());
            assertEquals(0, world.mapId);
            assertEquals(0, pixel(0, 0)); // the loading screen's black
            until("arrival", () -> world.mapId == place[3] && world.getActiveObject() == null);
            assertEquals(place[2], world.stageId);
            // Three LEFTs walk off the place's left edge and back onto the world.
            keys(LEFT, 3);
            until("back", () -> world.mapId == 0 && world.getActiveObject() == null);
            assertEquals(16, world.heroPixelX);
            assertEquals(128, world.heroPixelY);
        }
    }

    @Test
    public void villageEventsRunTheirObjectsAndAnotherPlacePlaysItsEffects() throws Exception {
        newGame();
        // From (16, 112) the hero stands on tile (1, 7), the village in PLACES.
        walkY(112);
        key(FIVE);
        // The caption with id 10 appears first, and the test then waits until no object is left.
        until("the arrival caption", () -> showingId() == 10);
        until("arrival", () -> showing() == -1);
        // a person with a portrait and three pages to say
        walkX(96);
        walkY(88);
        // Facing the person at (96, 88) opens dialog 11, drawn with a portrait.
        key(UP);
        assertEquals(11, showingId());
        assertEquals(0xff7043, pixel(10, world.panelY + 10)); // the portrait, from the effect sheet
        display().pointerPressed(10, world.panelY + 10); // a press that slides a little turns one page
        frame();
        display().pointerDragged(12, world.panelY + 12);
        display().pointerReleased(12, world.panelY + 12);
        frame();
        // The count starts at 1 because the slide already turned the first page. Two more FIVEs
        // close the rest, which ends at 3 pages.
        int pages = 1;
        for (; showing() == 2; pages++)
            key(FIVE);
        assertEquals(3, pages);
        // the healer
        world.hpPerHero[0] = 10;
        world.mpPerHero[0] = 5;
        walkY(144);
        walkX(224);
        walkY(88);
        key(UP);
        assertEquals(14, showingId());
        read();
        assertEquals(55, world.hpPerHero[0]);
        assertEquals(35, world.mpPerHero[0]);
        // the guard's dialog, then group flags take the barrier away and a sprite change adds one
        walkY(144);
        walkX(352);
        walkY(120);
        key(UP);
        assertEquals(16, showingId());
        // The barrier is sprite code 127 with frame 7 at x 384. Reading the dialog removes it and
        // adds a frame 8 sprite at x 352.
        assertTrue(hasSprite(127, 7, 24 * 16));
        read();
        assertFalse(hasSprite(127, 7, 24 * 16));
        assertTrue(hasSprite(127, 8, 352));
        // the chest behind it gives its potions and silver once
        walkY(144);
        walkX(416);
        key(RIGHT);
        // The chest raises silver from 0 to 100 and potions from 5 to 7, and the message in
        // strings[8] starts with 得到.
        assertEquals(100, world.gold);
        assertEquals(7, world.inventory[0]);
        assertTrue(GameScreen.strings[8].startsWith("得到"));
        read();
        // A second RIGHT walks on to x 424 instead of opening the chest again, and silver stays
        // 100, so the chest gives only once.
        key(RIGHT);
        assertEquals(424, world.heroPixelX);
        assertEquals(100, world.gold);
        // effects 2 then 3 on arriving at another place
        walkX(16);
        key(LEFT);
        until("the world", () -> world.mapId == 0 && showing() == -1);
        // PLACES[EFFECTS] is tile (7, 8) on the world map.
        walkY(PLACES[EFFECTS][1] * 16);
        walkX(PLACES[EFFECTS][0] * 16);
        key(FIVE);
        // Effect 2 shows dialog 60 with 7 sprites, and effect 3 shows dialog 61. When the effects
        // end, all sprites are gone.
        until("effect 2", () -> showingId() == 60 && world.spriteCount == 7);
        until("effect 3", () -> showingId() == 61);
        until("the effects' end", () -> showing() == -1);
        assertEquals(0, world.spriteCount);
    }

    /**
     * Sprites are stored 6 bytes each, with code, frame and x at offsets 0 to 2. Only the first
     * spriteCount entries are scanned.
     */
    static boolean hasSprite(int code, int frame, int x) {
        for (int n = 0; n < world.spriteCount; n++)
            if (world.sprites[n * 6] == code && world.sprites[n * 6 + 1] == frame && world.sprites[n * 6 + 2] == x)
                return true;
        return false;
    }

    @Test
    public void statusScreenListsItemsThatHealEquipOrCannotBeUsed() throws Exception {
        newGame();
        // Items 7 and 11 are equipped below and item 17 is refused; hp 20 leaves room for the
        // potion to heal.
        world.inventory[7] = 1;
        world.inventory[11] = 1;
        world.inventory[17] = 1;
        world.hpPerHero[0] = 20;
        // LEFT_SOFT opens the status screen (kind 11), and FIVE there opens the item list (kind
        // 8).
        key(LEFT_SOFT);
        assertEquals(11, showing());
        key(FIVE);
        assertEquals(8, showing());
        // The potion brings hp from 20 up to the 55 maximum and uses one of the 5 potions.
        choose(0);
        assertEquals(55, world.hpPerHero[0]);
        assertEquals(4, world.inventory[0]);
        read();
        // Item 7 goes into equipment slot 0 with a defense bonus of 10, and one item 6 comes back
        // into the inventory.
        choose(7);
        assertEquals(7, world.equipment[0][0]);
        assertEquals(1, world.inventory[6]);
        assertEquals(10, world.defenseBonus[0]);
        read();
        // Item 11 goes into equipment slot 1 with an attack bonus of 15, and one item 15 comes
        // back into the inventory.
        choose(11);
        assertEquals(11, world.equipment[0][1]);
        assertEquals(1, world.inventory[15]);
        assertEquals(15, world.attackBonus[0]);
        read();
        choose(17);
        assertEquals("此物品无法使用！", GameScreen.strings[7]);
        assertEquals(1, world.inventory[17]);
        read();
        // Each LEFT_SOFT backs out one level: from the list to the status screen, then to the
        // world.
        key(LEFT_SOFT);
        assertEquals(11, showing());
        key(LEFT_SOFT);
        assertEquals(-1, showing());
    }

    @Test
    public void shopBuysWithSilverAndSellsForHalfExceptTheBowAndQuestItems() throws Exception {
        newGame();
        // Starting with 100 silver and one item 15 sets up one purchase and one refused sale.
        world.gold = 100;
        world.inventory[15] = 1;
        enter(VILLAGE);
        walkX(160);
        walkY(88);
        key(UP);
        assertEquals(8, showing());
        assertEquals(0, world.menuMode);
        // A potion costs 40, taking silver from 100 to 60.
        choose(0);
        assertEquals(60, world.gold);
        assertEquals(6, world.inventory[0]);
        read();
        // Item 6 costs more than the 60 left, so nothing changes.
        choose(6);
        assertEquals("你的银两不够！", GameScreen.strings[7]);
        assertEquals(60, world.gold);
        assertEquals(0, world.inventory[6]);
        read();
        // RIGHT switches the shop to selling (mode 1). A potion sells for 20, half its price,
        // taking silver from 60 to 80.
        key(RIGHT);
        assertEquals(1, world.menuMode);
        choose(0);
        assertEquals(80, world.gold);
        assertEquals(5, world.inventory[0]);
        read();
        choose(15);
        assertEquals("此物品不能出售！", GameScreen.strings[7]);
        assertEquals(1, world.inventory[15]);
        read();
        key(LEFT);
        assertEquals(0, world.menuMode);
        key(LEFT_SOFT);
        assertEquals(-1, showing());
    }

    @Test
    public void repeatableBattleIsFoughtTwiceTheEnemyStrikesBackAndWinningPays() throws Exception {
        newGame();
        enter(FIELD);
        walkX(112);
        key(RIGHT);
        // This enemy starts with 20 hp.
        until("the battle", () -> commanding());
        assertEquals(20, world.enemyHpLeft);
        command(0);
        // The wait ends only once the enemy has hit back and the battle asks for a command again.
        until("the enemy's blow", () -> world.hpPerHero[0] < 55 && commanding());
        assertTrue(world.enemyHpLeft < 20);
        // Key 1 drinks a potion at once, using one and refilling hp to 55.
        key('1');
        assertEquals(4, world.inventory[0]);
        assertEquals(55, world.hpPerHero[0]);
        fight();
        String result = GameScreen.strings[7];
        assertTrue(result, result.startsWith("战斗胜利"));
        // Winning pays 14 experience and drops one potion, and silver rises to at least 20.
        assertTrue(result, result.contains("1 个金疮药") && result.endsWith("获得14点经验"));
        assertEquals(14, world.expPerHero[0]);
        assertTrue(world.gold >= 20);
        read();
        assertFalse(hasSprite(127, 9, 128)); // the enemy's sprite is gone
    }

    @Test
    public void saveStoresTheGameAndLoadBringsItBack() throws Exception {
        newGame();
        enter(VILLAGE);
        walkX(352);
        walkY(120);
        key(UP);
        read(); // the guard takes the barrier away
        // Gold and item 3 are changed after the guard, so the loaded values can only come from the
        // save.
        world.gold = 77;
        world.inventory[3] = 2;
        // FIRE opens the in-game menu, which has no greyed row, so two DOWNs reach the save row.
        key(FIRE);
        MainMenu menu = (MainMenu) current();
        keys(DOWN, 2);
        key(FIVE);
        assertEquals("保存成功！", menu.messageLine1);
        // FIVE dismisses the save message.
        key(FIVE);
        assertFalse(menu.showingMessage);
        // The new game resets the hero, so everything checked after row 1 (load) must come from
        // the save.
        newGame();
        key(FIRE);
        key(DOWN);
        key(FIVE);
        assertSame(world, current());
        assertEquals(2, world.mapId);
        assertEquals(352, world.heroPixelX);
        assertEquals(120, world.heroPixelY);
        assertEquals(77, world.gold);
        assertEquals(2, world.inventory[3]);
        // Bit 8 of byte 5 of object 18 is still set, and the barrier sprite at x 384 stays gone.
        assertEquals(8, world.findObjectById((byte) 18)[5] & 8); // the barrier stays away
        assertFalse(hasSprite(127, 7, 24 * 16));
    }

    @Test
    public void inGameMenuContinuesTheGame() throws Exception {
        newGame();
        key(FIRE);
        MainMenu menu = (MainMenu) current();
        // The in-game menu remembers the world as previousScreen, shows 继续游戏 on its first row and
        // greys no row.
        assertSame(world, menu.previousScreen);
        assertEquals("继续游戏", menu.menuItems[0]);
        assertEquals(-1, menu.disabledIndex);
        key(FIVE);
        assertSame(world, current());
        key(FIRE);
        assertTrue(current() instanceof MainMenu);
        key(LEFT_SOFT);
        assertSame(world, current());
    }

    @Test
    public void tokenQuestAndFinalBattleEndWithTheSaveCodeAndAFreshMenu() throws Exception {
        newGame();
        world.levels[0] = 5; // one blow a battle
        enter(QUEST);
        // The chest at the end of this walk gives token item 17.
        walkX(80);
        key(RIGHT);
        assertEquals(1, world.inventory[17]);
        read();
        walkX(144);
        key(RIGHT);
        // The battle here is followed by dialogs -5, 79, 80 and 81. The token is used up, and max
        // hp and mp rise to 60 and 38.
        fight();
        assertEquals(java.util.Arrays.asList(-5, 79, 80, 81), dialogs());
        assertEquals(0, world.inventory[17]);
        assertEquals(60, world.hpMaxPerHero[0]);
        assertEquals(38, world.mpMaxPerHero[0]);
        walkX(16);
        key(LEFT);
        until("the world", () -> world.mapId == 0 && showing() == -1);
        enter(FINAL);
        walkX(112);
        key(RIGHT);
        // In the final place, dialogs 87 and 88 come first, then the hero's blow opens 89 through
        // 94, and the save-code viewer follows.
        until("dialog 87", () -> showingId() == 87);
        assertEquals(java.util.Arrays.asList(87, 88), dialogs());
        until("the hero's blow", () -> showingId() == 89);
        assertEquals(java.util.Arrays.asList(89, 90, 91, 92, 93, 94), dialogs());
        until("the save code", () -> current() instanceof TextViewer);
        assertTrue(text((TextViewer) current()).matches("通关密码：\\d+ .*"));
        // Leaving the save code opens a new main menu with no previousScreen, starting again with
        // 开始游戏.
        key(LEFT_SOFT);
        MainMenu menu = (MainMenu) current();
        assertNull(menu.previousScreen);
        assertEquals("开始游戏", menu.menuItems[0]);
    }

    @Test
    public void touchPlayTapsDialogsPadSoftButtonsListsAndTheBattleBar() throws Exception {
        freshMenu();
        key(FIVE);
        key(LEFT_SOFT);
        until("the opening dialog", () -> showingId() == 1);
        // A tap anywhere on the dialog panel closes the dialog, just as FIVE does.
        tap(100, 220); // the dialog panel
        assertEquals(-1, showing());
        // The pad's right arrow moves the hero one step of 8 pixels.
        tap(133, 224); // the pad's right arrow
        assertEquals(24, world.heroPixelX);
        tap(220, 230); // 菜单
        MainMenu menu = (MainMenu) current();
        assertSame(world, menu.previousScreen);
        // The first row is already selected, so a single tap confirms it and returns to the world.
        tap(100, 24 + 10); // 继续游戏, already selected
        assertSame(world, current());
        tap(20, 230); // 状态
        assertEquals(11, showing());
        // On the status screen the right soft button opens the item list.
        tap(220, 230); // 查看物品
        assertEquals(8, showing());
        world.hpPerHero[0] = 10;
        // The first list row starts near y 4; using the potion there heals hp from 10 to 55.
        tap(60, 4 + 10); // the first row
        assertEquals(55, world.hpPerHero[0]);
        // One tap closes the potion's message, and two back taps leave the list and then the
        // status screen.
        tap(100, 220);
        tap(20, 230);
        tap(20, 230);
        assertEquals(-1, showing());
        enter(FIELD);
        walkX(112);
        key(RIGHT);
        until("the battle", () -> commanding());
        // The 攻击 button sets byte 7 of the battle object to 6 and battleAction to 99.
        tap(35 + 10, 230); // 攻击
        assertEquals(6, battle()[7]);
        assertEquals(99, world.battleAction);
    }
}
