/*
 * Runs the map, event and battle screen of a tile-map role-playing game on a MIDP GameCanvas. A
 * background thread asks for a repaint about every 100 ms, and paint both consumes the last key
 * and draws the frame. loadMap and loadStrings fill the map, trigger, item, enemy, object and text
 * tables from bundled resources. Game objects are byte records: the current map's objects sit in
 * inactiveObjects, and running events (dialogs, lists, battles, shops, map changes, cutscenes) are
 * pushed on the activeObjects stack. The topmost unfinished active object takes keys through
 * handleObjectKey and is drawn by drawObject, while runObjectAction and confirmSelectionItem move
 * it on or finish it. Ids of finished remembered objects collect in seenIds; saveGame and loadGame
 * store them with the party stats, and loadMap uses them to keep those objects finished.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/*
 * Game objects are byte records: [0] follow-up object id, [1] owner object id, [2] id, [3] map group,
 * [4] kind, [5] state flags (0x01 done, 0x02 has sprite, 0x08 finished, 0x10 started, 0x20 remembered,
 * 0x40 repeatable), the rest depends on the kind.
 */
public class GameScreen extends GameCanvas implements Runnable {
	/**
	 * Display that paint switches to the main menu on; it has to be set before the menu key is
	 * pressed.
	 */
	static Display display = null;

	/**
	 * Set at the end of the constructor, after the repaint thread has already started.
	 */
	static GameScreen instance = null;

	int barHeight = 180;

	/**
	 * mapId picks which triggers and objects loadMap keeps (matching group byte) and, with
	 * stageId, which start entry places the hero; both are also matched against the auto-start
	 * lists.
	 */
	short mapId, stageId;

	/**
	 * Last key code seen; paint reads it once per frame, and KEY_NUM0 serves as the "no key" value
	 * that paint and keyPressed reset it to.
	 */
	int lastKey = Canvas.KEY_NUM0;

	/**
	 * While false (a key is held), paint leaves lastKey in place so each repaint moves the hero
	 * again; keyReleased sets it true and paint then clears lastKey.
	 */
	boolean keyIdle = true;

	/**
	 * Text table filled by loadStrings and indexed by string ids from the resources. Slots 7 and 8
	 * are overwritten at run time with generated messages that one-text dialogs point at, and
	 * slots 0 to 3 are moved out and cleared after loading.
	 */
	static String strings[] = new String[200];

	/**
	 * Row labels for list objects (kind 8); each row stores the index of its label here, so the
	 * list builders must fill this before the list is drawn.
	 */
	static String itemLabels[] = new String[30];

	/**
	 * tileSheet only lives during loadTiles; tiles holds the 16 by 16 pieces indexed by the low 7
	 * bits of a map cell.
	 */
	static Image tileSheet, tiles[];

	/**
	 * Camera position is in map pixels; mapRows and mapCols give the size of mapData in cells.
	 */
	short cameraX, cameraY, mapRows, mapCols;

	static short tileWidth = 16, tileHeight = 16;

	/**
	 * One byte per cell, row-major with mapCols per row: the low 7 bits select a tile (127 draws
	 * nothing), the high bit mirrors it.
	 */
	byte mapData[];

	/**
	 * mapIndex picks the tile block in the map resource, the blank tile and the battle background;
	 * heroX and heroY are the start position; the four bounds are pixel values (tile count times
	 * 16).
	 */
	int mapIndex, heroX, heroY, mapLeft, mapRight, mapTop, mapBottom;

	/**
	 * Margin in pixels that scrollCamera keeps between the hero and the screen edges; loadMap also
	 * places the camera this far up and left of the start.
	 */
	short mapStep = 48;

	boolean needsRedraw;

	// each sprite takes spriteStride shorts: image code, frame, x, y, depth, map group
	short spriteCount = 0;

	/**
	 * Six shorts per sprite, so the 300-short array holds 50 sprites at most.
	 */
	int spriteStride = 6;

	/**
	 * Flat sprite table; an entry whose image code is -1 is a removed slot that drawSprites skips,
	 * and slots are not compacted, so spriteCount only drops when loadMap or a cutscene resets it.
	 */
	short sprites[] = new short[300];

	/**
	 * Dialog panel geometry: the panel starts at x 4, is 39 pixels tall and sits 2 pixels above
	 * the bottom edge.
	 */
	int panelWidth = getWidth() - 8;

	static short panelHeight = 13 * 3;

	int panelY = getHeight() - panelHeight - 2;

	/**
	 * A dialog page is lineCount lines of charsPerLine characters, so one page shows up to 28
	 * characters, lineHeight pixels apart.
	 */
	static short lineHeight = 17, textPadX = 2, textWidth = 20, textPadY = 4, lineCount = 2, charsPerLine = 14;

	static int menuDefaultColor = 0x000000;

	/**
	 * Screen size is read once at construction and used to fill and frame list screens.
	 */
	int screenWidth = getWidth(), screenHeight = getHeight();

	/**
	 * Layout for list screens: rows are menuRowHeight apart starting at menuStartY, and list
	 * builders set menuStartY to 4, or 17 for shops to leave room for the buy and sell header.
	 */
	static short menuLeft = 0, menuOffsetY = 0, menuRowHeight = 18, menuTextX = 20, menuStartY = 4, menuPadX = 4,
			menuGapY = 10;

	/**
	 * menuSelectColor and menuTextColor colour the selected and the other rows of a list.
	 */
	static int ignoredMagic = -788529153, menuSelectColor = 0x0000ff, menuTextColor = 0x000000;

	/**
	 * Each list holds [0] stage, [1] map and then object ids; spawnTriggerObjects pushes those
	 * objects when the stage and map match.
	 */
	byte[][] autoStartLists;

	short inactiveCount = 0;

	/**
	 * Up to 60 objects loaded for the current map (own group or a group with high nibble 0xF).
	 */
	byte[][] inactiveObjects = new byte[60][];

	short activeCount = 0;

	/**
	 * Stack of running objects; the topmost one whose finished flag 0x08 is clear is the one shown
	 * and given keys. Null or finished slots are reused by addActiveObject.
	 */
	byte[][] activeObjects = new byte[30][];

	short seenCount = 0;

	/**
	 * Ids of finished remembered objects, up to 200; saved with the game and applied by loadMap so
	 * those objects stay finished.
	 */
	byte[] seenIds = new byte[200];

	/**
	 * Trigger records: [0] map group, [1] flags (0x01 fired), [2] and [3] top-left tile, [4] and
	 * [5] bottom-right tile (inclusive), [6] id count, then the ids of objects to push.
	 */
	byte[][] mapTriggers = new byte[60][];

	short mapTriggerCount = 0;

	/**
	 * Snapshot of a battle record taken when the battle starts; its bytes 11 to 26 are copied back
	 * when the battle ends so the record can be fought again.
	 */
	byte[] savedObject;

	/**
	 * Enemy tables indexed by a battle's [11]: level selects the enemy image, enemyBaseHp feeds
	 * the hp, damage and experience formulas, and monsterNames holds string indices.
	 */
	short enemyLevelByIndex[], enemyBaseHp[], monsterNames[];

	short enemyLevels[] = new short[] { 47, 34, 45, 54, 31, 16 };

	/**
	 * Slot 0 holds the enemy image for the current battle; it is drawn in halves, so each half is
	 * one frame.
	 */
	Image battleImages[] = new Image[2];

	boolean animating = false;

	/**
	 * lastGain carries the last heal or restore amount in its low 15 bits; bit 0x8000 marks an hp
	 * heal so the number is drawn yellow instead of blue.
	 */
	short animFrame, lastGain;

	/**
	 * Selected and first shown row of the current list. selectedRow doubles as 255 for a cancelled
	 * list and as the battle outcome code.
	 */
	int selectedRow, firstVisibleRow;

	/**
	 * Experience earned in the current battle, added when the enemy hp reaches 0.
	 */
	short expReward;

	/**
	 * menuCursor is the battle command cursor (0 to commandCount-1); battleAction is the action
	 * being animated, 99 for a plain attack or a skill index.
	 */
	short mapDirty, menuCursor, battleAction;

	/**
	 * Character position in the current dialog text; readDialogLine advances it and drawObject
	 * resets it every frame before replaying pages.
	 */
	int textOffset;

	/**
	 * Caption that drawCaption shows when a list has no rows; each list builder sets it before
	 * pushing the list.
	 */
	String textMessage;

	/**
	 * currentHeroSlot is the hero shown on the status screen and the one items from it are used
	 * on; menuMode is 0 for a shop's buy list and 1 for its sell list.
	 */
	int currentHeroSlot = 0, menuMode;

	/**
	 * When set, the damage shown and dealt in battle state 8 is scaled by 170/100.
	 */
	boolean critFlag;

	/**
	 * enemyHpLeft is the enemy's remaining hp; randomOffset is a small value from the clock added
	 * to each damage figure.
	 */
	int enemyHpLeft, randomOffset;

	/**
	 * Trigger that matched last; a battle clears its fired flag when it starts and sets it again
	 * on a win, so this must be set before any battle starts.
	 */
	static byte lastTrigger[] = null;

	/**
	 * Lists show 7 rows at a time; the battle bar has 4 commands.
	 */
	static short maxVisibleRows = 7, commandCount = 4;

	/**
	 * Images behind sprite codes -5 (portrait strip, also the hero's walk frames) and -4
	 * (32-pixel-tall effect frames).
	 */
	static Image portrait, effectImage;

	/**
	 * Per item index: the string id of its name and its price, both read by loadMap.
	 */
	static short itemIds[];

	static int itemPrices[];

	/**
	 * walkableTiles lists the tile numbers isWalkable accepts; cells at or above tileRemapFrom are
	 * shifted so that tileRemapFrom maps to tileRemapTo.
	 */
	byte walkableTiles[], tileRemapFrom, tileRemapTo;

	/**
	 * tryMove slides around corners only when this is true.
	 */
	boolean canSlide = false;

	/**
	 * heroNames[0] is the name put into the level-up message.
	 */
	String heroNames[] = { "\u540e\u7fbf", "" };

	/**
	 * Number of heroes in battle; loops over heroes stop here, while the per-hero arrays hold two.
	 */
	short partySize = 1;

	/**
	 * Per-hero battle state: fallenFlags is -1 for a fallen hero, actedFlags bit 0x01 marks a hero
	 * that has acted this round; activeHero acts, targetHero receives heals, enemyTarget is the
	 * hero hit (255 for all).
	 */
	int fallenFlags[] = new int[2], savedFallenFlags[] = new int[2], actedFlags[] = new int[2], activeHero, targetHero,
			enemyTarget, hpMaxPerHero[] = new int[2], hpPerHero[] = new int[2], mpMaxPerHero[] = new int[2],
			mpPerHero[] = new int[2], levels[] = new int[2], mpBase[] = new int[2], expPerHero[] = new int[2],
			expBase[] = new int[2], gold;

	/**
	 * inventory counts per item index 0 to 49; equipment[hero][0] is the armour item and [1] the
	 * weapon item; the bonuses are percentages used by the status screen and damage formulas.
	 */
	short inventory[] = new short[50], equipment[][] = new short[2][2], learnedSkillCount[] = new short[2],
			attackBonus[] = new short[2], defenseBonus[] = new short[2];

	/**
	 * Skill indices (0 to 4) compared with battleAction; skillNameIds gives the string id of each
	 * skill's name.
	 */
	static short actionAttack = 0, actionMagic = 1, actionItem = 2, actionRun = 3, actionGuard = 4, skillNameIds[] = {
			93, 94, 95, 96, 97 };

	/**
	 * skills lists the skill indices each hero has learned, learnedSkillCount of them; skill s is
	 * learned on reaching level skillLevels[s].
	 */
	short skills[][] = new short[2][10], skillLevels[] = new short[] { 3, 5, 8, 10, 13 };

	boolean movingFlag = false;

	/**
	 * Hero position is in map pixels; the collide fields give the collision box inside the 20 by
	 * 35 sprite that walking and trigger probes use; slideStep bounds the sideways search in
	 * tryMove.
	 */
	short heroPixelX, heroPixelY, heroFacing, moveStep = 8, walkFrame, heroSpriteWidth, heroSpriteHeight, heroWidth,
			heroHeight, collideOffsetX, collideOffsetY, collideWidth, collideHeight, slideStep = 16, stepCounter;

	/**
	 * Set by showNotify and cleared by hideNotify; the thread only repaints while it is true.
	 */
	boolean running = false;

	Thread gameThread;

	Image blankImage = null;

	/**
	 * Toggled on by key 9 and off by key 7 in paint.
	 */
	boolean minimapOn = false;

	/**
	 * Kept true while a pointer is down so paint can highlight the pressed pad direction.
	 */
	boolean pointerHeld;

	// A drag only moves a selection: it activates no row, slot or dialog page
	boolean dragging;

	GameScreen() {
		super(false);
		// The thread starts before instance is set, which is harmless since it only repaints once
		// showNotify sets running.
		gameThread = new Thread(this);
		gameThread.start();
		instance = this;
	}

	public final void run() {
		while (true) {
			// Busy-waits with yields until 100 ms have passed, giving about ten repaints a second.
			long startTime = System.currentTimeMillis(), frameDelay = 100;
			while (System.currentTimeMillis() - startTime < frameDelay)
				Thread.yield();
			if (running)
				repaint();
		}
	}

	public static final void drawOutlinedText(Graphics graphics, String text, int x, int y) {
		// Four white copies offset one pixel each way make an outline for the black text drawn
		// last; anchor 20 is TOP|LEFT.
		graphics.setColor(0xffffff);
		graphics.drawString(text, x - 1, y, 20);
		graphics.drawString(text, x + 1, y, 20);
		graphics.drawString(text, x, y - 1, 20);
		graphics.drawString(text, x, y + 1, 20);
		graphics.setColor(0x000000);
		graphics.drawString(text, x, y, 20);
	}

	public final boolean handleKey(int keyCode) {
		// While an event is pending, keys go to it and false is returned, so paint skips the field
		// buttons and clears lastKey; otherwise moveHero's bit 2 decides the result.
		if (hasPendingMenu()) {
			if (handleMenuKey(keyCode))
				needsRedraw = true;
			return false;
		}
		// moveHero returns 1 without bit 2 only when a trigger fired, which makes paint clear
		// lastKey so the same trigger is not probed again next frame.
		if ((moveHero(keyCode) & 2) != 0)
			return true;
		else
			return false;
	}

	public final void keyPressed(int keyCode) {
		lastKey = keyCode;
		// On map 0 a key with action 1 builds a kind-4 map-change record from the hero's tile:
		// [11] is the stage, [12] the target map and [13] transition 2 with the loading text. For
		// example a hero at pixel (32, 144) stands on tile (2, 9) and goes to stage 0, map 14.
		int action = Hero.mapKeyToAction(keyCode);
		if (0 == mapId && 1 == action) {
			int tileX = heroPixelX / 16, tileY = heroPixelY / 16;
			byte obj[] = new byte[27];
			initObject(obj, (byte) -6, (byte) 0, (byte) 4);
			obj[12] = 0;
			obj[13] = 0x02;
			if (1 == tileX && 7 == tileY) {
				obj[11] = 0;
				obj[12] = 0x02;
			}
			if (2 == tileX && 9 == tileY) {
				obj[11] = 0;
				obj[12] = 14;
			}
			if (4 == tileX && 9 == tileY) {
				obj[11] = 2;
				obj[12] = 8;
			}
			if (5 == tileX && 8 == tileY) {
				obj[11] = 0;
				obj[12] = 13;
			}
			if (6 == tileX && 11 == tileY) {
				obj[11] = 0;
				obj[12] = 9;
			}
			if (7 == tileX && 8 == tileY) {
				obj[11] = 1;
				obj[12] = 15;
			}
			if (7 == tileX && 4 == tileY) {
				obj[11] = 0;
				obj[12] = 23;
			}
			if (8 == tileX && 0 == tileY) {
				obj[11] = 0;
				obj[12] = 27;
			}
			// [12] stays 0 when no listed tile matched, so nothing is pushed; after a match
			// lastKey is cleared so the key does not also move the hero.
			if (obj[12] > 0) {
				addActiveObject(obj);
				if (startObject(obj))
					removeActiveObject(obj);
				lastKey = Canvas.KEY_NUM0;
			}
		}
		// Marks a key as held so paint keeps repeating it until keyReleased.
		keyIdle = false;
	}

	public final void keyReleased(int keyCode) {
		// A release forces a redraw and lets paint clear the repeated key.
		needsRedraw = true;
		keyIdle = true;
	}

	/**
	 * A drag is handled like repeated presses, so holding a finger on the pad keeps moving the
	 * hero; elsewhere it only moves a selection.
	 */
	public void pointerDragged(int x, int y) {
		// dragging is true only around this nested call, so the touch handlers can move a
		// selection without confirming it.
		dragging = true;
		pointerPressed(x, y);
		dragging = false;
	}

	public void pointerPressed(int x, int y) {
		// Touches are tried in order: battle command bar, dialog panel, the two soft buttons
		// (buttons 1 and 3 act only on release), list rows, and finally the pad, which is
		// hit-tested around the hero's on-screen centre.
		pointerHeld = true;
		if (!handleBattleTouch(x, y))
			if (!handleDialogTouch(x, y))
				if (Hero.hitTestButton(this, x, y) != 1)
					if (Hero.hitTestButton(this, x, y) != 3)
						if (isDpadShown())
							if (!handleTouchList(x, y))
								keyPressed(Hero.hitTestDpad(this, x, y, heroPixelX + heroSpriteWidth / 2 - cameraX,
										heroPixelY + heroSpriteHeight / 2 - cameraY));
	}

	/**
	 * Soft-button presses fire on release as -5 (right) and -6 (left), except while a dialog (kind
	 * 2) is showing, where the panel tap handles it.
	 */
	public void pointerReleased(int x, int y) {
		// The release turns into keyReleased for the held key so repeated movement stops.
		pointerHeld = false;
		if (getActiveKind() != 2)
			if (Hero.hitTestButton(this, x, y) == 1)
				keyPressed(-5);
			else if (Hero.hitTestButton(this, x, y) == 3)
				keyPressed(-6);
		keyReleased(lastKey);
		repaint();
	}

	public final void hideNotify() {
		// Stops the thread's repaints while the canvas is hidden.
		running = false;
	}

	public final void showNotify() {
		// Clears any stale key, resumes repainting and paints once at once.
		System.gc();
		lastKey = Canvas.KEY_NUM0;
		running = true;
		needsRedraw = true;
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics graphics) {
		// Keys are processed here, once per repaint, rather than in keyPressed; handleKey
		// returning true means the field is free for movement and buttons.
		int key = lastKey, action = Hero.mapKeyToAction(key), code = Hero.mapKeyToCode(key);
		if (handleKey(key)) {
			if (Canvas.KEY_NUM9 == key)
				minimapOn = true;
			if (Canvas.KEY_NUM7 == key)
				minimapOn = false;
			// Code 4 pushes a status screen record (kind 11, id -5) and starts it; the key is then
			// cleared so it fires once.
			if (4 == code) {
				byte obj[] = new byte[27];
				initObject(obj, (byte) -5, (byte) 0, (byte) 0x0b);
				obj[11] = 5;
				obj[7] = 0;
				addActiveObject(obj);
				if (startObject(obj))
					removeActiveObject(obj);
				lastKey = Canvas.KEY_NUM0;
			}
			// Code 2 hands control to the main menu, which keeps this screen to return to; nothing
			// more is drawn this frame.
			if (2 == code) {
				MainMenu menu = new MainMenu();
				menu.previousScreen = this;
				menu.updateMenuLabels();
				display.setCurrent(menu);
				return;
			}
			// A released key is cleared here only after handleKey has used it for this frame.
			if (keyIdle)
				lastKey = Canvas.KEY_NUM0;
			renderScene(graphics);
			// The pad is drawn highlighted with the held key only while a pointer is down.
			if (isDpadShown()) {
				int dpadKey = 0;
				if (pointerHeld)
					dpadKey = lastKey;
				Hero.drawDpad(this, graphics, dpadKey);
			}
			if (!hasPendingMenu()) {
				Hero.drawLeftButton(graphics, "\u72b6\u6001");
				Hero.drawRightButton(graphics, "\u83dc\u5355");
			}
			return;
		}
		// Events consume the key themselves, so it is cleared before the scene and the event on
		// top are drawn.
		lastKey = Canvas.KEY_NUM0;
		renderScene(graphics);
	}

	public final void renderScene(Graphics graphics) {
		// Drawing order sets layering: sprites whose depth is at or above the hero's foot line
		// draw behind the hero, deeper ones in front, then the event on top of the stack and the
		// minimap over everything.
		drawMapTiles(graphics);
		drawSprites(graphics, heroPixelY + collideOffsetY + collideHeight, false);
		drawHero(graphics);
		drawSprites(graphics, heroPixelY + collideOffsetY + collideHeight, true);
		drawActiveObjects(graphics);
		drawMinimap(graphics);
	}

	protected final void drawTileLayer(Graphics graphics, int tileW, int tileH, int x, int y, int w, int h) {
		// x and y are camera offsets relative to the map's top-left, so the loops cover just the
		// visible cells. For example x 20 and width 176 give columns 20/16 = 1 through 195/16 =
		// 12.
		int startCol = x / tileW, endCol = (x + w - 1) / tileW, startRow = y / tileH, endRow = (y + h - 1) / tileH, ox = 0, oy = 0;
		// tile used outside the map, per map index
		byte blank[] = { 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a, 0x2a };
		for (int row = startRow; row <= endRow; row++)
			for (int col = startCol; col <= endCol; col++) {
				byte tile;
				// Cells outside mapData draw the blank tile for the current mapIndex, so mapIndex
				// has to be below the 11 entries of blank.
				if (col < mapCols && row < mapRows && col >= 0 && row >= 0)
					tile = mapData[row * mapCols + col];
				else
					tile = blank[mapIndex];
				// Tile number 127 is left undrawn.
				if (127 != (tile & 0x7f)) {
					// Screen position of the cell: its map-relative pixel position minus the
					// camera's map-relative offset.
					ox = tileW * col - (cameraX - mapLeft);
					oy = tileH * row - (cameraY - mapTop);
					Image image = tiles[tile & 0x7f];
					if (null != image) {
						// the high bit mirrors the tile
						if ((tile & 0x80) != 0)
							graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, ox, oy, 20);
						else
							graphics.drawImage(image, ox, oy, 20);
					}
				}
			}
	}

	public final Image imageForCode(int code, int idx) {
		// Maps a sprite image code to its image: 127 a map tile, -4 the effect strip, -5 the
		// portrait strip, -6 an entry of Hero.images, -12 entry 9; any other code gives null,
		// which the callers skip.
		if (code == 127)
			return tiles[idx & 0x7f];
		if (code == -4)
			return effectImage;
		if (code == -5)
			return portrait;
		if (code == -6)
			return Hero.images[idx];
		if (code == -12)
			return Hero.images[9];
		return null;
	}

	public final int imageOffsetY(int code, int n) {
		// Strip images hold frames stacked vertically, so the image is shifted up by frame times
		// frame height under a clip; frame 3 of code -5 with a 35-pixel sprite is drawn 105 pixels
		// higher.
		if (code == -5)
			return -(n * heroSpriteHeight);
		else if (code == -4 || code == -7)
			return -(n * 32);
		return 0;
	}

	public final void resetPlayState() {
		// Puts the game on map 0 of stage 0 and pushes that map's auto-start objects.
		mapId = 0;
		enterMap(0, 0);
		spawnTriggerObjects(0, 0);
	}

	protected final String readDialogLine(byte obj[], int count) {
		// Hands out up to count characters of the dialog's first text (id in [16]) from textOffset
		// and advances it, returning null once the text is used up. A 30-character text read 14 at
		// a time gives 0-14, 14-28, 28-30 and then null.
		int idx = obj[16] & 0xff;
		if (strings[idx].length() == textOffset)
			return null;
		if (count > strings[idx].length() - textOffset)
			count = strings[idx].length() - textOffset;
		textOffset += count;
		return strings[idx].substring(textOffset - count, textOffset);
	}

	protected final boolean isDialogEnd(byte obj[]) {
		// Valid right after drawObject has replayed the current page, since that leaves textOffset
		// at the end of that page.
		return strings[obj[16] & 0xff].length() == textOffset;
	}

	public final boolean handleMenuKey(int keyCode) {
		// Scans down from the top of the stack for the first unfinished object, the same one
		// drawActiveObjects shows.
		if (activeCount <= 0)
			return false;
		short index = activeCount;
		byte obj[];
		do {
			obj = activeObjects[index - 1];
			index--;
		} while ((null == obj || 0 != (obj[5] & 0x08)) && index > 0);
		// Objects with id 255 (byte -1) take no keys; after the key is handled, every object whose
		// done bit 0x01 got set is dropped from the stack.
		if (null != obj && 255 != (obj[2] & 0xff)) {
			boolean handled = handleObjectKey(obj, keyCode);
			for (int n = 0; n < activeCount; n++)
				if (null != activeObjects[n] && 0 != (activeObjects[n][5] & 0x01))
					activeObjects[n] = null;
			// For battles and lists the result is forced false, so handleKey does not set
			// needsRedraw on their account.
			if (3 == obj[4] || 8 == obj[4])
				handled = false;
			return handled;
		}
		return false;
	}

	public final void clearActiveObjects() {
		// Also forgets the seen ids, so calling this before a fresh game keeps old finished
		// objects from staying finished.
		seenCount = 0;
		activeCount = 0;
	}

	public final boolean hasPendingMenu() {
		// Pending means some active object lacks the finished flag 0x08; objects that are only
		// done (0x01) but not finished still count.
		if (activeCount <= 0)
			return false;
		for (int i = 0; i < activeCount; i++)
			if (null != activeObjects[i] && 0 == (activeObjects[i][5] & 0x08))
				return true;
		return false;
	}

	public final boolean fireTriggerAhead(short facing, short x, short y, short w, short h) {
		// Picks the middle of the box edge the hero faces (3 top, 0 bottom, 1 left, 2 right),
		// converts it to a tile and tries each trigger until one fires. A box at (40, 64) of 8 by
		// 8 facing 0 probes (44, 72), tile (2, 4).
		short px = 0, py = 0;
		if (3 == facing) {
			px = (short) (x + w / 2);
			py = y;
		} else if (0 == facing) {
			px = (short) (x + w / 2);
			py = (short) (y + h);
		} else if (1 == facing) {
			px = x;
			py = (short) (y + h / 2);
		} else if (2 == facing) {
			px = (short) (x + w);
			py = (short) (y + h / 2);
		}
		for (short n = 0; n < mapTriggerCount; n++)
			if (triggerRegion(mapTriggers[n], (short) (px / tileWidth), (short) (py / tileHeight), false))
				return true;
		return false;
	}

	public final byte[] findObjectById(byte id) {
		// Id -1 means "none". Active objects are searched first, then the loaded map objects; both
		// lists hold the same arrays, so either match is the live record.
		if (id == -1)
			return null;
		for (int i = 0; i < activeCount; i++)
			if (null != activeObjects[i] && activeObjects[i][2] == id)
				return activeObjects[i];
		for (int i = 0; i < inactiveCount; i++)
			if (null != inactiveObjects[i] && inactiveObjects[i][2] == id)
				return inactiveObjects[i];
		return null;
	}

	public final void drawActiveObjects(Graphics graphics) {
		// Shows the topmost unfinished object, starting it first if its started flag 0x10 is
		// clear, then drops every object whose done bit is set.
		if (activeCount <= 0)
			return;
		short index = activeCount;
		byte obj[];
		do {
			obj = activeObjects[index - 1];
			index--;
		} while ((obj == null || 0 != (obj[5] & 0x08)) && index > 0);
		if (null == obj || 0 != (obj[5] & 0x08))
			return;
		if (0 == (obj[5] & 0x10))
			startObject(obj);
		boolean drawn = drawObject(graphics, obj);
		byte kind = obj[4];
		for (int i = 0; i < activeCount; i++) {
			byte other[] = activeObjects[i];
			if (null != other && 0 != (other[5] & 0x01))
				activeObjects[i] = null;
		}
		// When the drawn object finished this frame and is not a battle, the next unfinished
		// object below is drawn in the same frame through recursion.
		if (drawn && 3 != kind)
			drawActiveObjects(graphics);
	}

	public final void refreshInactiveObjects() {
		// Called after a map load so unfinished objects that carry a sprite get one;
		// updateObjectSprite itself skips objects without flag 0x02.
		for (int i = 0; i < inactiveCount; i++) {
			byte obj[] = inactiveObjects[i];
			if ((obj[5] & 0x08) == 0)
				updateObjectSprite(obj, true);
		}
	}

	public final boolean handleObjectKey(byte obj[], int keyCode) {
		// While an animation runs every key is swallowed and reported as handled.
		int action = Hero.mapKeyToAction(keyCode);
		if (animating)
			return true;
		int gameAction = getGameAction(keyCode);
		if (2 == obj[4]) {
			// Each confirm moves to the next page; the dialog is done only when the text has all
			// been shown.
			if (Canvas.KEY_NUM5 == keyCode || 1 == action || 3 == action) {
				if (isDialogEnd(obj))
					obj[5] |= 0x01;
				runObjectAction(obj);
			}
		} else if (11 == obj[4]) {
			if (Canvas.KEY_NUM5 == keyCode || 1 == action) {
				// Opens an item list (kind 8, id -3) over the status screen with every stocked
				// item; each row stores the label index and the item index, [11] the row count,
				// and [1] the status screen as owner so confirmSelectionItem reports back to it.
				byte sub[] = new byte[54];
				textMessage = "\u6ca1\u6709\u53ef\u7528\u7269\u54c1";
				initObject(sub, (byte) -3, (byte) 0, (byte) 0x08);
				menuStartY = 4;
				byte count = 0;
				for (byte idx = 0; idx < 50; idx++)
					if (inventory[idx] > 0) {
						itemLabels[count] = strings[itemIds[idx]] + "\uff1a" + inventory[idx] + " \u4e2a";
						sub[11 + count * 2 + 1] = count;
						sub[11 + count * 2 + 2] = idx;
						count++;
					}
				sub[11] = count;
				sub[1] = obj[2];
				addActiveObject(sub);
				if (startObject(sub))
					removeActiveObject(sub);
			} else if (3 == action) {
				// Cancel closes the status screen.
				obj[7] = -1;
				obj[5] |= 0x01;
			} else {
				return false;
			}
			runObjectAction(obj);
		} else if (8 == obj[4]) {
			// The list's owner (a shop, status screen or battle) receives the choice when the list
			// finishes.
			byte target[] = findObjectById(obj[1]);
			if (Canvas.KEY_NUM5 == keyCode || 1 == action)
				obj[5] |= 0x01;
			else if (3 == action) {
				// A cancelled list reports row 255, which runObjectAction turns into choice 255.
				selectedRow = 255;
				obj[5] |= 0x01;
			} else if (Canvas.UP == gameAction) {
				// Up wraps from row 0 to the last row and scrolls the 7-row window so the
				// selection stays visible. With 10 rows, up from row 0 selects row 9 and shows
				// rows 3 to 9.
				selectedRow--;
				if (selectedRow < firstVisibleRow)
					if (selectedRow < 0) {
						selectedRow = (short) (obj[11] - 1);
						if (obj[11] >= maxVisibleRows)
							firstVisibleRow = (short) (selectedRow + 1 - maxVisibleRows);
						else
							firstVisibleRow = 0;
					} else {
						firstVisibleRow = selectedRow;
					}
			} else if (Canvas.DOWN == gameAction) {
				// Down wraps past the last row to the top; otherwise the window scrolls once the
				// row leaves it. From row 6 with the window at 0, row 7 moves the window to start
				// at 1.
				selectedRow++;
				if (selectedRow > obj[11] - 1) {
					selectedRow = 0;
					firstVisibleRow = 0;
				} else if (selectedRow >= firstVisibleRow + maxVisibleRows)
					if (obj[11] >= maxVisibleRows)
						firstVisibleRow = (short) (selectedRow + 1 - maxVisibleRows);
					else
						firstVisibleRow = 0;
			} else if (Canvas.LEFT == gameAction) {
				// Left and right switch a shop's list between buying and selling and rebuild its
				// rows.
				if (null != target && 15 == target[4] && 1 == menuMode) {
					menuMode = 0;
					fillBuyMenu(obj, target);
				}
			} else if (null != target && 15 == target[4] && Canvas.RIGHT == gameAction) {
				if (0 == menuMode) {
					menuMode = 1;
					fillSellMenu(obj, target);
				}
			} else
				return false;
			runObjectAction(obj);
			// Returning true here only for owner-less lists and shops keeps key handling the same
			// as for the other kinds that end with true.
			if (null == target || 15 == target[4])
				return true;
			return false;
		} else if (3 == obj[4]) {
			// Battle state (obj[7]) values read here: 1 command choice, 7 skill list, 12 item
			// list, 14 heal target choice. Cancel from the lists or target choice goes back to the
			// command choice.
			if (3 == action) {
				if (12 == obj[7] || 7 == obj[7] || 14 == obj[7])
					obj[7] = 1;
			} else if (Canvas.KEY_NUM1 == keyCode && 0 == (actedFlags[activeHero] & 0x01)) {
				for (short slot = 0; slot < 6; slot += 2)
					if (inventory[slot] > 0) {
						lastGain = applyItemEffect(slot, activeHero);
						startAnimation();
						obj[7] = 11;
						break;
					}
			} else if (Canvas.KEY_NUM3 == keyCode && 0 == (actedFlags[activeHero] & 0x01)) {
				for (short slot = 1; slot < 6; slot += 2)
					if (inventory[slot] > 0) {
						lastGain = applyItemEffect(slot, activeHero);
						startAnimation();
						obj[7] = 11;
						break;
					}
			} else if (Canvas.KEY_NUM5 == keyCode || (1 == action && 0 == (actedFlags[activeHero] & 0x01))) {
				if (1 == obj[7]) {
					if (1 == menuCursor) {
						critFlag = false;
						obj[7] = 7;
						// The skill list only gets skills whose cost fits the hero's current mp;
						// each row keeps the learned slot for its label and the skill index as its
						// value.
						byte sub[] = new byte[10 + 2 * learnedSkillCount[activeHero] + 10];
						initObject(sub, (byte) -5, (byte) 0, (byte) 0x08);
						menuStartY = 4;
						textMessage = "\u6ca1\u6709\u53ef\u7528\u795e\u6280";
						sub[11] = (byte) learnedSkillCount[activeHero];
						byte count = 0;
						for (short slot = 0; slot < learnedSkillCount[activeHero]; slot++)
							if (getSkillCost(skills[activeHero][slot]) <= mpPerHero[activeHero]) {
								itemLabels[slot] = strings[skillNameIds[skills[activeHero][slot]]];
								sub[11 + count * 2 + 1] = (byte) slot;
								sub[11 + count * 2 + 2] = (byte) skills[activeHero][slot];
								count++;
							}
						sub[11] = count;
						sub[1] = obj[2];
						addActiveObject(sub);
						if (startObject(sub))
							removeActiveObject(sub);
						return true;
					}
					if (0 == menuCursor) {
						// Command 0 is the plain attack (battleAction 99); the clock makes it
						// critical when the millisecond count is divisible by 6.
						mapDirty = 0;
						obj[7] = 6;
						if (0 == System.currentTimeMillis() % 6)
							critFlag = true;
						else
							critFlag = false;
						battleAction = 99;
						startAnimation();
					} else {
						// Command 3 flees: selectedRow 2 is the "fled" outcome read by
						// runObjectAction.
						if (3 == menuCursor) {
							obj[5] |= 0x01;
							selectedRow = 2;
							return runObjectAction(obj);
						}
						// Command 2 opens a list of stocked items among indices 0 to 5 only, the
						// consumables.
						if (2 == menuCursor) {
							obj[7] = 12;
							byte sub[] = new byte[54];
							initObject(sub, (byte) -5, (byte) 0, (byte) 0x08);
							menuStartY = 4;
							textMessage = "\u6ca1\u6709\u53ef\u7528\u7269\u54c1";
							byte count = 0;
							for (byte idx = 0; idx < 6; idx++)
								if (inventory[idx] > 0) {
									itemLabels[count] = strings[itemIds[idx]] + "  " + inventory[idx] + " \u4e2a";
									sub[11 + count * 2 + 1] = count;
									sub[11 + count * 2 + 2] = idx;
									count++;
								}
							sub[11] = count;
							sub[1] = obj[2];
							addActiveObject(sub);
							if (startObject(sub))
								removeActiveObject(sub);
							return true;
						}
						obj[5] |= 0x01;
					}
				} else if (14 == obj[7]) {
					// Confirming a heal target heals 160 hp (capped) when the pending action is
					// skill 1, marks the hero as acted and shows the gain.
					if (battleAction == actionMagic)
						healTarget(160);
					actedFlags[activeHero] |= 0x01;
					obj[7] = 11;
					startAnimation();
				}
				return true;
			} else if (1 == obj[7]) {
				// Left and right move the command cursor with wrap-around, only while the active
				// hero has not acted.
				if (Canvas.LEFT == gameAction && 0 == (actedFlags[activeHero] & 0x01)) {
					menuCursor--;
					if (menuCursor < 0)
						menuCursor = (short) (commandCount - 1);
				} else if (Canvas.RIGHT == gameAction && 0 == (actedFlags[activeHero] & 0x01)) {
					menuCursor++;
					if (menuCursor >= commandCount)
						menuCursor = 0;
				} else if (Canvas.UP == gameAction) {
					// Up and down step through living heroes; fallenFlags -1 marks a fallen hero and is
					// skipped.
					do {
						activeHero++;
						if (activeHero >= partySize)
							activeHero = 0;
					} while (-1 == fallenFlags[activeHero]);
				} else if (Canvas.DOWN == gameAction) {
					do {
						activeHero--;
						if (activeHero < 0)
							activeHero = partySize - 1;
					} while (-1 == fallenFlags[activeHero]);
				}
			} else if (14 == obj[7]) {
				if (Canvas.UP == gameAction) {
					do {
						targetHero++;
						if (targetHero >= partySize)
							targetHero = 0;
					} while (-1 == fallenFlags[targetHero]);
				} else if (Canvas.DOWN == gameAction) {
					do {
						targetHero--;
						if (targetHero < 0)
							targetHero = partySize - 1;
					} while (-1 == fallenFlags[targetHero]);
				}
			} else
				return false;
			// After navigation, runObjectAction only changes a battle in state 0, so this mainly
			// advances a freshly started battle.
			runObjectAction(obj);
			return false;
		} else
			return false;
		return true;
	}

	public final boolean triggerRegion(byte trig[], short x, short y, boolean flag) {
		// A trigger fires only while its fired bit 0x01 is clear and the tile lies in its
		// inclusive rectangle. Each linked object not finished is pushed; kinds 3, 4, 13, 14 and
		// 19 are left for drawActiveObjects to start (their done bit cleared), others start now
		// and are dropped if they end at once.
		boolean hit = false;
		if (trig[2] <= x && trig[3] <= y && trig[4] >= x && trig[5] >= y
				&& (trig[1] & 0x01) == 0) {
			// Recorded even when no linked object is pushed, so battles can later clear or set
			// this trigger's fired bit.
			lastTrigger = trig;
			for (short n = 0; n < trig[6]; n++) {
				byte linked[] = findObjectById(trig[6 + n + 1]);
				if (null != linked && 0 == (linked[5] & 0x08)) {
					hit = true;
					addActiveObject(linked);
					if (4 == linked[4] || 13 == linked[4] || 14 == linked[4] || 3 == linked[4] || 19 == linked[4]) {
						linked[5] &= ~0x01;
					} else {
						if (startObject(linked))
							removeActiveObject(linked);
					}
				}
			}
			return hit;
		}
		return false;
	}

	protected final void startAnimation() {
		animFrame = 0;
		animating = true;
	}

	protected final void stopAnimation() {
		animating = false;
	}

	protected final boolean startObject(byte obj[]) {
		// Marks the object started and not done; a true result means it already finished and the
		// caller should drop it from the stack.
		obj[5] |= 0x10;
		obj[5] &= ~0x01;
		if (2 == obj[4]) {
			// [12] counts shown pages; runObjectAction raises it to 1 so the first page appears.
			obj[12] = 0;
			textOffset = 0;
			return runObjectAction(obj);
		} else if (15 == obj[4]) {
			// A shop stays on the stack and pushes a buy list it owns; false keeps the shop
			// waiting for the list's result.
			menuMode = 0;
			byte sub[] = new byte[54];
			initObject(sub, (byte) -3, (byte) 0, (byte) 0x08);
			menuStartY = 17;
			fillBuyMenu(sub, obj);
			addActiveObject(sub);
			if (startObject(sub))
				removeActiveObject(sub);
			return false;
		} else {
			if (13 == obj[4])
				moveStep = 8;
			// Kinds 4, 13, 16 and 17 only start an animation here and return false, since
			// drawObject plays them frame by frame.
			if (4 != obj[4] && 13 != obj[4] && 17 != obj[4] && 16 != obj[4]) {
				if (14 == obj[4]) {
					// Kind 14 edits a sprite: mode [13] 1 adds one with code [11] and frame [12]
					// at the hero; other modes find the newest live sprite with frame [12] in the
					// object's group and set its code to -4 (mode 2) or -1, which removes it.
					if (obj[13] != 1) {
						int delta;
						if (obj[13] == 2)
							delta = -4;
						else
							delta = -1;
						for (int n = spriteCount - 1; n >= 0; n--)
							if (-1 != sprites[n * spriteStride + 0] && sprites[n * spriteStride + 1] == obj[12]
									&& sprites[n * spriteStride + 5] == obj[3]) {
								sprites[n * spriteStride + 0] = (short) delta;
								break;
							}
					} else {
						sprites[spriteCount * spriteStride + 0] = obj[11];
						sprites[spriteCount * spriteStride + 1] = obj[12];
						sprites[spriteCount * spriteStride + 2] = heroPixelX;
						sprites[spriteCount * spriteStride + 3] = heroPixelY;
						// Frame 54 gets a depth 32 pixels below the hero's top so it sorts in
						// front; other added sprites get depth 0 and draw behind the hero.
						if (obj[12] == 54)
							sprites[spriteCount * spriteStride + 4] = (short) (heroPixelY + 32);
						else
							sprites[spriteCount * spriteStride + 4] = 0;
						sprites[spriteCount * spriteStride + 5] = obj[3];
						spriteCount++;
					}
					obj[5] |= 0x01;
					if ((obj[5] & 0x20) != 0)
						markObjectSeen(obj);
					return true;
				} else if (3 == obj[4]) {
					// The battle with id 50 pushes objects 88 and 87 owned by it and swaps hero
					// 0's weapon for item 15, returning the old weapon to the inventory.
					if (obj[2] == 50) {
						byte sub[] = findObjectById((byte) 88);
						sub[1] = 50;
						addActiveObject(sub);
						byte sub2[] = findObjectById((byte) 87);
						sub2[1] = 50;
						addActiveObject(sub2);
						inventory[equipment[0][1]]++;
						inventory[15]--;
						equipment[0][1] = 15;
					}
					// Resets the step counter and outcome row, snapshots the record and the fallen
					// flags so both can be restored afterwards, and re-arms the trigger that
					// started the battle.
					stepCounter = 0;
					selectedRow = 0;
					savedObject = new byte[27];
					System.arraycopy(obj, 0, savedObject, 0, 27);
					System.arraycopy(fallenFlags, 0, savedFallenFlags, 0, 2);
					lastTrigger[1] &= ~0x01;
					obj[7] = 0;
					// The enemy hp pool is the value calcEnemyHp gives, twice as large when the
					// remembered flag 0x20 is set.
					enemyHpLeft = calcEnemyHp(obj[11]);
					if ((obj[5] & 0x20) != 0)
						enemyHpLeft *= 2;
					// A non-zero gold byte gets 0 to 2 added from the clock; the snapshot keeps
					// the unmodified value.
					if (obj[12] != 0)
						obj[12] += System.currentTimeMillis() % 3;
					expReward = 0;
					short enemyLevel = enemyLevelByIndex[obj[11]];
					// The enemy image is image 9 plus the enemy's level entry; the hero battle
					// images and the command bar are loaded into fixed Hero.images slots that
					// runObjectAction clears when the battle ends.
					Image image = Hero.loadImage(9 + enemyLevel);
					battleImages[0] = image;
					System.gc();
					image = Hero.loadImage(7);
					Hero.images[0] = image;
					Hero.images[1] = image;
					System.gc();
					Hero.images[8] = Hero.loadImage(8);
					Hero.images[7] = Hero.loadImage(16);
					return runObjectAction(obj);
				} else if (8 == obj[4] || 11 == obj[4]) {
					// Lists and the status screen open with the first row selected and the done
					// bit cleared.
					selectedRow = 0;
					firstVisibleRow = 0;
					obj[5] &= ~0x01;
					return runObjectAction(obj);
				} else if (12 == obj[4]) {
					// Fully restores hp and mp of every hero in the party.
					for (int i = 0; i < partySize; i++) {
						hpPerHero[i] = hpMaxPerHero[i];
						mpPerHero[i] = mpMaxPerHero[i];
					}
					if ((obj[5] & 0x20) != 0)
						markObjectSeen(obj);
					return true;
				} else if (5 == obj[4]) {
					// Kind 5 grants its (item, count) pairs from [12] onward, [11] pairs, and
					// builds the message in strings[8]. For [11] 2 with pairs (99, 3) and (0, 2),
					// gold rises by 300 and inventory[0] by 2.
					obj[5] |= 0x01;
					strings[8] = "\u5f97\u5230";
					for (int i = 0; i < obj[11]; i++) {
						if (i > 0)
							strings[8] += "\u548c";
						// item id 99 stands for silver
						if (obj[11 + i * 2 + 1] == 99) {
							gold += obj[11 + i * 2 + 2] * 100;
							strings[8] += obj[11 + i * 2 + 2] * 100 + "\u4e24\u94f6\u5b50";
						} else {
							inventory[obj[11 + i * 2 + 1]] += obj[11 + i * 2 + 2];
							// Item names may hold a "/n" separator; only the text after it is used
							// as the name here.
							int indexOf = strings[itemIds[obj[11 + i * 2 + 1]]].indexOf("/n");
							String s;
							if (-1 == indexOf)
								s = strings[itemIds[obj[11 + i * 2 + 1]]];
							else
								s = strings[itemIds[obj[11 + i * 2 + 1]]].substring(indexOf + 2);
							strings[8] += (obj[11 + i * 2 + 2] + " \u4e2a" + s);
						}
					}
					// The message dialog uses portrait code -5 frame 0 and one text, strings[8].
					byte msg[] = new byte[27];
					initObject(msg, (byte) -5, (byte) 0, (byte) 0x02);
					msg[13] = -5;
					msg[14] = 0;
					msg[15] = 1;
					msg[16] = 8;
					addActiveObject(msg);
					if (startObject(msg))
						removeActiveObject(msg);
					if ((obj[5] & 2) != 0)
						updateObjectSprite(obj, false);
					if ((obj[5] & 0x20) != 0)
						markObjectSeen(obj);
					return true;
				} else if (19 == obj[4]) {
				}
				return true;
			}
			// Returns false because these kinds finish later inside drawObject.
			startAnimation();
			return false;
		}
	}

	public final void drawFrame(Graphics graphics, int x, int w, int y, int h) {
		// Note the argument order x, w, y, h; the previous colour is restored.
		int color = graphics.getColor();
		graphics.setColor(0x80ff);
		graphics.drawRect(x, y, w, h);
		graphics.setColor(color);
	}

	public final void drawCaption(Graphics graphics, String text) {
		graphics.setFont(Fonts.font);
		graphics.setColor(0x000000);
		if (text.length() > 9) {
			graphics.drawString(text.substring(0, 9), 10, 162, 20);
			graphics.drawString(text.substring(9, text.length()), 10, 181, 20);
		} else
			graphics.drawString(text, 10, 162, 20);
	}

	public final void drawBattleBackground(Graphics graphics, int x, int y, int w, int h) {
		// The background tile depends on mapIndex and fills the whole screen; the command bar
		// image sits at the bottom.
		int bgIndex = 0;
		if (mapIndex == 1 || mapIndex == 2)
			bgIndex = 0x0f;
		else if (mapIndex == 3)
			bgIndex = 0;
		else if (mapIndex == 5)
			bgIndex = 0x2c;
		else if (mapIndex == 6 || mapIndex == 7 || mapIndex == 8)
			bgIndex = 0x2c;
		else
			bgIndex = 0x1d;
		for (int col = 0; col < getWidth() / tileWidth; col++)
			for (int row = 0; row < getHeight() / tileHeight; row++)
				graphics.drawImage(tiles[bgIndex], col * tileWidth, row * tileHeight, 20);
		int barY = getHeight() - Hero.images[8].getHeight();
		graphics.drawImage(Hero.images[8], 0, barY, 20);
		// The red box marks the chosen command while the active hero can still act; cursor 2 puts
		// it at x 42 + 96 = 138.
		if ((actedFlags[activeHero] & 0x01) == 0) {
			graphics.setColor(0xff0000);
			graphics.drawRect(22 + 48 * menuCursor + 10 + 10, barY + 13, 45, 11);
		}
	}

	protected final boolean drawObject(Graphics graphics, byte obj[]) {
		// Draws the owner chain underneath first, so a dialog owned by a list shows over that
		// list; lists skip this since they cover the whole screen.
		if (obj[1] != -1 && 8 != obj[4])
			drawObject(graphics, findObjectById(obj[1]));
		boolean done = false;
		if (2 == obj[4] || 8 == obj[4] || 11 == obj[4])
			stopAnimation();
		// Kinds 7 and 14 finish on their first draw.
		if (7 == obj[4] || 14 == obj[4]) {
			obj[5] |= 0x01;
			obj[5] &= ~0x10;
			done = true;
		}
		if (19 == obj[4]) {
			// Kind 19 finishes up to 7 ids listed from [12] ([11] low 3 bits): each is recorded as
			// seen and its sprite hidden; ids not loaded on this map are recorded through a blank
			// record.
			for (int i = 0; i < (obj[11] & 7); i++) {
				byte linked[] = findObjectById(obj[12 + i]);
				if (null != linked) {
					markObjectSeen(linked);
					updateObjectSprite(linked, false);
				} else {
					byte fresh[] = new byte[27];
					fresh[2] = obj[12 + i];
					markObjectSeen(fresh);
				}
			}
			obj[5] |= 0x01;
			done = true;
		}
		if (17 == obj[4]) {
			// Kind 17 shows a black screen from frame 2 with text [11] wrapped every 7 characters,
			// and finishes after frame 8. A 16-character text gives lines of 7, 7 and 2.
			animFrame++;
			if (animFrame > 1 && animFrame < 15) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, getWidth(), getHeight());
				if (-1 != obj[11]) {
					graphics.setFont(Fonts.font);
					int length = strings[obj[11] & 0xff].length();
					for (int line = 0; line < length / 7 + 1 && line * 7 < length; line++) {
						int end = (line + 1) * 7 > length ? length : (line + 1) * 7;
						String part = strings[obj[11] & 0xff].substring(line * 7, end);
						if (part != null && part.length() > 0)
							drawOutlinedText(graphics, part, 20, 66 + 17 * line);
					}
				}
			}
			if (animFrame > 8) {
				stopAnimation();
				obj[5] |= 0x01;
				obj[5] &= ~0x10;
				done = true;
			}
		}
		if (16 == obj[4]) {
			// Kind 16 plays the cutscene picked by [11], each rewriting the sprite table directly;
			// variants 2 to 5 finish after a set number of frames.
			animFrame++;
			if (1 == obj[11])
				drawLoadingEffect(graphics);
			if (2 == obj[11]) {
				spriteCount = 7;
				// Lays six tiles in a 3 by 2 grid ending at (160, 210): tile 0 at (112, 178), tile
				// 5 at (144, 194); slot 6 is an effect sprite.
				for (int i = 0; i < 6; i++) {
					sprites[i * spriteStride + 0] = 127;
					sprites[i * spriteStride + 1] = 0;
					sprites[i * spriteStride + 2] = (short) (160 - (3 - i % 3) * tileWidth);
					sprites[i * spriteStride + 3] = (short) (210 - (2 - i / 3) * tileHeight);
					sprites[i * spriteStride + 4] = 0;
					sprites[i * spriteStride + 5] = obj[3];
				}
				drawLoadingEffect(graphics);
				sprites[6 * spriteStride + 0] = -4;
				sprites[6 * spriteStride + 1] = 1;
				sprites[6 * spriteStride + 2] = 120;
				sprites[6 * spriteStride + 3] = 164;
				sprites[6 * spriteStride + 4] = 0;
				sprites[6 * spriteStride + 5] = obj[3];
				if (animFrame > 10) {
					stopAnimation();
					obj[5] |= 0x01;
					obj[5] &= ~0x10;
					done = true;
				}
			}
			if (3 == obj[11]) {
				drawLoadingEffect(graphics);
				sprites[6 * spriteStride + 0] = -4;
				sprites[6 * spriteStride + 1] = 1;
				sprites[6 * spriteStride + 2] = 120;
				// The effect sprite moves down 3 pixels per frame, and the whole sprite table is
				// cleared when it ends.
				sprites[6 * spriteStride + 3] = (short) (164 + animFrame * 3);
				sprites[6 * spriteStride + 4] = 0;
				sprites[6 * spriteStride + 5] = obj[3];
				if (animFrame > 10) {
					spriteCount = 0;
					stopAnimation();
					obj[5] |= 0x01;
					obj[5] &= ~0x10;
					done = true;
				}
			}
			if (4 == obj[11]) {
				spriteCount = 6;
				// Copies a fixed six-sprite scene each frame; the last entry places the portrait
				// sprite above row 96 by the hero's sprite height.
				System.arraycopy(
						new short[] { 127, 41, 80, 48, 64, mapId, 127, 41, 96, 48, 64, mapId, 127, 41, 112, 48, 64,
								mapId, 127, 41, 32, 96, 112, mapId, -4, 2, 96, 16, 48, mapId, -5, 6, 30,
								(short) (96 - heroSpriteHeight), 0, mapId },
						0, sprites, 0, spriteCount * spriteStride);
				if (animFrame > 6) {
					stopAnimation();
					obj[5] |= 0x01;
					obj[5] &= ~0x10;
					done = true;
				}
			}
			if (5 == obj[11]) {
				heroPixelY = 128;
				heroPixelX = 128;
				spriteCount = 4;
				// Two pairs of sprites move 6 pixels left and 4 down per frame for 20 frames while
				// the hero is parked at (128, 128).
				short sx = (short) (84 - animFrame * 6), sy = (short) (128 + animFrame * 4);
				System.arraycopy(
						new short[] { -4, 0, sx, (short) (sy - 32), 0, mapId, 127, 41, sx, sy, 0, mapId, -5, 0,
								(short) (sx - 16), (short) (sy - heroSpriteHeight), 0, mapId, 127, 41,
								(short) (sx - 16), sy, 0, mapId },
						0, sprites, 0, spriteCount * spriteStride);
				drawLoadingEffect(graphics);
				if (animFrame > 20) {
					stopAnimation();
					obj[5] |= 0x01;
					obj[5] &= ~0x10;
					done = true;
				}
			}
		}
		if (4 == obj[4] && animating) {
			// Map change runs over 7 frames: frame 0 blacks the screen (with loading text when
			// [13]'s high nibble is 0), frame 1 loads map [12] of stage [11], frames 2 to 6
			// reveal, and frame 7 finishes and pushes the new map's auto-start objects.
			int steps = 7;
			if (animFrame >= steps) {
				stopAnimation();
				obj[5] |= 0x01;
				obj[5] &= ~0x10;
				done = true;
				spawnTriggerObjects(stageId, mapId);
			} else if (animFrame <= 0) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, getWidth(), getHeight());
				if ((obj[13] & 0xf0) == 0) {
					// animFrame only leaves 0 when [13]'s high nibble is clear.
					animFrame++;
					drawOutlinedText(graphics, "\u5730\u56fe\u8f7d\u5165\u4e2d\u2026\u2026", 14, 56);
				}
			} else if (1 == animFrame) {
				animFrame++;
				mapId = obj[12];
				enterMap(obj[11], obj[12]);
			} else {
				animFrame++;
				graphics.setColor(0);
				// the low nibble of [13] picks the reveal transition
				if ((obj[13] & 0xf) == 1)
					graphics.fillRect(getWidth() * animFrame / 2 / steps, getHeight() * animFrame / 2 / steps,
							getWidth() - getWidth() * animFrame / steps,
							getHeight() - getHeight() * animFrame / steps);
				else if ((obj[13] & 0xf) == 2) {
					// Transition 2 shrinks a black frame of four bars from the edges inward by the
					// remaining steps.
					int remain = steps - animFrame;
					graphics.fillRect(0, 0, getWidth(), getHeight() * remain / 2 / steps);
					graphics.fillRect(0, getHeight() * remain / 2 / steps, getWidth() * remain / 2 / steps,
							getHeight() - getHeight() * remain * 2 / 2 / steps);
					graphics.fillRect(getWidth() - getWidth() * remain / 2 / steps, getHeight() * remain / 2 / steps,
							getWidth() * remain / 2 / steps, getHeight() - getHeight() * remain * 2 / 2 / steps);
					graphics.fillRect(0, getHeight() - getHeight() * remain / 2 / steps - 1, getWidth(),
							getHeight() * remain / 2 / steps);
				} else if ((obj[13] & 0xf) == 3)
					graphics.fillRect(0, getHeight() * animFrame / steps, getWidth(),
							getHeight() - getHeight() * animFrame / steps);
				else if ((obj[13] & 0xf) == 4)
					graphics.fillRect(0, 0, getWidth(), getHeight() - getHeight() * animFrame / steps);
				else if ((obj[13] & 0xf) == 5)
					graphics.fillRect(getWidth() * animFrame / steps, 0, getWidth() - getWidth() * animFrame / steps,
							getHeight());
				else if ((obj[13] & 0xf) == 6)
					graphics.fillRect(0, 0, getWidth() - getWidth() * animFrame / steps, getHeight());
			}
		}
		if (2 == obj[4]) {
			// Text starts at x 26 without a picture and x 34 with one; the picture is clipped to
			// the hero sprite size for code -5, else to 16 by 32.
			int offsetX = 8;
			graphics.setClip(0, 0, getWidth(), getHeight());
			graphics.setColor(0xffffff);
			graphics.fillRoundRect(4, panelY, panelWidth, panelHeight, 6, 6);
			graphics.setColor(42, 92, 173);
			graphics.drawRoundRect(4, panelY, panelWidth, panelHeight, 6, 6);
			if (-1 != obj[13] && -1 != obj[14]) {
				Image image = imageForCode(obj[13], obj[14]);
				int offset = 0;
				int offsetY = imageOffsetY(obj[13], obj[14]);
				if (-5 == obj[13])
					graphics.setClip(4 + textPadX, panelY + textPadY, heroSpriteWidth, heroSpriteHeight);
				else
					graphics.setClip(4 + textPadX + 2, panelY + textPadY, 16, 32);
				graphics.drawImage(image, 4 + textPadX + offset + 2, panelY + textPadY + offsetY, 20);
				graphics.setClip(0, 0, getWidth(), getHeight());
				offsetX = 0;
			}
			textOffset = 0;
			// Every frame replays pages from the start, leaving the lines of page [12] in lines
			// and textOffset at its end.
			String lines[] = new String[lineCount];
			// [12] counts the pages already shown; skip to the current one
			for (short r = 0; r < obj[12]; r++)
				for (short c = 0; c < lineCount; c++)
					lines[c] = readDialogLine(obj, charsPerLine);
			for (int row = 0; row < lineCount; row++) {
				String text = lines[row];
				if (null == text)
					break;
				graphics.setColor(menuDefaultColor);
				graphics.setFont(Fonts.font);
				graphics.drawString(text, 4 + textWidth - offsetX + 10, panelY + textPadY + row * lineHeight - 1, 20);
			}
		}
		if (8 == obj[4]) {
			// Lists fill the screen; the buy and sell tabs, arrows and gold appear only when the
			// owner is a shop, with the active tab outlined.
			byte owner[] = findObjectById(obj[1]);
			graphics.setColor(207, 194, 188);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			drawFrame(graphics, 0, screenWidth - 1, 0, screenHeight);
			drawFrame(graphics, 0, screenWidth, 160, 41);
			if (null != owner && 15 == owner[4]) {
				graphics.setFont(Fonts.font);
				if (0 == menuMode) {
					drawOutlinedText(graphics, "\u4e70", 1, 1);
					graphics.setColor(0, 128, 255);
					graphics.drawString("\u5356", 15, 2, 20);
				} else {
					graphics.setColor(0, 128, 255);
					graphics.drawString("\u4e70", 2, 2, 20);
					drawOutlinedText(graphics, "\u5356", 14, 1);
				}
				graphics.setColor(-1);
				graphics.fillTriangle(30, 7, 35, 2, 35, 12);
				graphics.fillTriangle(43, 7, 38, 2, 38, 12);
				graphics.setColor(0xff0000);
				graphics.drawString("\u91d1\u94b1:" + gold, 45, 1, 20);
			}
			// An empty list shows the caption set by its builder.
			if (0 == obj[11])
				drawCaption(graphics, textMessage);
			for (int row = firstVisibleRow; row < firstVisibleRow + maxVisibleRows && row < obj[11]; row++) {
				// A label splits at "/n": the part before is shown as the caption when the row is
				// selected, the part after as the row text.
				String label = itemLabels[obj[11 + row * 2 + 1] & 0xff];
				int indexOf = label.indexOf("/n");
				String nameText, prefix;
				if (-1 == indexOf) {
					nameText = label;
					prefix = "";
				} else {
					prefix = label.substring(0, indexOf);
					nameText = label.substring(indexOf + 2);
				}
				if (label == null)
					break;
				graphics.setFont(Fonts.font);
				if (row == selectedRow) {
					drawCaption(graphics, prefix);
					graphics.setColor(menuSelectColor);
					graphics.drawImage(Hero.loadImage(2), 22, menuStartY + (row - firstVisibleRow) * menuRowHeight + 12, 20);
				} else {
					graphics.setColor(menuTextColor);
				}
				graphics.drawString(nameText, menuTextX + 20, menuStartY + (row - firstVisibleRow) * menuRowHeight + 10, 20);
			}
			graphics.setFont(Fonts.font);
			drawOutlinedText(graphics, "\u8fd4\u56de", menuLeft + 2, menuOffsetY + screenHeight - Fonts.font.getHeight());
			drawOutlinedText(graphics, "\u786e\u5b9a", menuLeft + screenWidth - Fonts.font.stringWidth("\u8fd4\u56de"),
					menuOffsetY + screenHeight - Fonts.font.getHeight());
		}
		if (3 == obj[4]) {
			// Battle drawing: enemy name and hp bar at the top, active hero's hp and mp bars at
			// the bottom, then the enemy, the party and the effect for the current state.
			byte state = obj[7];
			int panelX = 42, xOffset = 0, pawnOffsetX = 60, baseY = 30, spriteDrop = 25, panelW = 128,
					panelH = getHeight() - 12, labelY0 = 25;
			drawBattleBackground(graphics, panelX, baseY, panelW, panelH);
			graphics.setFont(Fonts.font);
			drawOutlinedText(graphics, strings[monsterNames[obj[11]]], 2, 2);
			int stringWidth = Fonts.font.stringWidth(strings[monsterNames[obj[11]]]);
			// The bar spans the width left after the name, filled in proportion to remaining hp:
			// 60 of 120 hp on a 150-pixel bar fills 75 pixels.
			int barWidth = getWidth() - 6 - stringWidth;
			graphics.setColor(0);
			graphics.drawRect(stringWidth + 3, 4, barWidth + 1, 6);
			graphics.setColor(0xff0000);
			if ((obj[5] & 0x20) != 0)
				graphics.fillRect(stringWidth + 4, 5, barWidth * enemyHpLeft / (calcEnemyHp(obj[11]) * 2), 5);
			else
				graphics.fillRect(stringWidth + 4, 5, barWidth * enemyHpLeft / calcEnemyHp(obj[11]), 5);
			int barMaxW = 65;
			graphics.setColor(0xff0000);
			// Both hero bars are 65 pixels at full value and follow the active hero only.
			graphics.fillRect(70, getHeight() - 23, barMaxW * hpPerHero[activeHero] / hpMaxPerHero[activeHero], 8);
			graphics.setColor(0x00ff);
			graphics.fillRect(166, getHeight() - 23, barMaxW * mpPerHero[activeHero] / mpMaxPerHero[activeHero], 8);
			// The enemy image is split in two frames; the left half is shown except in state 5,
			// where the attack frame is drawn elsewhere, and state 8 shakes it by one pixel.
			if (5 != state)
				if (8 == state) {
					graphics.setClip(panelX + xOffset, baseY + spriteDrop, battleImages[0].getWidth() / 2,
							battleImages[0].getHeight());
					graphics.drawImage(battleImages[0], panelX + xOffset + animFrame % 2, baseY + spriteDrop, 20);
				} else {
					if (battleImages[0].getWidth() == 16)
						graphics.setClip(panelX + xOffset, baseY + spriteDrop, 16, 16);
					else
						graphics.setClip(panelX + xOffset, baseY + spriteDrop, battleImages[0].getWidth() / 2,
								battleImages[0].getHeight());
					graphics.drawImage(battleImages[0], panelX + xOffset, baseY + spriteDrop, 20);
				}
			// Heroes stand on a diagonal from this base, each further slot 20 pixels right and 20
			// up.
			int pawnX = panelX + panelW - pawnOffsetX + 43, pawnY = labelY0 + baseY + spriteDrop + 40;
			// States 1 and 14 wait for input, so the animation stops, while animFrame still counts
			// to make the arrows bob.
			if (1 == state || 14 == state)
				stopAnimation();
			animFrame++;
			for (int slot = partySize - 1; slot >= 0; slot--) {
				int slotX = pawnX + slot * 20, slotY = pawnY - slot * 20;
				if (-1 != fallenFlags[slot]) {
					if (1 == state && activeHero == slot) {
						int tipY = slotY - 10 - animFrame % 2 * 2;
						graphics.setColor(-14540033);
						graphics.fillTriangle(slotX + 4, tipY - 1, slotX + 16, tipY - 1, slotX + 10, tipY + 5);
						graphics.setColor(-222);
						graphics.fillTriangle(slotX + 6, tipY, slotX + 14, tipY, slotX + 10, tipY + 4);
					}
					if (14 == state && targetHero == slot) {
						int tipX = slotX - 10 - animFrame % 2 * 2, tipY = slotY + 10;
						graphics.setColor(-14540033);
						graphics.fillTriangle(tipX - 1, tipY - 2, tipX - 1, tipY + 10, tipX + 7, tipY + 4);
						graphics.setColor(-222);
						graphics.fillTriangle(tipX, tipY, tipX, tipY + 8, tipX + 5, tipY + 4);
					}
					// A hit hero shakes two pixels on alternate frames; the acting hero in state 6
					// is drawn by its action effect instead.
					if (9 == state && (enemyTarget == slot || enemyTarget == 255)) {
						graphics.setClip(slotX, slotY, 33, 58);
						graphics.drawImage(Hero.images[slot * 2], slotX + animFrame % 2 * 2, slotY, 20);
					} else if (6 != state || activeHero != slot) {
						graphics.setClip(slotX, slotY, 33, 58);
						graphics.drawImage(Hero.images[slot * 2], slotX, slotY, 20);
					}
					if (6 == state && activeHero == slot) {
						// State 6 plays the active hero's action; most actions hand over to state
						// 8 (damage on the enemy) after 3 or more frames.
						actedFlags[activeHero] |= 0x01;
						if (99 == battleAction) {
							graphics.setClip(slotX, slotY, 33, 58);
							graphics.drawImage(Hero.images[1], pawnX, pawnY - 58, 20);
							int fx = animFrame * 20, fy = animFrame * 15, fw = 8, fh = 5;
							graphics.setColor(0xffffff >> animFrame % 10 * 5);
							int lx = pawnX - fx, ly = pawnY + 10 - fy;
							graphics.setClip(0, 0, getWidth(), getHeight());
							graphics.drawLine(lx, ly, lx - fw, ly - fh);
							if (3 == animFrame) {
								// In the battle with id 50 the plain attack ends the battle on
								// frame 3: objects 94 to 90 are pushed, 89 owned by the battle,
								// and the battle is marked done.
								if (obj[2] == 50) {
									heroFacing = 0;
									addActiveObject(findObjectById((byte) 94));
									addActiveObject(findObjectById((byte) 93));
									addActiveObject(findObjectById((byte) 92));
									addActiveObject(findObjectById((byte) 91));
									addActiveObject(findObjectById((byte) 90));
									byte sub[] = findObjectById((byte) 89);
									sub[1] = 50;
									addActiveObject(sub);
									obj[5] |= 0x01;
									return true;
								}
								randomOffset = (int) (System.currentTimeMillis() % 3);
								animFrame = 0;
								obj[7] = 8;
							}
						} else if (actionAttack == battleAction) {
							graphics.setClip(slotX, slotY, 33, 58);
							graphics.drawImage(Hero.images[1], pawnX, pawnY - 58, 20);
							int fx = animFrame * 20, fy = animFrame * 15, fw = 25, fh = 20;
							for (int dir = -1; dir < 2; dir++) {
								graphics.setClip(0, 0, getWidth(), getHeight());
								graphics.setColor(0xffffff >> animFrame % 10 * 5);
								int lx = pawnX - fx, ly = pawnY + 10 - fy - dir * 6;
								graphics.drawLine(lx, ly, lx - fw, ly - fh);
							}
							if (3 == animFrame) {
								randomOffset = (int) (System.currentTimeMillis() % 3);
								animFrame = 0;
								obj[7] = 8;
							}
						} else if (actionMagic == battleAction) {
							graphics.setClip(slotX, slotY, 33, 58);
							graphics.drawImage(Hero.images[0], pawnX, pawnY, 20);
							// Skill 1 heals the acting hero's slot by 160 capped at its missing
							// hp, flags the gain as a heal, shows it in state 11 and clears the
							// acted flag.
							lastGain = 160;
							if (lastGain > hpMaxPerHero[slot] - hpPerHero[slot])
								lastGain = (short) (hpMaxPerHero[slot] - hpPerHero[slot]);
							hpPerHero[slot] += lastGain;
							// the high bit marks a heal for display
							lastGain |= 0x8000;
							animFrame = 0;
							obj[7] = 11;
							actedFlags[activeHero] &= ~0x01;
						} else if (actionItem == battleAction) {
							graphics.setClip(slotX, slotY, 33, 58);
							graphics.drawImage(Hero.images[1], pawnX, pawnY - 58, 20);
							int fx = animFrame * 20, fy = animFrame * 15, fw = 8, fh = 5;
							graphics.setColor(0xffffff >> animFrame % 10 * 5);
							int lx = pawnX - fx, ly = pawnY + 10 - fy;
							graphics.setClip(0, 0, getWidth(), getHeight());
							graphics.drawLine(lx, ly, lx - fw, ly - fh);
							graphics.fillArc(lx - 4, ly - 4, 8, 8, 0, 360);
							graphics.fillArc(lx - fw - 6, ly - fh - 6, 12, 12, 0, 360);
							if (3 == animFrame) {
								randomOffset = (int) (System.currentTimeMillis() % 3);
								animFrame = 0;
								obj[7] = 8;
							}
						} else if (actionRun == battleAction) {
							graphics.setClip(slotX, slotY, 33, 58);
							graphics.drawImage(Hero.images[1], pawnX, pawnY - 58, 20);
							int cx = pawnX, cy = pawnY + 10;
							// For skill 3, rings grow 7 pixels per frame for 4 frames, then image
							// 10 flies toward the enemy until frame 8, and frame 9 moves to state
							// 8.
							int radius = animFrame * 7 + 4 - animFrame % 2, innerR = animFrame * 7;
							if (animFrame < 4) {
								graphics.setClip(0, 0, getWidth(), getHeight());
								graphics.setColor(0xeeeeee);
								graphics.fillArc(cx - radius, cy - radius, 2 * radius, 2 * radius, 0, 360);
								graphics.setColor(0xffffff);
								graphics.fillArc(cx - innerR, cy - innerR, 2 * innerR, 2 * innerR, 0, 360);
							} else if (animFrame < 9) {
								int fx = (animFrame - 4) * 16, fy = (animFrame - 4) * 10, fw = 8, fh = 5;
								int px = pawnX - fx - fw, py = pawnY + 10 - fy - fh;
								graphics.setClip(0, 0, getWidth(), getHeight());
								graphics.drawImage(Hero.images[10], px, py, 20);
								graphics.setClip(slotX, slotY, 33, 58);
								graphics.drawImage(Hero.images[1], pawnX, pawnY - 58, 20);
							} else {
								randomOffset = (int) (System.currentTimeMillis() % 3);
								animFrame = 0;
								obj[7] = 8;
							}
						} else if (actionGuard == battleAction) {
							graphics.setClip(slotX, slotY, 33, 58);
							graphics.drawImage(Hero.images[1], pawnX, pawnY - 58, 20);
							int fx = animFrame * 14, fy = animFrame * 8, fw = 7, fh = 4;
							graphics.setClip(0, 0, getWidth(), getHeight());
							graphics.setColor(0x7ffff);
							int lx = pawnX - fx, ly = pawnY + 10 - fy;
							graphics.drawLine(lx, ly, lx - fw, ly - fh);
							graphics.fillArc(lx - 3, ly - 3, 6, 6, 0, 360);
							graphics.fillArc(lx - fw - 4, ly - fh - 4, 8, 8, 0, 360);
							graphics.setColor(0xffffff >> animFrame % 10 * 5);
							for (int k2 = -2; k2 < 3; k2++) {
								int parity = k2 % 2 == 0 ? 0 : 1;
								int sx = pawnX - fx + k2 * 5 + parity * 3, sy = pawnY + 10 - fy - k2 * 5 + parity * 3;
								graphics.drawLine(sx + 7 + k2 * 4 + parity * 3, sy + 4 - k2 * 4 + parity * 3,
										sx + k2 * 4 + parity * 2, sy - k2 * 4 + parity * 2);
							}
							if (4 == animFrame) {
								randomOffset = (int) (System.currentTimeMillis() % 3);
								animFrame = 0;
								obj[7] = 8;
							}
						} else {
							stopAnimation();
						}
					} else if (11 == state && targetHero == slot) {
						// State 11 grows a ring around the target and raises the gain number for 4
						// frames, then returns to the command choice.
						if (animFrame < 4) {
							graphics.setClip(0, 0, getWidth(), getHeight());
							graphics.setColor(0xffffff);
							graphics.drawArc(slotX + (3 - animFrame) * 5, slotY + 20 - animFrame * 5, animFrame * 10,
									animFrame * 10, 0, 360);
							String numText = "+" + (lastGain & 0x7fff);
							if ((lastGain & 0x8000) != 0)
								graphics.setColor(0xffff00);
							else
								graphics.setColor(0xff);
							graphics.drawString(numText, slotX - 6, slotY - 6 - animFrame * 3 - targetHero * 10, 20);
						} else {
							obj[7] = 1;
						}
					} else if (9 == state && (enemyTarget == slot || enemyTarget == 255)) {
						// After 3 frames the enemy hit is applied; a hero at or below 0 hp falls
						// and fallenFlags becomes -1. If all have fallen the battle ends with outcome 1.
						if (animFrame >= 3) {
							// 255 means the enemy hits the whole party
							if (enemyTarget == 255) {
								for (int m = 0; m < partySize; m++)
									if (-1 != fallenFlags[m]) {
										// Each living hero takes its own damage figure; at 0 hp or
										// below the hero falls.
										int dmg = calcEnemyDamage(obj[11], battleAction, m) + randomOffset;
										hpPerHero[m] -= dmg;
										if (hpPerHero[m] <= 0) {
											hpPerHero[m] = 0;
											fallenFlags[m] = -1;
										}
									}
							} else {
								int dmg = calcEnemyDamage(obj[11], battleAction, enemyTarget) + randomOffset;
								hpPerHero[enemyTarget] -= dmg;
								if (hpPerHero[enemyTarget] <= 0) {
									hpPerHero[enemyTarget] = 0;
									fallenFlags[enemyTarget] = -1;
								}
							}
							int alive;
							// alive ends at partySize only if every hero has fallen.
							for (alive = 0; alive < partySize && -1 == fallenFlags[alive]; alive++)
								;
							if (alive == partySize) {
								obj[5] |= 0x01;
								selectedRow = 1;
								return runObjectAction(obj);
							}
							// If the active hero fell it hands over to the next living one;
							// afterwards every acted flag is reset for a new round.
							if (enemyTarget == 255) {
								for (int m = 0; m < partySize; m++)
									if (activeHero == m && -1 == fallenFlags[m])
										nextLivingHero();
							} else if (-1 == fallenFlags[enemyTarget] && activeHero == enemyTarget) {
								nextLivingHero();
							}
							obj[7] = 1;
							for (int m = 0; m < 2; m++)
								actedFlags[m] = 0;
						} else {
							// Before frame 3 only the damage number is shown rising above the hit
							// hero.
							int dmg = calcEnemyDamage(obj[11], battleAction, slot) + randomOffset;
							graphics.setClip(0, 0, getWidth(), getHeight());
							String numText = "-" + dmg;
							graphics.setColor(0xff0000);
							graphics.drawString(numText, pawnX - 6, pawnY - 22 - animFrame * 3 - slot * 30, 20);
						}
					}
				}
			}
			if (8 == state) {
				// The number shows for 5 frames and is applied on frame 5; a critical 40 becomes
				// 68.
				if (animFrame < 5) {
					int dmg = calcAttackDamage(obj[11], battleAction) + randomOffset;
					if (critFlag)
						dmg = dmg * 170 / 100;
					graphics.setClip(0, 0, getWidth(), getHeight());
					String numText = "-" + dmg;
					graphics.setColor(0xff0000);
					graphics.drawString(numText, panelX + xOffset + 16 + 20, baseY + spriteDrop - animFrame * 2, 20);
				}
				if (5 == animFrame) {
					int dmg = calcAttackDamage(obj[11], battleAction) + randomOffset;
					if (critFlag)
						dmg = dmg * 170 / 100;
					enemyHpLeft -= dmg;
					// Experience is earned when the enemy reaches 0; the battle then ends with
					// outcome 0, else pickNextHero picks the next hero or the enemy turn.
					if (enemyHpLeft <= 0) {
						expReward += calcExpReward(obj[11]);
						enemyHpLeft = 0;
					}
					if (0 == enemyHpLeft) {
						selectedRow = 0;
						obj[5] |= 0x01;
						return runObjectAction(obj);
					}
					pickNextHero(obj);
				}
			}
			if (5 == state) {
				// The enemy turn draws the right half of the enemy image for 4 frames, then sets
				// randomOffset 0 to 3 and moves to state 9.
				int dx = 0, dy = 0, bx = 60 - battleImages[0].getWidth() + 10, by = 7, holdFrames = 4;
				graphics.setClip(bx + xOffset + dx + 40 + battleImages[0].getWidth() / 2, by + spriteDrop + dy + 70,
						battleImages[0].getWidth() / 2, battleImages[0].getHeight());
				graphics.drawImage(battleImages[0], bx + xOffset + dx + 40, by + spriteDrop + dy + 70, 20);
				if (animFrame >= holdFrames) {
					randomOffset = (int) (System.currentTimeMillis() % 4);
					obj[7] = 9;
					// Four times in five by the clock one living hero is picked, starting at
					// millis modulo partySize and stepping past fallen ones; otherwise 255 hits
					// the whole party.
					if (System.currentTimeMillis() % 5 != 0) {
						enemyTarget = (int) (System.currentTimeMillis() % partySize);
						while (-1 == fallenFlags[enemyTarget]) {
							enemyTarget++;
							if (enemyTarget == partySize)
								enemyTarget = 0;
						}
					} else {
						enemyTarget = 255;
					}
				}
			}
			// Any state change restarts the frame count for the next state.
			if (state != obj[7])
				animFrame = 0;
		}
		if (11 == obj[4]) {
			// Status screen for currentHeroSlot. Attack shows 20 times level times (100 plus
			// bonus) over 100, so level 3 with bonus 15 shows 69; defense at level 3 with bonus 2
			// shows 30.
			graphics.setColor(133, 110, 97);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			int x = 2, y = 4;
			graphics.setColor(133, 110, 97);
			graphics.fillRect(currentHeroSlot * 14, 0, 14, 14);
			graphics.setClip(1, 1, 18, 35);
			graphics.drawImage(portrait, 1, 1, 20);
			graphics.setClip(0, 0, getWidth(), getHeight());
			graphics.setColor(0xffffff);
			graphics.setFont(Fonts.font);
			graphics.drawString("\u7ea7\u522b:" + levels[currentHeroSlot], x + 25, y, 20);
			y += 19;
			graphics.drawString("\u7ecf\u9a8c\u503c:" + expPerHero[currentHeroSlot], x + 25, y, 20);
			y += 21;
			graphics.drawString("\u751f\u547d\u503c:" + hpPerHero[currentHeroSlot] + "/" + hpMaxPerHero[currentHeroSlot],
					x, y, 20);
			y += 19;
			graphics.drawString("\u6c14\u529b\u503c:" + mpPerHero[currentHeroSlot] + "/" + mpMaxPerHero[currentHeroSlot],
					x, y, 20);
			y += 19;
			graphics.drawString("\u653b\u51fb\u529b:" + 20 * levels[currentHeroSlot] * (100 + attackBonus[currentHeroSlot]) / 100
					+ "  \u9632\u5fa1\u529b:" + 10 * levels[currentHeroSlot] * (100 + defenseBonus[currentHeroSlot]) / 100,
					x, y, 20);
			y += 19;
			graphics.drawString("\u91d1\u94b1:" + gold, x, y, 20);
			y += 19;
			// Equipment names drop the text before a "/n" separator.
			int indexOf = strings[itemIds[equipment[currentHeroSlot][1]]].indexOf("/n");
			String weaponName;
			if (-1 == indexOf)
				weaponName = strings[itemIds[equipment[currentHeroSlot][1]]];
			else
				weaponName = strings[itemIds[equipment[currentHeroSlot][1]]].substring(indexOf + 2);
			graphics.drawString("\u6b66\u5668:" + weaponName, x, y, 20);
			y += 19;
			indexOf = strings[itemIds[equipment[currentHeroSlot][0]]].indexOf("/n");
			String armorName;
			if (-1 == indexOf)
				armorName = strings[itemIds[equipment[currentHeroSlot][0]]];
			else
				armorName = strings[itemIds[equipment[currentHeroSlot][0]]].substring(indexOf + 2);
			graphics.drawString("\u8863\u670d:" + armorName, x, y, 20);
			y += 17;
			graphics.setFont(Fonts.font);
			graphics.drawString("\u8fd4\u56de", x + 3, getHeight() - 13 - 8, 20);
			graphics.drawString("\u67e5\u770b\u7269\u54c1", getWidth() - 65, getHeight() - 13 - 8, 20);
		}
		// Objects that finished this frame and carry the remembered flag are recorded as seen.
		if (done && (obj[5] & 0x20) != 0)
			markObjectSeen(obj);
		return done;
	}

	/**
	 * Moves an object on after a key or when it finishes. For battles, [5] bit 0x01 means the
	 * battle is over and selectedRow holds the outcome.
	 */
	protected final boolean runObjectAction(byte obj[]) {
		// A done dialog finishes its follow-up object [0] (recorded as seen, sprite hidden), hides
		// its own sprite and records itself if remembered, and returns true; a dialog that is not
		// done only moves to its next page.
		if (2 == obj[4]) {
			if ((obj[5] & 0x01) != 0) {
				if (-1 != obj[0]) {
					byte linked[] = findObjectById(obj[0]);
					if (null != linked) {
						markObjectSeen(linked);
						updateObjectSprite(linked, false);
					} else {
						byte fresh[] = new byte[27];
						fresh[2] = obj[0];
						markObjectSeen(fresh);
					}
				}
				if ((obj[5] & 0x02) != 0 && (obj[5] & 0x20) != 0)
					updateObjectSprite(obj, false);
				if ((obj[5] & 0x20) != 0)
					markObjectSeen(obj);
				obj[5] &= ~0x10;
				// Dialog id 94 returns to the menu screen; dialog 88 with an owner finishes that
				// owner with choice 0.
				if (94 == (obj[2] & 0xff))
					Hero.instance.returnToMenu();
				if (-1 != obj[1] && 88 == obj[2])
					confirmSelectionItem((short) 0, findObjectById(obj[1]));
				return true;
			}
			obj[12]++;
			return false;
		} else if (8 == obj[4]) {
			if ((obj[5] & 0x01) != 0) {
				// A finished list turns its selected row into the row's value, or 255 when
				// cancelled or empty, and offers it to the owner. If the owner accepts, the list
				// detaches and finishes; otherwise it reopens, rebuilding a sell list so counts
				// stay right.
				short choice;
				if (selectedRow == 255)
					choice = 255;
				else
					choice = obj[11 + selectedRow * 2 + 2];
				if (0 == obj[11])
					choice = 255;
				if (-1 != obj[1]) {
					byte owner[] = findObjectById(obj[1]);
					if (confirmSelectionItem(choice, owner)) {
						obj[1] = -1;
						return true;
					} else {
						obj[5] &= ~0x01;
						if (null != owner && 15 == owner[4] && 1 == menuMode)
							fillSellMenu(obj, owner);
						return false;
					}
				}
				return true;
			}
		} else if (3 == obj[4]) {
			if ((obj[5] & 0x01) != 0) {
				// A repeatable battle won once restarts at full enemy hp; clearing 0x41 lets the
				// next win end it normally, and 0x40 is put back from the snapshot at the end.
				if ((obj[5] & 0x40) != 0 && 0 == selectedRow) {
					obj[5] &= ~0x41;
					obj[7] = 1;
					enemyHpLeft = calcEnemyHp(obj[11]);
					actedFlags[0] &= ~0x01;
					actedFlags[1] &= ~0x01;
					return false;
				}
				obj[5] &= ~0x10;
				battleImages[0] = null;
				battleImages[1] = null;
				System.gc();
				String resultText = "";
				// selectedRow holds the battle outcome: 0 won, 1 lost, 2 fled
				if (0 == selectedRow) {
					String s2 = "\u6218\u6597\u80dc\u5229\u3002\u5f97\u5230 ";
					if (0 != obj[12]) {
						s2 += (obj[12] & 0xff) * 10 + " \u4e24\u94f6\u5b50";
						gold += (obj[12] & 0xff) * 10;
					}
					for (int i = 0; i < obj[13]; i++) {
						int indexOf = strings[itemIds[obj[13 + i * 2 + 1]]].indexOf("/n");
						String s;
						if (-1 == indexOf)
							s = strings[itemIds[obj[13 + i * 2 + 1]]];
						else
							s = strings[itemIds[obj[13 + i * 2 + 1]]].substring(indexOf + 2);
						s2 += "\uff0c" + obj[13 + i * 2 + 2] + " \u4e2a" + s;
						inventory[obj[13 + i * 2 + 1]] += obj[13 + i * 2 + 2];
					}
					s2 += "\uff0c";
					// The active hero gets the full reward and the other four fifths, each cut by
					// another fifth if fallen; only hero 0's share goes to gainExperience. A
					// reward of 100 with hero 0 active and fallen gives it 80.
					int[] shares = new int[2];
					shares[activeHero] = expReward;
					shares[1 - activeHero] = expReward * 4 / 5;
					if (-1 == fallenFlags[0])
						shares[0] = shares[0] * 4 / 5;
					if (-1 == fallenFlags[1])
						shares[1] = shares[1] * 4 / 5;
					String expText = gainExperience(shares[0], 0);
					resultText = s2 + expText;
					lastTrigger[1] |= 0x01;
					if ((obj[5] & 0x20) != 0)
						markObjectSeen(obj);
					if ((obj[5] & 2) != 0)
						updateObjectSprite(obj, false);
				}
				if (1 == selectedRow)
					resultText = "\u4eba\u95f4\u7684\u9b54\u7269\u7adf\u7136\u8fd9\u4e48\u5f3a\u3002";
				if (2 == selectedRow)
					resultText = "\u6682\u4e0d\u4e0e\u4f60\u7ea0\u7f20\uff01";
				// Restoring bytes 11 to 26 resets enemy, rewards and state to their pre-battle
				// values; the fallen flags are restored the same way.
				for (int i = 11; i < 27; i++)
					obj[i] = savedObject[i];
				if ((savedObject[5] & 0x40) != 0)
					obj[5] |= 0x40;
				savedObject = null;
				System.arraycopy(savedFallenFlags, 0, fallenFlags, 0, 2);
				// Winning the battle with id 39 raises hero 0's hp and mp maxima by 10%, takes one
				// item 17 and pushes objects 81, 80 and 79.
				if (0 == selectedRow && 39 == obj[2]) {
					hpMaxPerHero[0] = hpMaxPerHero[0] * 110 / 100;
					mpMaxPerHero[0] = mpMaxPerHero[0] * 110 / 100;
					inventory[17]--;
					addActiveObject(findObjectById((byte) 81));
					addActiveObject(findObjectById((byte) 80));
					addActiveObject(findObjectById((byte) 79));
				}
				// The outcome message is put in strings[7] and shown in a dialog with portrait
				// code -5 frame 0.
				byte msg[] = new byte[27];
				initObject(msg, (byte) -5, (byte) 0, (byte) 0x02);
				msg[13] = -5;
				msg[14] = 0;
				strings[7] = resultText;
				msg[15] = 1;
				msg[16] = 7;
				addActiveObject(msg);
				if (startObject(msg))
					removeActiveObject(msg);
				// Frees the battle images loaded at battle start.
				Hero.images[8] = null;
				Hero.images[11] = null;
				Hero.images[3] = null;
				Hero.images[2] = null;
				Hero.images[1] = null;
				Hero.images[0] = null;
				System.gc();
				return true;
			} else if (0 == obj[7]) {
				// A freshly started battle moves to the command choice with every hero able to
				// act.
				obj[7] = 1;
				for (int i = 0; i < 2; i++)
					actedFlags[i] = 0;
				return false;
			}
		}
		return false;
	}

	protected final boolean confirmSelectionItem(short choice, byte obj[]) {
		// Receives a list's choice for its owner; a true result means the owner is done with the
		// list. In battles a skill choice pays its mp cost and plays state 6, and an item choice
		// shows its gain or returns to commands.
		if (3 == obj[4]) {
			if (7 == obj[7]) {
				if (255 == choice)
					obj[7] = 1;
				else {
					battleAction = choice;
					if (battleAction != 99)
						mpPerHero[activeHero] -= getSkillCost(battleAction);
					obj[7] = 6;
					startAnimation();
				}
			} else if (12 == obj[7]) {
				if (255 == choice)
					obj[7] = 1;
				else {
					lastGain = applyItemEffect(choice, activeHero);
					// -1 (equipment) and -2 (unusable) show no number; a choice with none left
					// returns 0 and still plays the gain display.
					if (lastGain != -1 && lastGain != -2) {
						startAnimation();
						obj[7] = 11;
					} else {
						obj[7] = 1;
					}
				}
			} else if (0 == obj[7]) {
				return runObjectAction(obj);
			} else if (1 == obj[7]) {
				battleAction = 99;
				obj[7] = 6;
				startAnimation();
			}
			return true;
		} else if (11 == obj[4]) {
			if (255 == choice)
				return true;
			// Items 16 and 17 get the "cannot use" message; others report use, or equipping for
			// indices above 5.
			if (applyItemEffect(choice, currentHeroSlot) == -2) {
				strings[7] = "\u6b64\u7269\u54c1\u65e0\u6cd5\u4f7f\u7528\uff01";
			} else {
				String itemName = strings[itemIds[choice]];
				int indexOf = strings[itemIds[choice]].indexOf("/n");
				if (-1 != indexOf)
					itemName = strings[itemIds[choice]].substring(indexOf + 2);
				strings[7] = "\u4f7f\u7528\u4e86\u4e00\u4e2a" + itemName;
				if (choice > 5)
					strings[7] = "\u88c5\u5907" + itemName;
			}
			// Re-running the status screen's confirm pushes a fresh item list with updated counts;
			// the message dialog below is owned by id -3, so it is drawn over that list.
			handleObjectKey(obj, Canvas.KEY_NUM5);
			byte msg[] = new byte[27];
			initObject(msg, (byte) -5, (byte) 0, (byte) 0x02);
			msg[1] = -3;
			msg[13] = -1;
			msg[14] = -1;
			msg[15] = 1;
			msg[16] = 7;
			addActiveObject(msg);
			if (startObject(msg))
				removeActiveObject(msg);
			return true;
		} else if (15 == obj[4]) {
			if (255 != choice) {
				// Buying needs gold of at least the price; selling is refused for items 15 to 17
				// and pays half price, so a 120-gold item sells for 60.
				if (0 == menuMode)
					if (itemPrices[choice] > gold) {
						strings[7] = "\u4f60\u7684\u94f6\u4e24\u4e0d\u591f\uff01";
					} else {
						int indexOf = strings[itemIds[choice]].indexOf("/n");
						String itemName;
						if (-1 == indexOf)
							itemName = strings[itemIds[choice]];
						else
							itemName = strings[itemIds[choice]].substring(indexOf + 2);
						strings[7] = "\u8d2d\u4e70\u4e86\u4e00\u4e2a" + itemName;
						inventory[choice]++;
						gold -= itemPrices[choice];
					}
				else if (15 == choice || 16 == choice || 17 == choice) {
					strings[7] = "\u6b64\u7269\u54c1\u4e0d\u80fd\u51fa\u552e\uff01";
				} else {
					int indexOf = strings[itemIds[choice]].indexOf("/n");
					String itemName;
					if (-1 == indexOf)
						itemName = strings[itemIds[choice]];
					else
						itemName = strings[itemIds[choice]].substring(indexOf + 2);
					strings[7] = "\u5356\u51fa\u4e86\u4e00\u4e2a" + itemName;
					inventory[choice]--;
					gold += itemPrices[choice] / 2;
				}
				byte msg[] = new byte[27];
				initObject(msg, (byte) -5, (byte) 0, (byte) 0x02);
				msg[1] = -3;
				msg[13] = -1;
				msg[14] = -1;
				msg[15] = 1;
				msg[16] = 7;
				addActiveObject(msg);
				if (startObject(msg))
					removeActiveObject(msg);
				// False keeps the shop list open after each purchase or sale.
				return false;
			} else {
				// A cancelled shop list closes the shop itself.
				obj[5] |= 0x01;
				if ((obj[5] & 0x20) != 0)
					markObjectSeen(obj);
			}
			return true;
		} else {
			// Any other owner simply finishes and runs its own completion.
			obj[5] |= 0x01;
			runObjectAction(obj);
			return false;
		}
	}

	/**
	 * Adds (show true) or hides (show false) the sprite of an object that has one. The top two
	 * bits of [6] choose the image code and y offset; the rest is the frame.
	 */
	public final void updateObjectSprite(byte obj[], boolean show) {
		if ((obj[5] & 0x02) == 0)
			return;
		// Objects in groups with high nibble 0xF carry no sprite here, and drawSprites skips such
		// groups too.
		if ((obj[3] & 0xf0) == 0xf0)
			return;
		int imageCode = 0, offY = 0;
		if ((obj[6] & 0xc0) == 0x40) {
			imageCode = -4;
			offY = 16;
		} else if ((obj[6] & 0xc0) == 0x80) {
			imageCode = -8;
			offY = 0;
		} else if ((obj[6] & 0xc0) == 0) {
			imageCode = 127;
			offY = 0;
		}
		// The frame is the low 6 bits; [10] is the tile column and [9] the tile row, with depth at
		// the tile's bottom edge. For code -4 at row 5, column 3 the sprite goes to (48, 64) with
		// depth 96.
		byte frame = (byte) (obj[6] & ~0xc0);
		if (!show) {
			// Hiding matches code, frame, position and group and frees every matching slot.
			for (int n = 0; n < spriteCount; n++)
				if (-1 != sprites[n * spriteStride + 0] && sprites[n * spriteStride + 0] == imageCode
						&& sprites[n * spriteStride + 1] == frame && sprites[n * spriteStride + 2] == obj[10] * 16
						&& sprites[n * spriteStride + 3] == obj[9] * 16 - offY
						&& sprites[n * spriteStride + 5] == obj[3])
					sprites[n * spriteStride + 0] = -1;
			return;
		}
		sprites[spriteCount * spriteStride + 0] = (short) imageCode;
		sprites[spriteCount * spriteStride + 1] = (short) frame;
		sprites[spriteCount * spriteStride + 2] = (short) (obj[10] * 16);
		sprites[spriteCount * spriteStride + 3] = (short) (obj[9] * 16 - offY);
		sprites[spriteCount * spriteStride + 4] = (short) (obj[9] * 16 + 16);
		sprites[spriteCount * spriteStride + 5] = obj[3];
		spriteCount++;
	}

	public static final void initObject(byte obj[], byte id, byte group, byte kind) {
		// Sets id, group and kind, clears the flags, and marks follow-up [0] and owner [1] as none
		// (-1); the kind-specific bytes are left to the caller.
		obj[2] = id;
		obj[3] = group;
		obj[4] = kind;
		obj[5] = 0;
		obj[1] = -1;
		obj[0] = -1;
	}

	public final void addActiveObject(byte obj[]) {
		// Reuses the first null or finished slot before growing the stack.
		for (short n = 0; n < activeCount; n++)
			if (null == activeObjects[n] || 0 != (activeObjects[n][5] & 0x08)) {
				activeObjects[n] = obj;
				return;
			}
		activeObjects[activeCount++] = obj;
	}

	public final void removeActiveObject(byte obj[]) {
		// Only nulls the slot; activeCount stays, so addActiveObject can reuse it.
		for (short n = 0; n < activeCount; n++)
			if (activeObjects[n] == obj) {
				activeObjects[n] = null;
				break;
			}
	}

	public final void clearTriggerFlags() {
		// Re-arms every trigger on the map; moveHero calls this every 20 successful steps.
		for (short n = 0; n < mapTriggerCount; n++)
			mapTriggers[n][1] &= ~0x01;
	}

	protected final void loadMap(short mapNo) {
		// Hero sprite and collision box sizes are fixed before the resource is read.
		heroSpriteWidth = 20;
		heroSpriteHeight = 35;
		heroWidth = 20;
		heroHeight = 35;
		collideOffsetX = 6;
		collideOffsetY = 24;
		collideWidth = 8;
		collideHeight = 8;
		try {
			DataInputStream in;
			mapData = null;
			System.gc();
			in = new DataInputStream(getClass().getResourceAsStream("/e.oe"));
			// e.oe layout: 3 skipped bytes, a 16-bit trigger count and triggers, map table, start
			// entries, auto-start lists, items, enemies and objects, each section preceded by its
			// count.
			in.read();
			in.read();
			in.read();
			int triggerCount = in.read() * 256 + in.read();
			mapTriggerCount = 0;
			for (int idx = 0; idx < triggerCount; idx++) {
				byte oid = (byte) in.read();
				byte ox = (byte) in.read();
				byte oy = (byte) in.read();
				byte oex = (byte) in.read();
				byte oey = (byte) in.read();
				byte olen = (byte) in.read();
				byte obj[] = new byte[olen + 7];
				obj[0] = oid;
				obj[1] = 0;
				obj[2] = ox;
				obj[3] = oy;
				// Triggers store an extent, turned into an inclusive far corner here: x 3 with
				// extent 2 covers columns 3 to 5.
				obj[4] = (byte) (oex + ox);
				obj[5] = (byte) (oey + oy);
				obj[6] = olen;
				for (int k = 0; k < obj[6]; k++)
					obj[6 + k + 1] = (byte) in.read();
				// Only triggers for the current map or a group with high nibble 0xF are kept.
				if (obj[0] == mapId || (obj[0] & 0xf0) == 0xf0)
					mapTriggers[mapTriggerCount++] = obj;
			}
			int mapCount = in.read();
			// Each map entry is 5 bytes: mapIndex then left, top, right and bottom in tiles; the
			// other entries are skipped.
			in.skipBytes(mapNo * 5);
			mapIndex = in.read();
			mapLeft = in.read() * 16;
			mapTop = in.read() * 16;
			mapRight = in.read() * 16;
			mapBottom = in.read() * 16;
			in.skipBytes((mapCount - 1 - mapNo) * 5);
			int startCount = in.read();
			int startIdx;
			// Start entries are 7 bytes; reading stops at the one for the current stage and map,
			// and otherwise the last entry read stays in effect.
			for (startIdx = 0; startIdx < startCount; startIdx++) {
				int startStage = in.read();
				int startMap = in.read();
				heroX = in.read() * 16;
				heroY = in.read() * 16;
				cameraX = (short) (in.read() * 16);
				cameraY = (short) (in.read() * 16);
				// The camera goes mapStep pixels up and left of the hero, clamped to the map: hero
				// x 160 gives camera x 112 unless that passes a map edge.
				if (heroX - mapStep < mapLeft)
					cameraX = (short) mapLeft;
				else
					cameraX = (short) (heroX - mapStep);
				if (cameraX > mapRight - getWidth() + tileWidth)
					cameraX = (short) (mapRight - getWidth() + tileWidth);
				if (heroY - mapStep < mapTop)
					cameraY = (short) mapTop;
				else
					cameraY = (short) (heroY - mapStep);
				if (cameraY > mapBottom - getHeight() + tileHeight)
					cameraY = (short) (mapBottom - getHeight() + tileHeight);
				heroFacing = (short) in.read();
				if (startStage == stageId && startMap == mapId)
					break;
			}
			in.skipBytes((startCount - 1 - startIdx) * 7);
			int listCount = in.read();
			autoStartLists = new byte[listCount][];
			for (int idx = 0; idx < listCount; idx++) {
				int listLen = in.read();
				autoStartLists[idx] = new byte[listLen];
				in.readFully(autoStartLists[idx], 0, listLen);
			}
			int itemCount = in.read();
			itemIds = new short[itemCount];
			itemPrices = new int[itemCount];
			for (int idx = 0; idx < itemCount; idx++) {
				itemIds[idx] = (short) (in.read() * 256 + in.read());
				// Price is the first byte times 1024 plus the second times 4, so bytes 1 and 10
				// give 1064.
				itemPrices[idx] = in.read() * 1024 + in.read() * 4;
			}
			int enemyCount = in.read();
			enemyLevelByIndex = new short[enemyCount];
			enemyBaseHp = new short[enemyCount];
			monsterNames = new short[enemyCount];
			for (int idx = 0; idx < enemyCount; idx++) {
				monsterNames[idx] = (short) (in.read() * 256 + in.read());
				enemyBaseHp[idx] = (short) in.read();
				enemyLevelByIndex[idx] = (short) in.read();
			}
			spriteCount = 0;
			try {
				// Each object record has id, group, kind and flags, plus sprite bytes when flag
				// 0x02 is set, then a tail that depends on the kind; a failed read simply stops
				// object loading.
				int objectCount = in.read() * 256 + in.read();
				inactiveCount = 0;
				for (int idx = 0; idx < objectCount; idx++) {
					byte obj[] = new byte[27];
					obj[2] = (byte) in.read();
					obj[3] = (byte) in.read();
					obj[4] = (byte) in.read();
					obj[5] = (byte) in.read();
					if ((obj[5] & 0x02) != 0) {
						obj[6] = (byte) in.read();
						obj[9] = (byte) in.read();
						obj[10] = (byte) in.read();
					}
					obj[0] = -1;
					obj[1] = -1;
					// Objects 100 to 103 start with object 95 as owner.
					if (100 == obj[2] || 101 == obj[2] || 102 == obj[2] || 103 == obj[2])
						obj[1] = 95;
					if (3 == obj[4]) {
						obj[11] = (byte) in.read();
						obj[12] = (byte) in.read();
						obj[13] = (byte) in.read();
						for (int k = 0; k < obj[13]; k++) {
							obj[13 + k * 2 + 1] = (byte) in.read();
							obj[13 + k * 2 + 2] = (byte) in.read();
						}
					}
					if (2 == obj[4]) {
						// Dialog tail: text count at [15] with text ids from [16], then picture
						// code [13] and frame [14].
						obj[15] = (byte) in.read();
						for (int k = 0; k < (obj[15] & 0xff); k++)
							obj[15 + k + 1] = (byte) in.read();
						obj[13] = (byte) in.read();
						obj[14] = (byte) in.read();
					}
					if (4 == obj[4]) {
						obj[11] = (byte) in.read();
						obj[12] = (byte) in.read();
						obj[13] = (byte) in.read();
					}
					if (5 == obj[4]) {
						obj[11] = (byte) in.read();
						for (int k = 0; k < obj[11]; k++) {
							obj[11 + k * 2 + 1] = (byte) in.read();
							obj[11 + k * 2 + 2] = (byte) in.read();
						}
					}
					if (14 == obj[4]) {
						obj[11] = (byte) in.read();
						obj[12] = (byte) in.read();
						obj[13] = (byte) in.read();
					}
					if (15 == obj[4]) {
						obj[11] = (byte) in.read();
						for (int k = 0; k < obj[11]; k++)
							obj[11 + k + 1] = (byte) in.read();
					}
					if (17 == obj[4])
						obj[11] = (byte) in.read();
					if (19 == obj[4]) {
						obj[11] = (byte) in.read();
						for (int k = 0; k < (obj[11] & 7); k++)
							obj[12 + k] = (byte) in.read();
					}
					if (16 == obj[4])
						obj[11] = (byte) in.read();
					// Only objects of the current map group or a group with high nibble 0xF are
					// kept.
					if (obj[3] == mapId || (obj[3] & 0xf0) == 0xf0)
						inactiveObjects[inactiveCount++] = obj;
				}
				in.close();
			} catch (Exception ignore) {
			}
			// Objects already recorded as seen start finished, so they do not run or show again.
			for (int idx = 0; idx < inactiveCount; idx++)
				for (int k = 0; k < seenCount; k++)
					if (seenIds[k] == inactiveObjects[idx][2]) {
						inactiveObjects[idx][5] |= 8;
						break;
					}
			System.gc();
			in = new DataInputStream(getClass().getResourceAsStream("/m.om"));
			byte[] head = new byte[4];
			// m.om layout: a 4-byte head whose byte 3 counts walkable tiles, that list, the remap
			// start, then per mapIndex a head and a cols by rows cell block.
			in.readFully(head);
			walkableTiles = new byte[head[3]];
			in.readFully(walkableTiles);
			tileRemapFrom = (byte) in.read();
			for (int idx = 0; idx < mapIndex; idx++) {
				in.readFully(head);
				in.skipBytes(head[2] * head[3]);
			}
			in.readFully(head);
			tileRemapTo = head[0];
			short tileCols = (short) head[2];
			short tileRows = (short) head[3];
			// Only the window between the map bounds is copied, row by row; a source 50 cells wide
			// with top 32 and left 48 starts at offset 50 times 2 plus 3 = 103.
			mapCols = (short) ((mapRight - mapLeft) / 16 + 1);
			mapRows = (short) ((mapBottom - mapTop) / 16 + 1);
			mapData = new byte[mapCols * mapRows];
			int srcOffset = tileCols * (mapTop / 16) + mapLeft / 16;
			in.skipBytes(srcOffset);
			for (int idx = 0; idx < mapRows; idx++) {
				in.readFully(mapData, idx * mapCols, mapCols);
				in.skipBytes(tileCols - mapCols);
			}
			// Cells at or above the remap start shift by tileRemapTo minus tileRemapFrom: with 40
			// and 60, tile 45 becomes 65.
			for (int idx = 0; idx < mapData.length; idx++)
				if ((mapData[idx] & 0x7f) >= tileRemapFrom)
					mapData[idx] = (byte) (mapData[idx] - tileRemapFrom + tileRemapTo);
			in.close();
			System.gc();
		} catch (Exception ignore) {
		}
	}

	public final void loadStrings() {
		// raw holds up to 257 characters; utf has room for three bytes per character at most.
		byte[] raw = new byte[514], utf = new byte[8 * 125];
		DataInputStream in = null;
		try {
			in = new DataInputStream(getClass().getResourceAsStream("/d.od"));
			in.read();
			in.read();
			in.read();
			// d.od: 3 skipped bytes, a 16-bit string total, then blocks of a 16-bit base index, an
			// entry count and entries of a character count followed by that many UTF-16
			// characters.
			int total = in.read() * 256 + in.read();
			for (int pos = 0; pos < total;) {
				int baseIdx = in.read() * 256 + in.read();
				int blockLen = in.read();
				for (int entry = 0; entry < blockLen; entry++) {
					int len = 0;
					int charCount = in.read();
					in.readFully(raw, 0, charCount * 2);
					// little-endian UTF-16 to UTF-8: one byte under 0x80, two under 0x800, else three
					for (short c = 0; c < charCount; c++)
						if (raw[c * 2 + 1] == 0 && raw[c * 2] >= 0) {
							utf[len++] = raw[c * 2];
						} else if ((raw[c * 2 + 1] & 0xf8) == 0) {
							// For U+00E9 (bytes E9 00) the two-byte branch yields C3 A9; a low
							// byte that is 0x80 or more fails the first test as a signed byte.
							utf[len++] = (byte) (0xc0 | (raw[c * 2 + 1] << 2) & 0x1c | (raw[c * 2] >> 6) & 0x03);
							utf[len++] = (byte) (0x80 | raw[c * 2] & 0x3f);
						} else {
							utf[len++] = (byte) (0xe0 | raw[c * 2 + 1] >> 4 & 0xf);
							utf[len++] = (byte) (0x80 | (raw[c * 2 + 1] << 2) & 0x3c | (raw[c * 2] >> 6) & 0x03);
							utf[len++] = (byte) (0x80 | raw[c * 2] & 0x3f);
						}
					utf[len] = 0;
					strings[baseIdx + entry] = new String(utf, 0, len, "UTF-8");
				}
				pos += blockLen;
			}
			in.close();
		} catch (Exception ignore) {
			try {
				in.close();
			} catch (Exception none) {
			}
		}
		// Strings 0 to 3 are handed to other screens and cleared here.
		Hero.introText = strings[0];
		Hero.helpText = strings[1];
		Hero.aboutText = strings[2];
		MainMenu.codePrefix = strings[3];
		strings[0] = null;
		strings[1] = null;
		strings[2] = null;
		strings[3] = null;
	}

	public static final void loadTiles() {
		tileSheet = Hero.loadImage(6);
		// Tiles are cut row-major: a 128 by 96 sheet gives 8 columns and 48 tiles, tile 10 at (32,
		// 16); tile 43 comes from its own image.
		int cols = (tileSheet.getWidth() + 15) / 16;
		int rows = (tileSheet.getHeight() + 15) / 16;
		tiles = new Image[cols * rows];
		for (int idx = 0; idx < cols * rows; idx++)
			if (idx == 43)
				tiles[43] = Hero.loadImage(19);
			else
				tiles[idx] = Image.createImage(tileSheet, (idx % cols) * tileWidth, (idx / cols) * tileHeight, tileWidth,
						tileHeight, 0);
		tileSheet = null;
	}

	public final void enterMap(int stage, int map) {
		// stageId has to be set before loadMap, which picks the start entry by it.
		stageId = (short) stage;
		loadMap((short) map);
		refreshInactiveObjects();
		heroPixelX = (short) heroX;
		heroPixelY = (short) heroY;
	}

	public final boolean isWalkable(int x, int y) {
		// Takes map pixel coordinates; anything outside the map is blocked.
		if (x >= mapLeft && x < mapRight + tileWidth && y >= mapTop && y < mapBottom + tileHeight) {
			byte tile = mapData[mapCols * ((y - mapTop) / tileHeight) + (x - mapLeft) / tileWidth];
			// Map 3 blocks tile 0 everywhere; map 10 blocks it outside columns 9 to 13 and rows 3
			// to 5.
			if (3 == mapId && 0 == tile)
				return false;
			if (10 == mapId && 0 == tile && (x < 9 * tileWidth || x >= 14 * tileWidth || y < 3 * tileHeight
					|| y >= 6 * tileHeight))
				return false;
			for (short n = 0; n < walkableTiles.length; n++)
				if ((tile & 0x7f) == walkableTiles[n])
					return true;
			return false;
		}
		return false;
	}

	public final void drawMapTiles(Graphics graphics) {
		if (needsRedraw) {
			drawTileLayer(graphics, tileWidth, tileHeight, cameraX - mapLeft, cameraY - mapTop, getWidth(),
					getHeight());
			needsRedraw = true;
		}
	}

	public final void drawSprites(Graphics graphics, int limitY, boolean front) {
		for (int n = 0; n < spriteCount; n++) {
			// Removed slots and hidden groups are skipped; front selects sprites whose depth lies
			// below the hero's foot line.
			if (-1 == sprites[n * spriteStride + 0] || (sprites[n * spriteStride + 5] & 0xf0) == 0xf0)
				continue;
			if (front ? sprites[n * spriteStride + 4] > limitY : sprites[n * spriteStride + 4] <= limitY) {
				String text = "";
				int spriteW = 16, spriteH = 16;
				short code = sprites[n * spriteStride + 0];
				if (-4 == code || -7 == code)
					spriteH = 32;
				if (-5 == code) {
					spriteW = heroSpriteWidth;
					spriteH = heroSpriteHeight;
				}
				// Code -11 is a text sprite whose frame is a string index, drawn white on a black
				// box sized to the text.
				if (-11 == code) {
					text = strings[sprites[n * spriteStride + 1]];
					spriteW = Fonts.font.stringWidth(text);
					spriteH = Fonts.font.getHeight();
				}
				// Sprites wholly outside the camera view are skipped; the rest are clipped to
				// their frame size.
				if (sprites[n * spriteStride + 2] > cameraX - spriteW
						&& sprites[n * spriteStride + 2] < cameraX + getWidth()
						&& sprites[n * spriteStride + 3] > cameraY - spriteH
						&& sprites[n * spriteStride + 3] < cameraY + getHeight()) {
					if (-11 == code) {
						graphics.setColor(0);
						graphics.fillRect(sprites[n * spriteStride + 2] - cameraX,
								sprites[n * spriteStride + 3] - cameraY, spriteW, spriteH);
						graphics.setColor(0xffffff);
						graphics.setFont(Fonts.font);
						graphics.drawString(text, sprites[n * spriteStride + 2] - cameraX,
								sprites[n * spriteStride + 3] - cameraY, 20);
					} else {
						Image image = imageForCode(code, sprites[n * spriteStride + 1]);
						int dxAdj = 0;
						short dyAdj = (short) imageOffsetY(code, sprites[n * spriteStride + 1]);
						graphics.setClip(sprites[n * spriteStride + 2] - cameraX,
								sprites[n * spriteStride + 3] - cameraY, spriteW, spriteH);
						if (null != image) {
							// Code -8 draws mirrored.
							if (-8 == code)
								graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR,
										sprites[n * spriteStride + 2] - cameraX - dxAdj,
										sprites[n * spriteStride + 3] - cameraY + dyAdj, 20);
							else
								graphics.drawImage(image, sprites[n * spriteStride + 2] - cameraX - dxAdj,
										sprites[n * spriteStride + 3] - cameraY + dyAdj, 20);
						}
						graphics.setClip(0, 0, getWidth(), getHeight());
					}
				}
			}
		}
	}

	public final boolean scrollCamera(int x, int y, int w, int h) {
		boolean moved = false;
		short startX = cameraX, curX = startX, startY = cameraY, curY = startY;
		// Moves the camera a pixel at a time until the hero box is at least mapStep from every
		// edge or the map edge is reached. On a 176-wide screen, a 20-wide hero at x 150 with
		// camera 0 pulls the camera to 42.
		while (x - curX < mapStep && curX > mapLeft) {
			curX--;
			moved = true;
		}
		while (x - curX > getWidth() - mapStep - w && curX < mapRight - getWidth() + tileWidth) {
			curX++;
			moved = true;
		}
		while (y - curY < mapStep && curY > mapTop) {
			curY--;
			moved = true;
		}
		while (y - curY > getHeight() - mapStep - h && curY < mapBottom - getHeight() + tileHeight) {
			curY++;
			moved = true;
		}
		cameraX += (curX - startX);
		cameraY += (curY - startY);
		if (moved)
			needsRedraw = true;
		return moved;
	}

	public final void resetStats() {
		// Gives hero 0 armour 6, weapon 15, level 1 and no gold or experience; hp and mp follow
		// the level formulas, 55 and 35 at level 1, and hero 1 keeps level 0 here so its maxima
		// are 0.
		equipment[0][0] = 6;
		equipment[0][1] = 15;
		defenseBonus[0] = 2;
		attackBonus[0] = 1;
		expBase[0] = expPerHero[0] = 0;
		gold = 0;
		levels[0] = 1;
		for (int i = 0; i < 2; i++) {
			hpMaxPerHero[i] = hpPerHero[i] = 15 * levels[i] * levels[i] + 40 * levels[i];
			mpMaxPerHero[i] = mpPerHero[i] = 20 * levels[i] * levels[i] + 15 * levels[i];
		}
		for (int i = 0; i < 50; i++)
			inventory[i] = 0;
		// The inventory starts with 5 of item 0.
		inventory[0] = 5;
	}

	public final byte moveHero(int keyCode) {
		int action = Hero.mapKeyToAction(keyCode);
		// Action 1 and 3 keys and non-direction keys return 2 without moving.
		if (1 != action && 3 != action) {
			int gameAction = getGameAction(keyCode);
			short x = heroPixelX, y = heroPixelY;
			// Facing codes: 3 up, 0 down, 1 left, 2 right; each step toggles the walk frame.
			if (Canvas.UP == gameAction) {
				heroFacing = 3;
				y -= moveStep;
				walkFrame = (short) (1 - walkFrame);
			} else if (Canvas.DOWN == gameAction) {
				heroFacing = 0;
				y += moveStep;
				walkFrame = (short) (1 - walkFrame);
			} else if (Canvas.LEFT == gameAction) {
				heroFacing = 1;
				x -= moveStep;
				walkFrame = (short) (1 - walkFrame);
			} else if (Canvas.RIGHT == gameAction) {
				heroFacing = 2;
				x += moveStep;
				walkFrame = (short) (1 - walkFrame);
			} else
				return 2;
			movingFlag = true;
			byte result = 1;
			// hitsTrigger is true when a trigger fired, so the hero does not walk.
			if (!hitsTrigger(x, y)) {
				result |= 2;
				if (tryMove(x, y, keyCode)) {
					stepCounter++;
					// Every 20 moved steps all triggers re-arm.
					if (stepCounter >= 20) {
						clearTriggerFlags();
						stepCounter = 0;
					}
				}
				if (!scrollCamera(heroPixelX, heroPixelY, heroWidth, heroHeight))
					needsRedraw = true;
			} else {
				needsRedraw = true;
			}
			return result;
		}
		return 2;
	}

	protected final boolean hitsTrigger(int x, int y) {
		// Probes from the collision box and from the hero's unshifted x.
		if (fireTriggerAhead(heroFacing, (short) (x + collideOffsetX), (short) (y + collideOffsetY), collideWidth,
				collideHeight))
			return true;
		if (fireTriggerAhead(heroFacing, (short) x, (short) (y + collideOffsetY), collideWidth, collideHeight))
			return true;
		return false;
	}

	public final void drawHero(Graphics graphics) {
		Image sprite;
		int dy, dx;
		if (mapId == 0) {
			// Map 0 draws a placeholder image instead of the walk frames.
			sprite = Hero.placeholderImage;
			dy = 0;
			dx = 0;
		} else {
			// Walk frames are numbered facing times 2 plus walkFrame: facing 2, frame 1 gives
			// frame 5, shifted up 175 pixels.
			sprite = imageForCode(-5, heroFacing * 2 + walkFrame);
			dx = 0;
			dy = imageOffsetY(-5, heroFacing * 2 + walkFrame);
		}
		int screenX = heroPixelX - cameraX, screenY = heroPixelY - cameraY;
		graphics.setClip(screenX, screenY, heroSpriteWidth, heroSpriteHeight);
		graphics.drawImage(sprite, screenX + dx, screenY + dy, 20);
		graphics.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * Moves the hero when both leading corners of the collision box are on walkable tiles; with
	 * canSlide, it slides up to slideStep pixels sideways to get past a corner.
	 */
	public final boolean tryMove(short newX, short newY, int keyCode) {
		// Probes the two corners on the edge the hero is moving into. Moving left to (40, 64) with
		// box offset (6, 24) and size 8 probes (46, 88) and (46, 95).
		int left = newX + collideOffsetX, top = newY + collideOffsetY;
		int x1, y1, x2, y2;
		short stepX, stepY;
		// probe the two corners on the leading edge of the collision box
		if (newX - heroPixelX < 0) {
			x1 = left;
			y1 = top;
			x2 = x1;
			y2 = y1 + collideHeight - 1;
			stepX = 0;
			stepY = slideStep;
		} else if (newY - heroPixelY < 0) {
			x1 = left;
			y1 = top;
			x2 = x1 + collideWidth - 1;
			y2 = y1;
			stepY = 0;
			stepX = slideStep;
		} else if (newX - heroPixelX > 0) {
			x1 = left + collideWidth - 1;
			y1 = top;
			x2 = x1;
			y2 = y1 + collideHeight - 1;
			stepX = 0;
			stepY = slideStep;
		} else if (newY - heroPixelY > 0) {
			x1 = left;
			y1 = top + collideHeight - 1;
			x2 = x1 + collideWidth - 1;
			y2 = y1;
			stepY = 0;
			stepX = slideStep;
		} else {
			return false;
		}
		boolean walkA = isWalkable(x1, y1), walkB = isWalkable(x2, y2);
		if (false == walkA || false == walkB) {
			if (!canSlide)
				return false;
			// The slide search tries offsets from 0 toward slideStep on both sides and gives up
			// once the shift reaches 0.
			int shiftX = stepX, shiftY = stepY;
			while (shiftX != 0 || shiftY != 0) {
				boolean p1 = isWalkable(x1 + stepX - shiftX, y1 + stepY - shiftY);
				boolean p2 = isWalkable(x2 + stepX - shiftX, y2 + stepY - shiftY);
				if (false != p1 && false != p2) {
					newX += stepX - shiftX;
					newY += stepY - shiftY;
					break;
				}
				p1 = isWalkable(x1 - stepX + shiftX, y1 - stepY + shiftY);
				p2 = isWalkable(x2 - stepX + shiftX, y2 - stepY + shiftY);
				if (false != p1 && false != p2) {
					newX -= stepX - shiftX;
					newY -= stepY - shiftY;
					break;
				}
				if (stepX > 0)
					shiftX--;
				if (stepY > 0)
					shiftY--;
			}
			if (shiftX == 0 && shiftY == 0)
				return false;
		}
		boolean moved = false;
		// Each axis updates only when the sprite stays inside the map's pixel extent and actually
		// changes.
		if (newX >= mapLeft && newX + heroWidth <= mapLeft + mapCols * tileWidth && newX != heroPixelX) {
			moved = true;
			heroPixelX = newX;
		}
		if (newY >= mapTop && newY + heroHeight <= mapTop + mapRows * tileHeight && newY != heroPixelY) {
			moved = true;
			heroPixelY = newY;
		}
		return moved;
	}

	public final short calcEnemyHp(short enemyIdx) {
		// Base 3 gives 20 times 9 = 180.
		return (short) (20 * enemyBaseHp[enemyIdx] * enemyBaseHp[enemyIdx]);
	}

	public final int calcAttackDamage(short enemyIdx, short actionType) {
		short enemyBase = enemyBaseHp[enemyIdx];
		// Uses hero 0's level only. Action 99 and skill 1 keep this first formula; the other
		// skills use capped quadratics. Level 2, bonus 15 gives 18, and against base 3 that
		// becomes 18 times 2 / 3 = 12.
		int damage = (levels[0] * levels[0] + 6 * levels[0]) * (100 + attackBonus[0]) / 100;
		if (actionType == actionAttack) {
			damage = 5 * levels[0] * levels[0] + 10 * levels[0];
			if (damage > 715)
				damage = 715;
		} else if (actionType == actionItem) {
			damage = 5 * levels[0] * levels[0] + 23 * levels[0] + 100;
			if (damage > 1244)
				damage = 1244;
		} else if (actionType == actionRun) {
			damage = 6 * levels[0] * levels[0] + 11 * levels[0] + 350;
			if (damage > 1865)
				damage = 1865;
		} else if (actionType == actionGuard) {
			damage = 7 * levels[0] * levels[0] + 500;
			if (damage > 2523)
				damage = 2523;
		}
		damage = damage * levels[0] / enemyBase;
		if (damage < 0)
			damage = 0;
		return damage;
	}

	public final int calcEnemyDamage(short enemyIdx, short actionType, int heroIdx) {
		// Uses hero 0's level and defence only: base 3 at level 2 with defence 2 gives 30, then 30
		// times 118 / 100 = 35; from level 4 the base multiplies in again.
		int baseDmg = enemyBaseHp[enemyIdx] * 20 / levels[0];
		int scaled;
		if (levels[0] < 4)
			scaled = baseDmg;
		else
			scaled = baseDmg * enemyBaseHp[enemyIdx];
		int total = scaled * (120 - defenseBonus[0]) / 100;
		if (total < 0)
			total = 0;
		if (total > 30000)
			total = 30000;
		return total;
	}

	public final short getSkillCost(short actionType) {
		// Level is capped per skill: skill 0 at level 5 costs 75 + 95 + 100 = 270; skill 1 costs
		// 200 and action 99 costs nothing.
		int lv = levels[0];
		if (actionType == actionAttack) {
			if (lv > 10)
				lv = 10;
			return (short) (3 * lv * lv + 19 * lv + 100);
		} else if (actionType == actionItem) {
			if (lv > 14)
				lv = 14;
			return (short) (4 * lv * lv + 19 * lv + 300);
		} else if (actionType == actionRun) {
			if (lv > 16)
				lv = 16;
			return (short) (3 * lv * lv + 10 * lv + 900);
		} else if (actionType == actionGuard) {
			if (lv > 21)
				lv = 21;
			return (short) (4 * lv * lv + 10 * lv + 1500);
		} else if (actionType == actionMagic)
			return 200;
		return 0;
	}

	public final int calcExpReward(short enemyIdx) {
		// Multiplies 5 by 3 base times, then halves base times: base 3 gives 135, then 67, 33, 16.
		int power = 5;
		for (short n = 0; n < enemyBaseHp[enemyIdx]; n++)
			power *= 3;
		for (short n = 0; n < enemyBaseHp[enemyIdx]; n++)
			power /= 2;
		return power;
	}

	public final String gainExperience(int amount, int heroIdx) {
		// The needed total sums a cost for every level up to the current one; level 1 needs 49 (12
		// times 4090 / 1000). At most one level is gained per call.
		expPerHero[heroIdx] += amount;
		String msg = "\u83b7\u5f97" + amount + "\u70b9\u7ecf\u9a8c";
		int needed = 0;
		// total experience needed to pass the current level
		for (int lv = 1; lv < levels[heroIdx] + 1; lv++) {
			int next = lv + 1;
			int cost = next * next * (next + 1);
			int unit = 800;
			for (int step = 1; step < next; step++)
				unit = unit * (165 + next) / 150;
			needed += cost * (unit + 3200) / 1000;
		}
		int newLevel = levels[heroIdx] + 1;
		if (expPerHero[heroIdx] >= needed) {
			// Raising hp and mp maxima also refills them: level 2 gives 120 hp and 110 mp.
			hpMaxPerHero[heroIdx] = hpPerHero[heroIdx] = 15 * newLevel * newLevel + 30 * newLevel;
			mpMaxPerHero[heroIdx] = mpPerHero[heroIdx] = 20 * newLevel * newLevel + 15 * newLevel;
			msg += "\u3002" + heroNames[0] + "\u5347\u4e3a" + newLevel + "\u7ea7";
			// Skills whose level falls between the old level (exclusive) and the new one are
			// learned and named in the message.
			for (int s = 0; s < skillLevels.length; s++)
				if (skillLevels[s] > levels[heroIdx] && skillLevels[s] <= newLevel) {
					skills[heroIdx][learnedSkillCount[heroIdx]] = (short) s;
					learnedSkillCount[heroIdx]++;
					String skillName;
					int indexOf = strings[skillNameIds[s]].indexOf("/n");
					if (indexOf == -1)
						skillName = strings[skillNameIds[s]];
					else
						skillName = strings[skillNameIds[s]].substring(indexOf + 2);
					msg = msg + "\uff0c\u5b66\u4f1a" + skillName;
				}
			levels[heroIdx] = newLevel;
			return msg;
		}
		return msg;
	}

	public final short applyItemEffect(short itemId, int heroIdx) {
		// Items 16 and 17 return -2 without being used; with none in stock 0 is returned.
		if (itemId == 17 || itemId == 16)
			return -2;
		if (inventory[itemId] <= 0)
			return 0;
		// equipment bonuses: negative values are armour, positive are weapons
		byte effects[] = new byte[] { -5, -10, -20, -30, -50, 15, 20, 30, 80, 5 };
		inventory[itemId]--;
		// Items 6 to 15 equip: a negative effect sets the defence bonus and replaces the armour, a
		// positive one the attack bonus and the weapon, returning the old piece to the inventory.
		// Item 7 gives defence 10.
		if (itemId > 5 && itemId < 16) {
			if (effects[itemId - 6] < 0) {
				defenseBonus[heroIdx] = (short) -effects[itemId - 6];
				inventory[equipment[heroIdx][0]]++;
				equipment[heroIdx][0] = itemId;
			} else {
				attackBonus[heroIdx] = (short) effects[itemId - 6];
				inventory[equipment[heroIdx][1]]++;
				equipment[heroIdx][1] = itemId;
			}
			return -1;
		} else {
			int gain = 0;
			// Items 0, 2 and 4 heal 50, 100 or 30% of max hp, capped at the hp missing and flagged
			// with 0x8000; items 1, 3 and 5 restore 300, 500 or 30% of max mp, capped.
			if (itemId == 0 || itemId == 2 || itemId == 4) {
				int heal = 50;
				if (itemId == 2)
					heal = 100;
				if (itemId == 4)
					heal = hpMaxPerHero[heroIdx] * 30 / 100;
				if (hpMaxPerHero[heroIdx] - hpPerHero[heroIdx] < heal)
					heal = (short) (hpMaxPerHero[heroIdx] - hpPerHero[heroIdx]);
				hpPerHero[heroIdx] += heal;
				gain = heal | 0x8000;
			}
			if (itemId == 1 || itemId == 3 || itemId == 5) {
				gain = 300;
				if (itemId == 3)
					gain = 500;
				if (itemId == 5)
					gain = mpMaxPerHero[heroIdx] * 30 / 100;
				if (mpMaxPerHero[heroIdx] - mpPerHero[heroIdx] < gain)
					gain = (short) (mpMaxPerHero[heroIdx] - mpPerHero[heroIdx]);
				mpPerHero[heroIdx] += gain;
			}
			return (short) gain;
		}
	}

	public final boolean saveGame() {
		RecordStore store = null;
		try {
			// Creating the store first lets the delete succeed when none exists; the new store
			// then holds a single record.
			RecordStore.openRecordStore("Hero", true).closeRecordStore();
			RecordStore.deleteRecordStore("Hero");
			store = RecordStore.openRecordStore("Hero", true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream stream1 = new DataOutputStream(stream);
			// Field order here must match loadGame exactly.
			stream1.writeShort(stageId);
			stream1.writeShort(mapId);
			stream1.writeShort(cameraX);
			stream1.writeShort(cameraY);
			stream1.writeShort(heroPixelX);
			stream1.writeShort(heroPixelY);
			stream1.writeShort(heroFacing);
			stream1.writeInt(gold);
			for (int i = 0; i < 2; i++) {
				stream1.writeInt(hpMaxPerHero[i]);
				stream1.writeInt(hpPerHero[i]);
				stream1.writeInt(mpMaxPerHero[i]);
				stream1.writeInt(mpPerHero[i]);
				stream1.writeInt(levels[i]);
				stream1.writeInt(mpBase[i]);
				stream1.writeInt(expPerHero[i]);
				stream1.writeInt(expBase[i]);
				for (int j = 0; j < 2; j++)
					stream1.writeShort(equipment[i][j]);
				stream1.writeShort(attackBonus[i]);
				stream1.writeShort(defenseBonus[i]);
				stream1.writeShort(learnedSkillCount[i]);
				for (short s = 0; s < learnedSkillCount[i]; s++)
					stream1.writeShort(skills[i][s]);
			}
			for (int i = 0; i < 50; i++)
				stream1.writeShort(inventory[i]);
			stream1.writeShort(seenCount);
			for (short s = 0; s < seenCount; s++)
				stream1.writeByte(seenIds[s]);
			stream.flush();
			byte[] bytes = stream.toByteArray();
			store.addRecord(bytes, 0, bytes.length);
			stream.close();
			stream1.close();
			store.closeRecordStore();
			return true;
		} catch (Exception ignore) {
			try {
				store.closeRecordStore();
			} catch (Exception none) {
			}
			return false;
		}
	}

	public final boolean loadGame() {
		// Reads the first record in the order saveGame wrote it; false when the store is empty or
		// any read fails.
		try {
			RecordStore store = RecordStore.openRecordStore("Hero", true);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			if (enumeration.numRecords() == 0) {
				enumeration.destroy();
				store.closeRecordStore();
				return false;
			}
			byte bytes[] = enumeration.nextRecord();
			ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
			DataInputStream stream1 = new DataInputStream(stream);
			stageId = stream1.readShort();
			mapId = stream1.readShort();
			cameraX = stream1.readShort();
			cameraY = stream1.readShort();
			heroPixelX = stream1.readShort();
			heroPixelY = stream1.readShort();
			heroFacing = stream1.readShort();
			gold = stream1.readInt();
			for (int i = 0; i < 2; i++) {
				hpMaxPerHero[i] = stream1.readInt();
				hpPerHero[i] = stream1.readInt();
				mpMaxPerHero[i] = stream1.readInt();
				mpPerHero[i] = stream1.readInt();
				levels[i] = stream1.readInt();
				mpBase[i] = stream1.readInt();
				expPerHero[i] = stream1.readInt();
				expBase[i] = stream1.readInt();
				for (int j = 0; j < 2; j++)
					equipment[i][j] = stream1.readShort();
				attackBonus[i] = stream1.readShort();
				defenseBonus[i] = stream1.readShort();
				learnedSkillCount[i] = stream1.readShort();
				for (int j = 0; j < learnedSkillCount[i]; j++)
					skills[i][j] = stream1.readShort();
			}
			for (int i = 0; i < 50; i++)
				inventory[i] = stream1.readShort();
			seenCount = stream1.readShort();
			for (int i = 0; i < seenCount; i++)
				seenIds[i] = stream1.readByte();
			stream.close();
			stream1.close();
			enumeration.destroy();
			store.closeRecordStore();
			return true;
		} catch (Exception ignore) {
			return false;
		}
	}

	public final void markObjectSeen(byte obj[]) {
		// Marks the object finished and adds its id once.
		obj[5] |= 8;
		short n;
		for (n = 0; n < seenCount && seenIds[n] != obj[2]; n++)
			;
		if (n == seenCount) {
			seenIds[seenCount++] = obj[2];
		}
	}

	public final void nextLivingHero() {
		// Needs at least one hero with fallenFlags other than -1, or the loop does not end.
		do {
			activeHero++;
			if (activeHero >= partySize)
				activeHero = 0;
		} while (-1 == fallenFlags[activeHero]);
	}

	public final void fillBuyMenu(byte[] obj, byte[] source) {
		// The source's [11] counts items with their indices from [12]; each row gets its label
		// index and the item index, the list's owner becomes the source, and an out-of-range
		// selection resets to the top.
		for (byte idx = 0; idx < source[11]; idx++) {
			itemLabels[idx] = strings[itemIds[source[11 + idx + 1]]] + "   " + itemPrices[source[11 + idx + 1]];
			obj[11 + idx * 2 + 1] = idx;
			obj[11 + idx * 2 + 2] = source[11 + idx + 1];
		}
		obj[11] = source[11];
		obj[1] = source[2];
		if (selectedRow >= source[11]) {
			selectedRow = 0;
			firstVisibleRow = 0;
		}
	}

	public final void fillSellMenu(byte[] obj, byte[] source) {
		// Lists every stocked item with its count, and resets the selection when the list shrank
		// below it.
		textMessage = "\u6ca1\u6709\u53ef\u5356\u7269\u54c1";
		byte count = 0;
		for (byte idx = 0; idx < 50; idx++)
			if (inventory[idx] > 0) {
				itemLabels[count] = strings[itemIds[idx]] + "\uff1a" + inventory[idx] + " \u4e2a";
				obj[11 + count * 2 + 1] = count;
				obj[11 + count * 2 + 2] = idx;
				count++;
			}
		obj[11] = count;
		obj[1] = source[2];
		if (selectedRow >= count) {
			selectedRow = 0;
			firstVisibleRow = 0;
		}
	}

	public final void drawMinimap(Graphics graphics) {
		if (!minimapOn)
			return;
		if (hasPendingMenu())
			return;
		int radius = 8;
		// Covers 17 by 17 tiles starting 8 left and up of the hero, clamped to the map; hero
		// column 20 with left 0 starts at 12. Walkable cells become 2-pixel dots at the top-right.
		int minCol = (heroPixelX / tileWidth - radius < mapLeft / tileWidth) ? (mapLeft / tileWidth)
				: (heroPixelX / tileWidth - radius);
		int maxCol = (minCol + 2 * radius > mapRight / tileWidth) ? (mapRight / tileWidth) : minCol + 2 * radius;
		int minRow = (heroPixelY / tileHeight - radius < mapTop / tileHeight) ? (mapTop / tileHeight)
				: (heroPixelY / tileHeight - radius);
		int maxRow = (minRow + 2 * radius > mapBottom / tileHeight) ? (mapBottom / tileHeight)
				: minRow + 2 * radius;
		int cell = 2, originX = getWidth() - radius * 2 * cell - 1, originY = 0;
		int dot = 2;
		graphics.setColor(0xffffff);
		for (int row = minRow; row <= maxRow; row++)
			for (int col = minCol; col <= maxCol; col++)
				if (isWalkable(col * tileWidth, row * tileHeight))
					graphics.fillRect(originX + (col - minCol) * cell, originY + (row - minRow) * cell, dot, dot);
		graphics.setColor(0xff0000);
		graphics.fillRect(originX + (heroPixelX / tileWidth - minCol) * cell,
				originY + (heroPixelY / tileHeight - minRow) * cell, cell * heroSpriteWidth / tileWidth,
				cell * heroSpriteHeight / tileHeight);
	}

	public final void pickNextHero(byte[] obj) {
		int idx;
		// When every living hero has acted, the enemy turn (state 5) follows; otherwise the
		// command choice resumes with the next living hero.
		for (idx = 0; idx < partySize && (-1 == fallenFlags[idx] || 0 != (actedFlags[idx] & 0x01)); idx++)
			;
		if (idx == partySize)
			obj[7] = 5;
		else {
			obj[7] = 1;
			nextLivingHero();
		}
	}

	public final void healTarget(int amount) {
		// Caps the heal at the target's missing hp and flags it as a heal for the display.
		lastGain = (short) amount;
		if (lastGain > hpMaxPerHero[targetHero] - hpPerHero[targetHero])
			lastGain = (short) (hpMaxPerHero[targetHero] - hpPerHero[targetHero]);
		hpPerHero[targetHero] += lastGain;
		lastGain |= 0x8000;
	}

	public final void spawnTriggerObjects(int stage, int map) {
		// Every list matching the stage and map pushes its objects that are not finished; each
		// listed id must be loaded.
		for (int n = 0; n < autoStartLists.length; n++)
			if (stage == (autoStartLists[n][0] & 0xff) && map == (autoStartLists[n][1] & 0xff))
				for (int k = 0; k < autoStartLists[n].length - 2; k++) {
					byte obj[] = findObjectById(autoStartLists[n][2 + k]);
					if ((obj[5] & 0x08) == 0)
						addActiveObject(obj);
				}
	}

	public final void drawLoadingEffect(Graphics graphics) {
		// Ten copies of image 18, 22 pixels apart, travel around a closed loop of two rows; shift
		// runs 0 to 20 over 11 frames.
		int shift = animFrame % 11 * 2;
		for (int slot = 9; slot >= 0; slot--) {
			int x, y;
			if (slot == 9) {
				x = 1 + shift;
				y = 11 - shift / 2;
			} else if (slot == 4) {
				x = 111 - shift;
				y = 11 + shift / 2;
			} else if (slot == 3) {
				x = (slot + 1) * 22 + shift;
				y = shift / 2;
			} else if (slot == 8) {
				x = (9 - slot) * 22 - shift;
				y = 22 - shift / 2;
			} else if (slot < 4) {
				x = (slot + 1) * 22 + shift;
				y = 0;
			} else {
				x = (9 - slot) * 22 - shift;
				y = 22;
			}
			graphics.drawImage(Hero.loadImage(18), x + 26 + 32, y, 20);
		}
	}

	boolean isDpadShown() {
		// The pad shows when no event is pending or a list is on top.
		byte type = getActiveKind();
		if (type == 8 || type == -1)
			return true;
		return false;
	}

	boolean handleBattleTouch(int x, int y) {
		if (getActiveKind() != 3)
			return false;
		int barY = getHeight() - Hero.images[8].getHeight();
		for (short slot = 0; slot < commandCount; slot++)
			if (x > 35 + 49 * slot && x < 35 + 49 * slot + 46 && y > barY + 14 && y < barY + 25) {
				menuCursor = slot;
				if (!dragging)
					keyPressed(-5);
				return true;
			}
		return false;
	}

	boolean handleDialogTouch(int x, int y) {
		if (getActiveKind() != 2)
			return false;
		// A tap inside the dialog panel sends code -6 unless dragging.
		if (x > 4 && x < 4 + panelWidth && y > panelY && y < panelY + panelHeight) {
			if (!dragging)
				keyPressed(-6);
			return true;
		}
		return false;
	}

	boolean handleTouchList(int x, int y) {
		if (getActiveKind() != 8)
			return false;
		byte[] obj = getActiveObject();
		// Rows are hit-tested in the left half of the screen; a tap selects and confirms with -5,
		// a drag only selects.
		for (int k = firstVisibleRow; k < firstVisibleRow + maxVisibleRows && k < obj[11]; k++)
			if (x > menuLeft + menuTextX && x < getWidth() / 2
					&& y > menuOffsetY + menuStartY + (k - firstVisibleRow) * menuRowHeight
					&& y < menuOffsetY + menuStartY + (k + 1 - firstVisibleRow) * menuRowHeight) {
				selectedRow = (short) k;
				if (!dragging)
					keyPressed(-5);
				return true;
			}
		return false;
	}

	byte getActiveKind() {
		// -1 means no unfinished active object.
		byte[] obj = getActiveObject();
		if (null == obj)
			return -1;
		return obj[4];
	}

	byte[] getActiveObject() {
		if (activeCount <= 0)
			return null;
		int idx;
		// Same rule as handleMenuKey: the topmost object that is non-null and not finished.
		for (idx = activeCount - 1; idx >= 0
				&& (null == activeObjects[idx] || 0 != (activeObjects[idx][5] & 0x08)); idx--)
			;
		if (idx < 0)
			return null;
		return activeObjects[idx];
	}
}
