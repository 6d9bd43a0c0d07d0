/*
 * Checks single rules one at a time: resource loading masks, key and touch mapping, menu wrapping,
 * text wrapping, item effects, experience, battle commands and loading with no save. Most tests
 * call static or GameScreen methods directly and compare return values and fields, and only play
 * through keys where a rule shows up in play. The class launches its own emulator and dismisses
 * the title once, and each test then starts from freshMenu or newGame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules, branches and error paths the jobs rest on. */
public class RulesTest extends Phone {
    /**
     * Runs once for the class; every test shares this emulator and world.
     */
    @BeforeClass
    public static void launch() throws Exception {
        start();
        key(FIVE); // dismisses the title
    }

    /**
     * The mask's bits count from the start index. For (14, 5), bits 0 and 2 load entries 14 and 16
     * but not 15. For (0, 1 << 8), only entry 8 is read again. Entry 2 is left untouched both
     * times.
     */
    @Test
    public void loadResourcesReadsTheEntriesWhoseBitsAreSetCountingFromTheStart() throws Exception {
        byte[] cursor = Hero.resourceData[2];
        Hero.resourceData[14] = Hero.resourceData[15] = Hero.resourceData[16] = null;
        Hero.instance.loadResources(14, 5);
        assertNotNull(Hero.resourceData[14]);
        assertNull(Hero.resourceData[15]);
        // Entry 16 decodes to an image 16 pixels wide, and entry 8 to one 240 wide.
        assertEquals(16, Hero.loadImage(16).getWidth());
        assertSame(cursor, Hero.resourceData[2]);
        byte[] bar = Hero.resourceData[8];
        Hero.instance.loadResources(0, 1 << 8);
        assertNotSame(bar, Hero.resourceData[8]);
        assertEquals(240, Hero.loadImage(8).getWidth());
        assertSame(cursor, Hero.resourceData[2]);
    }

    /**
     * The two maps differ: LEFT_SOFT gives action 3 but code 4, and FIRE and FIVE share action 1
     * but have codes 2 and 0.
     */
    @Test
    public void keysMapToMenuActionsAndGameCodes() {
        assertEquals(3, Hero.mapKeyToAction(LEFT_SOFT));
        assertEquals(1, Hero.mapKeyToAction(FIRE));
        assertEquals(1, Hero.mapKeyToAction(FIVE));
        assertEquals(0, Hero.mapKeyToAction(UP));
        assertEquals(4, Hero.mapKeyToCode(LEFT_SOFT));
        assertEquals(2, Hero.mapKeyToCode(FIRE));
        assertEquals(0, Hero.mapKeyToCode(FIVE));
    }

    @Test
    public void softButtonsAndThePadHitOnlyInsideTheirEdges() {
        // The left soft button covers x 1 to 38 from y 221, so x 0, x 39 and y 220 miss. The right
        // soft button starts at x 201.
        assertEquals(3, Hero.hitTestButton(world, 1, 221));
        assertEquals(0, Hero.hitTestButton(world, 0, 221));
        assertEquals(0, Hero.hitTestButton(world, 39, 230));
        assertEquals(0, Hero.hitTestButton(world, 20, 220));
        assertEquals(1, Hero.hitTestButton(world, 201, 221));
        assertEquals(0, Hero.hitTestButton(world, 200, 230));
        // the pad sits at x 100-140, y 209-239, split into thirds
        assertEquals(-1, Hero.hitTestDpad(world, 114, 210, 0, 0));
        assertEquals(-2, Hero.hitTestDpad(world, 125, 238, 0, 0));
        assertEquals(-3, Hero.hitTestDpad(world, 101, 224, 240, 224));
        assertEquals(-4, Hero.hitTestDpad(world, 139, 228, 0, 228));
        assertEquals(-4, Hero.hitTestDpad(world, 113, 214, 0, 214)); // an edge falls through to the direction
        // elsewhere the dominant axis from the hero wins, ties going up or down
        assertEquals(-1, Hero.hitTestDpad(world, 55, 45, 50, 50));
        assertEquals(-2, Hero.hitTestDpad(world, 45, 55, 50, 50));
        assertEquals(-3, Hero.hitTestDpad(world, 44, 55, 50, 50));
    }

    @Test
    public void mainMenuSkipsTheGreyedRowAfterTheWrapToo() throws Exception {
        MainMenu menu = freshMenu();
        // With row 5 greyed, UP from 0 wraps onto 5 and must skip on to 4.
        menu.disabledIndex = 5;
        key(UP);
        assertEquals(4, menu.selectedIndex);
        // With row 0 greyed, DOWN from 4 goes to 5, then wraps onto 0 and must skip on to 1.
        menu.disabledIndex = 0;
        keys(DOWN, 2);
        assertEquals(1, menu.selectedIndex);
    }

    @Test
    public void textWrapsAtNewlinesAndTheWidthAndStopsScrollingAtItsEnd() throws Exception {
        Font font = TextViewer.font;
        Vector lines = new Vector();
        // The width holds two wide characters, so the five characters split 2, 2 and 1, and the
        // newline forces 六 onto a line of its own even though 五 leaves room.
        TextViewer.wrapText("一二三四五\n六", font.charWidth('一') * 2, font, lines);
        assertEquals("[一二, 三四, 五, 六]", lines.toString());
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 30; i++)
            text.append(i).append('\n');
        final TextViewer viewer = new TextViewer(text.toString(), freshMenu());
        sync(() -> GameScreen.display.setCurrent(viewer));
        // Forty DOWNs are more than the 30 lines, so the viewer must stop at its end and not run
        // past it.
        keys(DOWN, 40);
        assertTrue(viewer.atEnd);
        int end = viewer.scrollOffset;
        assertTrue(end > 0 && end < 30);
        key(DOWN);
        assertEquals(end, viewer.scrollOffset);
    }

    @Test
    public void itemsDoNothingWhenNoneIsHeldRefuseQuestItemsEquipAndHealUpToTheMaximum() throws Exception {
        newGame();
        // Item 2 is not held, so the call returns 0.
        assertEquals(0, world.applyItemEffect((short) 2, 0));
        world.inventory[16] = 1;
        // Item 16 is refused with -2 and is kept.
        assertEquals(-2, world.applyItemEffect((short) 16, 0));
        assertEquals(1, world.inventory[16]);
        world.inventory[9] = 1;
        // Equipping returns -1. Item 9 takes equipment slot 0 with defense 30, and item 6 comes
        // back.
        assertEquals(-1, world.applyItemEffect((short) 9, 0));
        assertEquals(9, world.equipment[0][0]);
        assertEquals(30, world.defenseBonus[0]);
        assertEquals(1, world.inventory[6]);
        assertEquals(0, world.inventory[9]);
        world.inventory[14] = 1;
        // Item 14 takes equipment slot 1 with attack 80, and item 15 comes back.
        assertEquals(-1, world.applyItemEffect((short) 14, 0));
        assertEquals(14, world.equipment[0][1]);
        assertEquals(80, world.attackBonus[0]);
        assertEquals(1, world.inventory[15]);
        world.hpPerHero[0] = 50;
        // An hp heal returns the amount actually healed ORed with 0x8000: from 50 only 5 fit under
        // the maximum of 55.
        assertEquals((short) (5 | 0x8000), world.applyItemEffect((short) 0, 0));
        assertEquals(55, world.hpPerHero[0]);
        world.hpPerHero[0] = 10;
        world.inventory[4] = 1;
        assertEquals((short) (16 | 0x8000), world.applyItemEffect((short) 4, 0)); // three tenths of 55
        world.mpPerHero[0] = 0;
        world.inventory[1] = 1;
        // An mp refill returns the plain amount, here 35 from 0.
        assertEquals(35, world.applyItemEffect((short) 1, 0));
        assertEquals(35, world.mpPerHero[0]);
    }

    @Test
    public void experienceRaisesTheLevelAtTheThresholdAndTeachesTheNewLevelsSkill() throws Exception {
        newGame();
        world.levels[0] = 2;
        world.learnedSkillCount[0] = 0;
        // At level 2, 199 experience is one short of the level-up, so the level stays and the
        // message only reports the gain.
        assertEquals("获得199点经验", world.gainExperience(199, 0));
        assertEquals(2, world.levels[0]);
        // One more point, 200 in all, raises the level to 3 and teaches skill 0, 追风箭, as the first
        // learned skill.
        String message = world.gainExperience(1, 0);
        assertEquals(3, world.levels[0]);
        assertTrue(message, message.endsWith("升为3级，学会追风箭"));
        assertEquals(1, world.learnedSkillCount[0]);
        assertEquals(0, world.skills[0][0]);
    }

    @Test
    public void battleCommandsUseASkillAnItemAQuickPotionAndFlee() throws Exception {
        newGame();
        // Level 3 with 225 hp and mp, skill 0 and one item 1 is enough to use each command against
        // the stronger enemy.
        world.levels[0] = 3;
        world.hpPerHero[0] = world.hpMaxPerHero[0] = 225;
        world.mpPerHero[0] = world.mpMaxPerHero[0] = 225;
        world.learnedSkillCount[0] = 1;
        world.skills[0][0] = 0;
        world.inventory[1] = 1;
        enter(FIELD);
        walkX(112);
        key(RIGHT);
        // The first, weaker enemy at x 128 is beaten first to clear the way to the one at x 224.
        fight();
        read();
        walkX(208);
        key(RIGHT); // the stronger enemy
        until("the battle", () -> commanding());
        assertEquals(160, world.enemyHpLeft);
        command(1);
        choose(0); // 追风箭
        // The skill costs 184 mp and takes at least 112 of the enemy's 160 hp.
        assertEquals(225 - 184, world.mpPerHero[0]);
        until("the enemy's blow", () -> world.hpPerHero[0] < 225 && commanding());
        assertTrue(world.enemyHpLeft <= 160 - 112);
        int potions = world.inventory[0];
        command(2);
        choose(0); // a potion
        assertEquals(potions - 1, world.inventory[0]);
        // The potion heals only up to the 225 maximum.
        assertEquals(225, world.hpPerHero[0]);
        until("the command", () -> commanding());
        // Key 3 uses item 1 at once and refills mp to 225.
        key('3');
        assertEquals(0, world.inventory[1]);
        assertEquals(225, world.mpPerHero[0]);
        until("the command", () -> commanding());
        // Fleeing ends the battle with a dialog (kind 2) showing the flee message.
        command(3);
        assertEquals("暂不与你纠缠！", GameScreen.strings[7]);
        assertEquals(2, showing());
    }

    @Test
    public void battleIsLostWhenTheHeroFalls() throws Exception {
        newGame();
        // With 1 hp, the enemy's first blow drops the hero to 0 and the loss message follows.
        world.hpPerHero[0] = 1;
        enter(FIELD);
        walkX(112);
        key(RIGHT);
        until("the battle", () -> commanding());
        command(0);
        until("the end", () -> showing() == 2);
        assertEquals("人间的魔物竟然这么强。", GameScreen.strings[7]);
        assertEquals(0, world.hpPerHero[0]);
    }

    @Test
    public void loadWithNoSaveSaysThereIsNone() throws Exception {
        // Deleting the store throws if it does not exist, and that case is ignored, because all
        // the test needs is that no save is left.
        try {
            RecordStore.deleteRecordStore("Hero");
        } catch (Exception none) {
        }
        MainMenu menu = freshMenu();
        key(DOWN);
        key(FIVE);
        // With no save, load stays on the menu and shows a message instead of opening the world.
        assertSame(menu, current());
        assertEquals("没有可用的记录！", menu.messageLine1);
    }
}
