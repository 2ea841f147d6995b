/*
 * Runs a timed 8×8 match-three gem game on a full-screen GameCanvas, driven by the integer state
 * field that render, keyPressed and run all switch on. The first key press starts a loader thread:
 * it loads images, builds the bitmap fonts, lays out panels and menus, restores any saved game and
 * plays the splash. A separate game thread then runs startLevel's frame loop, which steps through
 * reveal, slide, blink and drop states while keyPressed only queues moves by changing state. The
 * board, falling and locked grids and the off-screen buffer image are shared by both threads;
 * negative board values mark gems already matched and waiting for removal. Settings persist in
 * record store "A" and one saved game in record store "B".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Canvas whose state values mean, by their use in render and keyPressed: 0 start prompt, 1 splash
 * slide, 2 logo, 3 menu, 4 options over the menu, 5 board waiting for input, 6 board covered while
 * paused, 7 pause menu, 8 options over the pause menu, 9 board reveal, 10 to 13 swap slides left,
 * right, up and down, 14 blinking matches, 15 dropping gems, 16 mode selection, 17 time up, 18
 * level info, 19 no-moves message, 20 and 21 paged text over the menu or the paused board.
 */
public final class GemCanvas extends GameCanvas implements Runnable {

	/**
	 * Set while the game loop must idle; loadGame also sets it to signal a restored save, so a
	 * game thread started from the menu continues that save through startLevel(!paused).
	 */
	public boolean paused = false;

	private boolean initialized = false;
	/**
	 * The loop in startLevel keeps running only while this field holds its own thread, so
	 * assigning null or a new Thread ends any earlier loop after its current frame.
	 */
	public static Thread gameThread = null;
	private Image logoImage = null, titleImage = null;

	/** menu layout */
	private int    iconX = 0, iconY = 0;
	private int    menuX = 0, menuY = 0, optionsY = 0;
	private int    menuWidth = 0, menuHeight = 0, optionsHeight = 0;
	private int    itemX = 0;
	public  int    selected = 0;
	private int    optionsSelected = 0, cursorX = 0;
	/**
	 * selectedY and optionsCursorY are the y positions where render draws the menu pointers.
	 */
	public  int    selectedY = 0, optionsCursorY = 0, state = 0;
	private int    volume = 0;
	private Player music = null;
	private boolean vibrateOn = true;
	public String[] items = null;
	private String[] mainItems = null, savedGameItems = null;
	public String[] pauseItems = null;
	private String[] optionsItems = null;

	/**
	 * Loaded in order into images by run. By use, index 0 is the menu icon, 1 the gem sheet, 2 the
	 * cell cursor sheet, 3 the 3×3 frame tile sheet, 4 and 10 the digit and text font strips, 5
	 * and 6 the header icons before the seconds and the moves, 7 the background, 8 the pointer and
	 * 9 the menu item bar. A file that fails to load leaves its slot null.
	 */
	private static final String[] imageNames = {"lm", "d", "c", "m", "n", "h", "d1", "b", "d2", "i", "f"};
	private Image images[] = new Image[imageNames.length];

	/** board */
	private Image buffer = null;
	/**
	 * timerStart holds the level's start time in milliseconds while playing, but the elapsed
	 * milliseconds while paused; pauseGame and resumeGame convert between the two forms.
	 */
	private long  timerStart = 0, lastFrameTime = 0;
	/**
	 * splashStep runs from 1 to 10 during each splash slide; gemKinds, 6 or 7 as set by
	 * setupLevel, bounds the ordinary gem values 1..gemKinds.
	 */
	private int   splashStep = 0, possibleMoves = 0, gemKinds = 0;
	/**
	 * flashCount counts blink frames up to 6; level starts at 0 and indexes setupLevel's table.
	 */
	private int   flashCount = 0, gemSize = 0, level = 0;
	private int   cellWidth = 0, cellHeight = 0, panelX = -1, panelY = -1, panelW = 0, panelH = 0;
	/**
	 * movesLeft is decremented by collectGem: in mode 0 once per cleared gem, stopping at 0; in
	 * mode 1 once per cell cleared for the first time, starting from 64.
	 */
	private int   secondsLeft = 0, movesLeft = 0, cursorSize = 0, cursorCol = 0, cursorRow = 0;
	private int   cellSize = 0, dialogX = -1, dialogY = -1, dialogW = 0, dialogH = 0;
	private int   linesPerPage = 0, textTop = 0, mode = 0;
	private int   gameOverX = 0, gameOverY = 0, gameOverW = 0, gameOverH = 0, pageIndex = 0, pageCount = 0;
	private int   movesX = 0, titleX = 0, titleY = 0, titleW = 0, titleH = 0, score = 0;
	private int   recordsX = -1, recordsY = -1, recordsW = 0, recordsH = 0;
	private int   animStep = 0, slideX = 0, slideY = 0, dropOffset = 0;
	/**
	 * slideSpeed is the pixels moved per frame, a quarter of a cell, so four frames move one cell;
	 * slideSteps and modeSlideSteps are the step counts handed to TweenThread for the menu and
	 * mode pointers.
	 */
	private int   slideSpeed = 0, slideSteps = 5, modeSlideSteps = 7;
	private int   boardX = 0, boardY = 0, frameDelay = 0, timeLimit = 0;
	/**
	 * needsRedraw makes drawBoard repaint the background and header, otherwise only the board
	 * buffer and overlays are drawn again; ready is false while a game loop is running.
	 */
	private boolean blinkOn = false, swapPending = false, ready = true, needsRedraw = true;
	/**
	 * moveRejected marks the return slide after a swap that formed no line; hasDiagonals enables
	 * diagonal lines; noMovesShown limits the no-moves message to once per countPossibleMoves.
	 */
	private boolean moveRejected = false, hasDiagonals = false, noMovesShown = false;
	private boolean keysLocked = false;
	public boolean fromGame = false;
	/**
	 * board[row][col] holds 1..gemKinds for ordinary gems, 8..12 for special gems from randomGem,
	 * and the negated value for a gem that is matched and waiting to drop.
	 */
	private int     board[][];
	/**
	 * During the reveal each cell is 0 hidden, 1 lit this frame or 2 revealed; revealBoard sets it
	 * to null when done and other paths replace it with a fresh zeroed grid.
	 */
	private int     matchMarks[][] = null;
	/**
	 * falling marks cells whose gem moves down one row in the current drop step; locked, in mode
	 * 1, marks cells cleared at least once and selects cursor frame 2 instead of 3 under them.
	 */
	private boolean falling[][], locked[][];
	/**
	 * popups holds NumberCell score labels; lines holds the wrapped text of whichever dialog is
	 * open; tutorialA and tutorialB hold the wrapped texts of the mode selection screen.
	 */
	private Vector  popups = null, lines = null, tutorialA = null, tutorialB = null;
	private Random  random = new Random();

	/** game objects */
	private BitmapFont bigFont = null, textFont = null;
	private Board records = null;

	/** loading images */
	private boolean imageLoadFailed = false;
	/**
	 * Static, so if run enters the loading loop again it resumes at the next image not yet loaded.
	 */
	private static int imageLoadIndex = 0;

	/** drawing */
	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	/**
	 * One particle burst per board cell, created when a matched gem is removed and dropped once
	 * its update returns 0.
	 */
	private Confetti particles[][] = new Confetti[8][8];
	/**
	 * Seven colour triples; blinkMatches uses row v-1 for an ordinary gem of value v and a random
	 * row for special gems.
	 */
	private int[][]  particleColors = {
		{0xf47e00, 0xc3b500, 0xffffff},
		{0xdd3892, 0x9f125f, 0xffffff},
		{0xba78f8, 0x6d3e98, 0xffffff},
		{0x8de162, 0x379109, 0xffffff},
		{0x779bde, 0x294e91, 0xffffff},
		{0x43cabf, 0x17af9e, 0xffffff},
		{0xb0b0b0, 0x6d6d6d, 0xffffff}};

	/**
	 * Id of the single settings record in store "A", found by the constructor or returned by
	 * addRecord in saveSettings.
	 */
	private static int recordId = 0;
	{ board = new int[8][8]; falling = new boolean[8][8]; locked = new boolean[8][8]; }

	/**
	 * Requests full-screen mode, loads the two splash images and reads the settings; state starts
	 * at 0, the prompt screen, and nothing else loads until the first key starts the loader
	 * thread.
	 */
	public GemCanvas() {
		super(false);
		setFullScreenMode(true);
		// check entries
		int i = 1;
		try {
			InputStream is;
			while ((is = getClass().getResourceAsStream("/b" + i + ".png")) != null) {
				i++;
				is.close();
			}
		} catch (Exception e) {}
		// splash images
		try{
			titleImage = Image.createImage("/l.png");
		} catch(Exception e){}
		// If the first logo image fails to load, imageLoadFailed makes run skip the first slide
		// and the fallback image is used instead.
		try {
			logoImage = Image.createImage("/pow.png");
		} catch(Exception e){
			imageLoadFailed = true;
			try {
				logoImage = Image.createImage("/s.png");
			} catch(Exception e2){}
		}
		// try to read settings
		RecordStore rs = null;
		// The record holds an int volume followed by a boolean vibrate flag, the same layout the
		// options back button and saveSettings write. Any failure, such as the store not existing
		// yet, falls back to saveSettings, which recreates it from the current field values
		// (volume 0, vibrate on).
		try {
			// record 1 - volume, vibrate y/n
			rs        = RecordStore.openRecordStore("A", false);
			recordId  = rs.enumerateRecords(null, null, false).nextRecordId();
			// read volume
			byte data[]        = rs.getRecord(recordId);
			DataInputStream di = new DataInputStream(new ByteArrayInputStream(data));
			volume             = di.readInt();
			vibrateOn          = di.readBoolean();
			rs.closeRecordStore();
		} catch (Exception e) { saveSettings(); }
		finally { try { rs.closeRecordStore(); } catch (Throwable t) { } rs = null;}
		state = 0;
	}

	private void vibrate() {
		if (!vibrateOn) return;
		try {Display.getDisplay(GameMidlet.instance).vibrate(150);} catch (Exception e) {}
	}

	/** PLAY BACKGROUND */
	private void startMusic() {
		// Any exception, including music still being null after a failed load, is ignored;
		// stopMusic and setVolume behave the same way.
		try { music.start(); } catch (Exception e) {}
	}

	/** STOP BACKGROUND */
	public final void stopMusic() {
		try { music.stop(); } catch (Exception e) {}
	}

	/** MAX value equals 100 */
	private void setVolume(final int level) {
		// The level is passed straight to the player's VolumeControl; callers pass values from 0
		// to 100.
		try {
			VolumeControl vc = (VolumeControl)music.getControl("VolumeControl");
			                   vc.setLevel(level);
		} catch (Exception e) {}
	}

	/**
	 * Places the current items menu and the icon vertically and puts the cursor back on the
	 * selected item, so it must be called again whenever items or selected changes.
	 */
	public final void layoutMenu() {
		menuX      = Resources.width / 2 - menuWidth / 2;
		// Item bars plus the gaps between them plus one frame tile above and below: bars 16 px
		// high, 5 items, itemSpacing 8 and cellHeight 6 give 80 + 32 + 12 = 124.
		menuHeight = (images[9].getHeight() * items.length) + (itemSpacing * (items.length - 1)) + (cellHeight << 1);
		// set first position
		if (images[0] != null) {
			// When menu and icon together are taller than the screen, the menu's own frame rows
			// absorb the overflow: if even dropping both frame rows does not fit, the icon is
			// hidden and the menu centred; if dropping one fits, the menu sits at the bottom and
			// the icon at the top overlaps its top frame; otherwise the menu is moved down one
			// more tile.
			if ((menuHeight + images[0].getHeight()) > Resources.height) {
				if ((menuHeight + images[0].getHeight() - (cellHeight << 1)) > Resources.height) {
					menuY = Resources.height / 2 - menuHeight / 2;
					iconY = -1;
				// - cellHeight
				} else if ((menuHeight + images[0].getHeight() - cellHeight) <= Resources.height) {
					menuY = Resources.height - menuHeight;
					iconY = 0;
				// - cellHeight *2
				} else if ((menuHeight + images[0].getHeight() - (cellHeight << 1)) <= Resources.height) {
					menuY = (Resources.height - menuHeight) + cellHeight;
					iconY = 0;
				}
			} else {
				// in center
				// free space in height
				int freeSpace = Resources.height - (menuHeight + images[0].getHeight());
				// The gap between icon and menu is half the spare height, capped at the icon
				// height. Continuing the example with a 40 px icon on a 208 px screen: spare 44,
				// gap 22, iconY = 104 - 93 = 11 and menuY = 73, so the menu ends at 197.
				int padding   = freeSpace / 2;
				if (padding > images[0].getHeight()) padding = images[0].getHeight();
				iconY = (Resources.height / 2 - ((images[0].getHeight() + menuHeight + padding) / 2));
				menuY = iconY + images[0].getHeight() + padding;
			}
		} else {
			// Without an icon image the menu is centred, and iconY -1 tells render not to draw the
			// icon.
			iconY = -1;
			menuY = Resources.height / 2 - menuHeight / 2;
		}
		cursorX   = itemX + 2;
		selectedY = itemY(selected, menuY);
	}

	/**
	 * Gap between menu item bars; -1 until run sets it to 1 on 128 px wide screens or to half an
	 * item bar's height otherwise.
	 */
	private  int itemSpacing = -1;
	/**
	 * Same row formula that drawMenu uses, plus 2 px so the pointer sits inside the bar; menuY is
	 * a parameter so the options panel can pass optionsY.
	 */
	private int itemY(int selected, int menuY) {
		return (menuY + cellHeight + (images[9].getHeight() + itemSpacing) * selected + 2);
	}

	/**
	 * Mode 0 points one tile below the panel top at the first section heading, mode 1 at the
	 * second heading drawn at half the panel height, matching render's state 16.
	 */
	private int cursorY(int selected) {
		if (selected == 0)	return panelY + cellWidth + 2;
		return panelY + panelH / 2 + 2;
	}

	/**
	 * Draws a framed box by slicing images[3] into a 3×3 grid of tiles: each tile is shown by
	 * clipping to one cell and drawing the whole sheet offset so the wanted tile falls in the
	 * clip, with RIGHT or BOTTOM anchors picking the last column or row. Edge tiles come first and
	 * corners last, so the corners cover any overlap.
	 */
	private void drawPanel(int x, int y, int w, int h, Graphics g) {
		int fillX = 2,
		fillY     = 2;
		// When a side is an exact multiple of the tile, one fewer edge tile is needed: for h = 60
		// and cellHeight 6, stepY drops from 10 to 9 and side tiles fill y+6 to y+54, leaving the
		// last 6 px for the corner.
		int stepY = h / cellHeight, stepX = w / cellWidth;
		if (h % cellHeight == 0)
			stepY--;
		if (w % cellWidth == 0)
			stepX--;
		g.setColor(0x2574A9);
		g.fillRect(x + fillX, y + fillY, w - (fillX << 1), h - (fillY << 1));
		for (int i = 1; i < stepY; i++) {
			g.setClip(x,    y + (i * cellHeight), cellWidth, cellHeight);
			// Drawing the sheet one tile higher puts its middle row, the side edge tile, into the
			// clip.
			g.drawImage(images[3], x,     y + (i * cellHeight) - cellHeight, Graphics.LEFT  | Graphics.TOP);
			g.setClip(x + w - cellWidth, y + (i * cellHeight), cellWidth, cellHeight);
			g.drawImage(images[3], x + w, y + (i * cellHeight) - cellHeight, Graphics.RIGHT | Graphics.TOP);
		}
		for (int i = 1; i < stepX; i++) {
			g.setClip(x + (i * cellWidth), y, cellWidth, cellHeight);
			g.drawImage(images[3], x + (i * cellWidth) - cellWidth, y,     Graphics.LEFT | Graphics.TOP);
			g.setClip(x + (i * cellWidth), y + h - cellHeight, cellWidth, cellHeight);
			g.drawImage(images[3], x + (i * cellWidth) - cellWidth, y + h, Graphics.LEFT | Graphics.BOTTOM);
		}
		g.setClip(x, y, cellWidth, cellHeight);
		g.drawImage(images[3], x,     y,     Graphics.LEFT  | Graphics.TOP);
		g.setClip(x + w - cellWidth, y, cellWidth, cellHeight);
		g.drawImage(images[3], x + w, y,     Graphics.RIGHT | Graphics.TOP);
		g.setClip(x, y + h - cellHeight, cellWidth, cellHeight);
		g.drawImage(images[3], x,     y + h, Graphics.LEFT  | Graphics.BOTTOM);
		g.setClip(x + w - cellWidth, y + h - cellHeight, cellWidth, cellHeight);
		g.drawImage(images[3], x + w, y + h, Graphics.RIGHT | Graphics.BOTTOM);
		// Restores a full-screen clip so later drawing is not cut to the last corner.
		g.setClip(0, 0, Resources.width, Resources.height);
	}

	/**
	 * Variant of drawPanel with no bottom edge: side tiles are stacked upwards from the bottom and
	 * the fill runs to the bottom, so the box appears to rise from the screen edge; the soft key
	 * labels use it.
	 */
	private void drawOpenPanel(int x, int y, int w, int h, Graphics g) {
		int fillX = 2,
		fillY     = 2;
		int stepY = h / cellHeight, stepX = w / cellWidth;
		if (h % cellHeight == 0)
			stepY--;
		if (w % cellWidth  == 0)
			stepX--;
		// fill rectangle
		g.setColor(0x2574A9);
		g.fillRect(x + fillX, y + fillY, w - (fillX << 1), h - fillY);
		for (int i = 1; i <= stepY; i++) {
			g.setClip(x,             y + h - (i * cellHeight), cellWidth, cellHeight);
			g.drawImage(images[3], x,     y + h - (i * cellHeight) - cellHeight, Graphics.LEFT | Graphics.TOP);
			g.setClip(x + w - cellWidth, y + h - (i * cellHeight), cellWidth, cellHeight);
			g.drawImage(images[3], x + w, y + h - (i * cellHeight) - cellHeight, Graphics.RIGHT  | Graphics.TOP);
		}
		for (int i = 1; i < stepX; i++) {
			g.setClip(x + (i * cellWidth), y, cellWidth, cellHeight);
			g.drawImage(images[3], x + (i * cellWidth) - cellWidth,       y, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(x,         y, cellWidth, cellHeight);
		g.drawImage(images[3], x,     y, Graphics.LEFT | Graphics.TOP);
		g.setClip(x + w - cellWidth, y, cellWidth, cellHeight);
		g.drawImage(images[3], x + w, y, Graphics.RIGHT | Graphics.TOP);
		g.setClip(0, 0, Resources.width, Resources.height);
	}

	/**
	 * Text rows per level info page: the dialog height inside the top and bottom frame rows in
	 * whole lines, minus 3; dialogH 188, cellHeight 6 and line height 10 give 176 / 10 - 3 = 14.
	 */
	private int infoLinesPerPage() { return ((dialogH - (cellHeight << 1)) / textFont.getLineHeight()) - 3; }

	/** draw menu */
	private void drawMenu(Graphics g, String items[], int cursorY) {
		// Labels start 18 px into each bar, to the right of where the pointer is drawn.
		int textShift = 18;
		// panel macro
		int startY = 0;
		// Reference comparison: only the optionsItems array itself selects the options panel
		// position.
		if (items == optionsItems) {
			drawPanel(menuX,  optionsY, menuWidth, optionsHeight, g);
			startY = optionsY;
		} else {
			drawPanel(menuX, menuY, menuWidth, menuHeight, g);
			startY = menuY;
		}
		// draw items
		for (int i = 0; i < items.length; i++) {
			// Same as itemY without its 2 px pointer offset.
			int itemY = startY + cellHeight + (images[9].getHeight() + itemSpacing) * i;
			g.drawImage(images[9], itemX, itemY, Graphics.LEFT | Graphics.TOP);
			textFont.draw(g, items[i].toCharArray(), itemX + textShift, itemY + 1, Graphics.LEFT | Graphics.TOP);
		}
		// draw cursor
		g.drawImage(images[8], cursorX, cursorY, Graphics.LEFT | Graphics.TOP);
	}

	/** DRAWING */
	public final void render() {
		// Everything is drawn into the GameCanvas off-screen graphics and shown by the single
		// flushGraphics at the end; a state with no case draws nothing new.
		Graphics g = getGraphics();
		switch (state) {
			case 0: {
				g.setColor(0x0, 0x0, 0x0);
				g.fillRect(0, 0, Resources.width, Resources.height);
				g.setFont(font);
				g.setColor(0xffffff);
				g.drawString(Resources.getString(0, "/s.bin"), Resources.width >> 1, Resources.height >> 1, Graphics.HCENTER | Graphics.BASELINE);
				g.drawString(Resources.getString(1, "/s.bin"), 3, Resources.height - 3, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString(Resources.getString(2, "/s.bin"), Resources.width - 3, Resources.height - 3, Graphics.RIGHT | Graphics.BOTTOM);
			} break;
			case 1: {
				// Slide offset in pixels, about splashStep tenths of the screen height: for a 208
				// px screen at step 4 it is 20800 / 10 * 4 / 100 = 83, so the title moves up 83 px
				// while the logo rises from one screen below.
				int ty = (Resources.height * 100 / 10 * splashStep / 100);
				// At step 10 the slide is complete and only the logo is drawn, centred.
				if (splashStep < 10) {
					g.setColor(0x0);
					g.fillRect(0, 0, Resources.width, Resources.height);
					// draw background
					g.drawImage(titleImage, Resources.width / 2, Resources.height / 2 - ty, Graphics.HCENTER | Graphics.VCENTER);
					// draw icon
					g.drawImage(logoImage, Resources.width / 2, Resources.height + Resources.height / 2 - ty, Graphics.HCENTER | Graphics.VCENTER);
				}
				else {
					// draw background
					g.setColor(0x0);
					g.fillRect(0, 0, Resources.width, Resources.height);
					g.drawImage(logoImage, Resources.width / 2, Resources.height / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
			} break;
			case 2: {
				if (logoImage != null) g.drawImage(logoImage, Resources.width / 2, Resources.height / 2, Graphics.HCENTER | Graphics.VCENTER);
				else {
					g.setColor(0x0, 0x0, 0x0);
					g.fillRect(0, 0, Resources.width, Resources.height);
				}
			} break;
			case 3: {
				drawBackground(g);
				drawMenu(g, items, selectedY);
				// draw icon
				if (iconY != -1) g.drawImage(images[0],     iconX, iconY, Graphics.LEFT | Graphics.TOP);
			} break;
			case 4: {
				drawBackground(g);
				drawMenu(g, items, selectedY);
				// draw icon
				if (iconY != -1) g.drawImage(images[0],     iconX, iconY, Graphics.LEFT | Graphics.TOP);
				drawMenu(g, optionsItems, optionsCursorY);
			} break;
			// All board states share drawBoard, which adds the per-state overlay itself.
			case 5:
			case 6:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 17: drawBoard(g); break;
			case 7: {
				drawBoard(g);
				drawMenu(g, items, selectedY);
			} break;
			case 8: {
				drawBoard(g);
				drawMenu(g, items, selectedY);
				drawMenu(g, optionsItems, optionsCursorY);
			} break;
			// Mode selection: two headed sections of wrapped text, the second starting at half the
			// panel height, with the pointer at selectedY.
			case 16: {
				drawPanel(panelX, panelY, panelW, panelH, g);
				// draw text 4 section A
				int drawY = 0;
				       drawY = panelY + cellHeight;
				g.drawImage(images[9], panelX + cellWidth, drawY, Graphics.LEFT | Graphics.TOP);
				textFont.draw(g, Resources.getString(25, "/s.bin").toLowerCase().toCharArray(), panelX + cellWidth + 20, drawY + 1, Graphics.LEFT | Graphics.TOP);
				drawY = drawY + images[9].getHeight();
				for (int i = 0; i < tutorialA.size(); i++) {
					textFont.draw(g, ((String)tutorialA.elementAt(i)).toCharArray(), panelX + cellWidth + 10, drawY, Graphics.LEFT | Graphics.TOP);
					       drawY         = drawY + textFont.getLineHeight();
				}
				// draw text 4 section B
				       drawY = (panelY + (panelH / 2));
				g.drawImage(images[9], panelX + cellWidth, drawY, Graphics.LEFT | Graphics.TOP);
				textFont.draw(g, Resources.getString(26, "/s.bin").toLowerCase().toCharArray(), panelX + cellWidth + 20, drawY + 1, Graphics.LEFT | Graphics.TOP);
				drawY = drawY + images[9].getHeight();
				for (int i = 0; i < tutorialB.size(); i++) {
					textFont.draw(g, ((String)tutorialB.elementAt(i)).toCharArray(), panelX + cellWidth + 10, drawY, Graphics.LEFT | Graphics.TOP);
					       drawY = drawY + textFont.getLineHeight();
				}
				// draw cursor
				g.drawImage(images[8], cursorX, selectedY, Graphics.LEFT | Graphics.TOP);
			} break;
			// Level info dialog over the board: a heading, a white rule, then one page of lines,
			// where a leading "-" is replaced by the pointer image as a bullet.
			case 18: {
				drawBoard(g);
				drawPanel(dialogX, dialogY, dialogW, dialogH, g);
				int drawX = dialogX + cellWidth,
				drawY     = textTop,
				padding   = images[8].getWidth() + 2;
				textFont.draw(g, Resources.getString(level == 0 ? 16: 20, "/s.bin").toLowerCase().toCharArray(), Resources.width / 2, drawY, Graphics.HCENTER | Graphics.TOP);
				drawY += textFont.getLineHeight();
				g.setColor(0xffffff);
				g.drawLine(drawX, drawY + textFont.getLineHeight() / 2, drawX + dialogW - (cellWidth << 1), drawY + textFont.getLineHeight() / 2);
				drawY += textFont.getLineHeight();
				int pos = drawX;
				// Page p shows lines p*perPage through p*perPage+perPage-1, stopping early at the
				// end of lines.
				for (int i = 0, perPage = infoLinesPerPage(); i < perPage; i++) {
					if ((i + (pageIndex * perPage)) == lines.size()) break;
					String line = (String)lines.elementAt(i + (pageIndex * perPage));
					if (line.startsWith("-")) {
						g.drawImage(images[8], pos, drawY + textFont.getLineHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
						textFont.draw(g, line.substring(1).toCharArray(), pos + padding, drawY, Graphics.LEFT | Graphics.TOP);
					} else textFont.draw(g, line.toCharArray(), pos + padding, drawY, Graphics.LEFT | Graphics.TOP);
					drawY = drawY + textFont.getLineHeight();
				}
			} break;
			// No-moves message, centred vertically as a block inside a panel with 10 px margins.
			case 19: {
				drawBoard(g);
				drawPanel(10, 10, (Resources.width - 20), (Resources.height - 20), g);
				int drawY        = (Resources.height / 2) - ((lines.size() * textFont.getLineHeight()) / 2);
				String message   = null;
				for (int i = 0; i < lines.size(); i++) {
					message = (String)lines.elementAt(i);
					textFont.draw(g, message.toCharArray(), Resources.width / 2, drawY, Graphics.HCENTER | Graphics.TOP);
					drawY = drawY + textFont.getLineHeight();
				}
			} break;
			// Paged text over the menu (20) or the paused board (21). Each page shows
			// linesPerPage-1 lines and the last row shows "page/total"; pageCount is the index of
			// the last page, so the total is pageCount+1.
			case 20:
			case 21: {
				if (state == 21) drawBoard(g);
				else  drawBackground(g);
				drawMenu(g, items, selectedY);
				// draw icon
				if (iconY != -1) g.drawImage(images[0], iconX, iconY, Graphics.LEFT | Graphics.TOP);
				int drawY = 0;
				drawPanel(dialogX, dialogY, dialogW, dialogH, g);
				drawY = textTop;
				for (int i = 0; i < (linesPerPage - 1); i++) {
					if ((i + (pageIndex * (linesPerPage - 1))) == lines.size()) break;
					textFont.draw(g, ((String)lines.elementAt(i + (pageIndex * (linesPerPage - 1)))).toCharArray(), dialogX + cellWidth, drawY, Graphics.LEFT | Graphics.TOP);
					drawY = drawY + textFont.getLineHeight();
				}
				textFont.draw(g, ((pageIndex + 1) + "/" + (pageCount + 1)).toCharArray(), dialogX + dialogW - cellWidth , textTop + ((linesPerPage - 1) * textFont.getLineHeight()), Graphics.RIGHT | Graphics.TOP);
				drawLeftLabel(g, Resources.getString(29, "/s.bin").toLowerCase());
			} break;
		} flushGraphics();
	}

	/**
	 * Falls back to a solid fill when the background image failed to load.
	 */
	private void drawBackground(Graphics g) {
		if (images[7] != null) {
			g.drawImage(images[7], 0, 0, Graphics.LEFT | Graphics.TOP);
			return;
		}
		g.setColor(0x175284);
		g.fillRect(0, 0, Resources.width, Resources.height);
	}

	/**
	 * KEYPRESS
	 */
	protected final void keyPressed(int keyCode) {
		// not fired events
		if (keysLocked) return;
		// 9999 matches no game action, so a soft key never also counts as FIRE or a direction;
		// soft key codes are compared by absolute value, ignoring sign.
		int     gameAction = 9999;
		if (!(Math.abs(keyCode) == Math.abs(Resources.leftSoftKey) || Math.abs(keyCode) == Math.abs(Resources.rightSoftKey)))
			gameAction = getGameAction(keyCode);
		// Key 1 sets both left and up, key 3 both right and up; the board tests left and right
		// before up, so these keys move sideways there, while menus test only up or down.
		boolean fire    = keyCode == KEY_NUM5 || gameAction == FIRE,
		left            = keyCode == KEY_NUM4 || gameAction == LEFT || keyCode == KEY_NUM1,
		up              = keyCode == KEY_NUM2 || gameAction == UP || keyCode == KEY_NUM1 || keyCode == KEY_NUM3,
		right           = keyCode == KEY_NUM6 || gameAction == RIGHT || keyCode == KEY_NUM3,
		down            = keyCode == KEY_NUM8 || gameAction == DOWN,
		leftSoft        = Math.abs(keyCode) == Math.abs(Resources.leftSoftKey),
		rightSoft       = Math.abs(keyCode) == Math.abs(Resources.rightSoftKey);
		switch (state) {
			// launching
			case 0: {
				// On the first screen the left soft key turns music on at 50 unless a volume was
				// already loaded, and any other key turns it off; the press then starts the loader
				// thread, and lastFrameTime anchors its minimum 1.5 s splash wait.
				if (leftSoft) {
					if (volume == 0) volume = 50;
				} else volume = 0;
				this.state = 1;
				render();
				lastFrameTime = System.currentTimeMillis();
				(new Thread(this)).start();
			} return;
			// Any key skips the logo; run's later check finds state is no longer 2 and does not
			// switch again.
			case 2: {
				state       = 3;
				titleImage  = null;
				logoImage   = null;
			} break;
			// menu
			case 3:
			// Menu choices are identified by comparing the label text with the lowercased resource
			// strings, so the first matching branch in code order handles a press.
			case 7: {
				needsRedraw = true;
				if (!(up || down)) {
					if (fire) {
						// choose game mode
						if (items[selected].equals(Resources.getString(3, "/s.bin").toLowerCase())) {
							// Opens mode selection; clearing gameThread ends any game loop still
							// running behind the pause menu.
							state      = 16;
							tutorialA  = wrapText(Resources.getString(22, "/s.bin").toLowerCase().toCharArray(), textFont, panelW - cellWidth - 20);
							tutorialB  = wrapText(Resources.getString(23, "/s.bin").toLowerCase().toCharArray(), textFont, panelW - cellWidth - 20);
							cursorX    = panelX + cellWidth + 2;
							selectedY  = cursorY(mode);
							gameThread = null;
							       render();
							return;
						}
						// settings
						if (items[selected].equals(Resources.getString(5, "/s.bin").toLowerCase())) {
							// Options open over whichever menu is showing, 7 becoming 8 and 3
							// becoming 4, with the cursor on the first option.
							state                  = state == 7 ? 8 : 4;
							optionsSelected = 0;
							    optionsCursorY  = itemY(optionsSelected, optionsY);
							    render();
							return;
						}
						// play or continue the game
						if (items[selected].equals(Resources.getString(4, "/s.bin").toLowerCase())) {
							// The stored save is deleted as play resumes. With no game thread, the
							// new thread's run sees state 5 and calls startLevel(!paused), so a
							// save restored by loadGame continues; otherwise the existing paused
							// loop simply resumes.
							if (volume > 0) stopMusic();
							needsRedraw = true;
							state       = 5;
							deleteSavedGame();
							fromGame = false;
							if (gameThread == null) {
								gameThread = new Thread(this);
								           gameThread.start();
								           return;
							}
							resumeGame(false);
							return;
						}
						// save the game and return to the menu
						if (items[selected].equals(Resources.getString(13, "/s.bin").toLowerCase())) {
							// Saving from the pause menu leaves the game loop alive but paused,
							// switches the main menu to the list with the continue item, and
							// writes board, clock and counters to store "B".
							items      = savedGameItems;
							selected   = 0;
							layoutMenu();
							if (volume > 0) startMusic();
							state      = 3;
							saveGame();
							fromGame = true;
							render();
							return;
						}
						// exit game
						if (items[selected].equals(Resources.getString(7, "/s.bin").toLowerCase())) {
							GameMidlet.shutdown();
							return;
						}
						// show records
						if (items[selected].equals(Resources.getString(12, "/s.bin").toLowerCase())) {
							// Hands the display over to the records screen.
							Display.getDisplay(GameMidlet.instance).setCurrent(records);
							records.show();
							return;
						}
						// paged text
						if (items[selected].equals(Resources.getString(6, "/s.bin").toLowerCase())) {
							// Remembers which screen opened the text, so closing it returns there.
							if (state == 3) state = 20;
							else state            = 21;
							String message        = Resources.getString(27, "/s.bin").toLowerCase();
							lines                 = wrapText((new StringBuffer(message).append(" ").append(Resources.getString(28, "/s.bin").toLowerCase())).toString().toCharArray(), textFont, dialogW - (cellWidth << 1));
							pageIndex             = 0;
							   // pageCount is the index of the last page: 25 lines at 8 per page
							   // give 25 / 8 = 3, pages 0 to 3; 24 lines give 3, minus 1 for the
							   // exact fit, so pages 0 to 2.
							   pageCount             = (lines.size() / (linesPerPage - 1));
							if ((lines.size() % (linesPerPage - 1)) == 0) --pageCount;
							render();
							return;
						}
					}
				} else {
					if (up) {
						// Moves the selection and starts a TweenThread toward the new item's y
						// over slideSteps steps; at either end of the list the key is ignored.
						if (selected > 0) {
							--selected;
							(new TweenThread(this, itemY(selected, menuY), slideSteps, false)).start();
							      return;
						} else return;
					} else {
						if (selected < items.length - 1) {
							++selected;
							(new TweenThread(this, itemY(selected, menuY), slideSteps, false)).start();
							      return;
						} else return;
					}
				}
			} return;
			case 4:
			case 8: {
				needsRedraw = true;
				if (!(up || down)) {
					if (fire) {
						if (optionsItems[optionsSelected].startsWith(Resources.getString(8, "/s.bin").toLowerCase())) {
							// Each press adds 10 percent; from off it first starts the music, and
							// past 100 it wraps to off and stops the player, so 90, 100, off, 10.
							if (volume == 0) startMusic();
							volume += 10;
							if (volume > 100) {
								volume = 0;
								stopMusic();
							} else setVolume(volume);
							// Rebuilds the label so it shows the new percentage or the off string.
							optionsItems[optionsSelected] = new StringBuffer(Resources.getString(8, "/s.bin").toLowerCase()).append(" ").append(volume == 0 ? Resources.getString(11, "/s.bin").toLowerCase() : ((new StringBuffer(String.valueOf(volume))).append("%")).toString()).toString();
							render();
						}
						if (optionsItems[optionsSelected].startsWith(Resources.getString(9, "/s.bin").toLowerCase())) {
							vibrateOn               = !vibrateOn;
							optionsItems[optionsSelected] = new StringBuffer(Resources.getString(9, "/s.bin").toLowerCase()).append(" ").append(vibrateOn ? Resources.getString(10, "/s.bin").toLowerCase() : Resources.getString(11, "/s.bin").toLowerCase()).toString();
							render();
						}
						// back button
						if (optionsItems[optionsSelected].equals(Resources.getString(14, "/s.bin").toLowerCase())) {
							// Leaving options returns to the menu it covered and writes both
							// settings into record recordId, in the same int-then-boolean layout
							// the constructor reads.
							state =  state == 8 ? 7 : 3;
							RecordStore rs = null;
							// try to save
							try {
								rs = RecordStore.openRecordStore("A", false);
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								DataOutputStream out = new DataOutputStream(baos);
								out.writeInt(volume);
								out.writeBoolean(vibrateOn);
								rs.setRecord(recordId, baos.toByteArray(), 0, baos.toByteArray().length);
								rs.closeRecordStore();
							} catch(Exception e) { try { rs.closeRecordStore(); } catch (Throwable t) {}
							} finally { try { rs.closeRecordStore(); } catch (Throwable t) {}}
							render();
							return;
						}
					}
				} else {
					if (up) {
						if (optionsSelected > 0) {
							--optionsSelected;
							new TweenThread(this, itemY(optionsSelected, optionsY), slideSteps, true).start();
							return;
						} else return;
					} else {
						if (optionsSelected < optionsItems.length - 1) {
							++optionsSelected;
							new TweenThread(this, itemY(optionsSelected, optionsY), slideSteps, true).start();
							return;
						} else return;
					}
				}
			} return;
			// in game
			case 5: {
				// On the board, the left soft key opens the pause menu, the right soft key pauses
				// and covers the board, arrows start a slide to a neighbour only inside the 8×8
				// grid, and fire toggles swap mode. With swap mode off the slide only moves the
				// cursor, since trySwap then just returns to state 5.
				if (state != 9 && state != 10 && state != 11 && state != 12 && state != 13 && state != 14 && state != 15) {
					if (leftSoft) {
						pauseGame(false);
						state = 7;
						       items = pauseItems;
						selected = 0;
						layoutMenu();
						break;
					} else if (rightSoft) {
						pauseGame(true);
						// Fresh zeroed grid; matchMarks is only read again by the reveal.
						matchMarks       = new int[8][8];
						state            = 6;
						break;
					} else {
						if (left) {
							if (cursorCol > 0) state = 10;
						} else if (right) {
							if (cursorCol < 7) state = 11;
						} else if (up) {
							if (cursorRow > 0) state = 12;
						} else if (down) {
							if (cursorRow < 7) state = 13;
						} else if (fire) {
							swapPending = !swapPending;
						}
					}
				}
			} return;
			// Resuming paints the real gems back over the random cover.
			case 6: {
				if (fire) {
					state = 5;
					resumeGame(true);
				}
			} return;
			case 16: {
				// Toggles between the two sections, animating the pointer with a TweenThread.
				if (down && mode == 0) {
					mode = 1;
					       new TweenThread(this, cursorY(mode), modeSlideSteps, false).start();
					return;
				}
				if (up && mode == 1) {
					mode = 0;
					       new TweenThread(this, cursorY(mode), modeSlideSteps, false).start();
					return;
				}
				// < GO >
				if (fire) {
					// Starts a fresh game: the cleared gameThread stops any old loop, paused false
					// makes run call startLevel(true), and a null buffer makes startLevel rebuild
					// the board image.
					gameThread  = null;
					needsRedraw = true;
					paused      = false;
					buffer      = null;
					state       = 5;
					fromGame    = false;
					gameThread  = new Thread(this);
					                 gameThread.start();
					if (volume > 0) stopMusic();
				}
			} return;
			// < OK >
			case 17: {
				// After time is up, fire returns to the main menu; a qualifying score is added and
				// the records screen is shown instead of the menu.
				if (fire) {
					items              = mainItems;
					selected = 0;
					layoutMenu();
					if (volume > 0) startMusic();
					state = 3;
					buffer = null;
					if (records.qualifies(score)) {
						records.add(score);
						Display.getDisplay(GameMidlet.instance).setCurrent(records);
						records.show();
					} else render();
				}
			} return;
			// level info
			case 18: {
				if (fire) {
					// Refills the board with ordinary gems and starts the reveal; with timerStart
					// 0, resumeGame turns it into the current time.
					resetBoard(true);
					      timerStart = 0;
					state      = 9;
					frameDelay = 100;
					needsRedraw    = true;
					resumeGame(false);
					return;
				} else if (down) {
					// Here pageCount is a count of pages, since setupLevel rounds up, so the last
					// page index is pageCount-1.
					if (pageIndex < pageCount - 1) {
						++pageIndex;
						    needsRedraw = true;
						break;
					} else return;
				} else if (up) {
					if (pageIndex > 0) {
						--pageIndex;
						    needsRedraw = true;
						break;
					} else return;
				} else return;
			}
			case 19: {
				if(fire){
					state = 5;
					needsRedraw       = true;
					resumeGame(false);
				}
			} return;
			case 20:
			case 21: {
				// previous page
				if (up) {
					// Up and down page through the text; here the last valid page index is
					// pageCount itself.
					if (pageIndex > 0) {
						--pageIndex;
						break;
					} else return;
				} else if (down) {
					if (pageIndex < pageCount) {
						++pageIndex;
						break;
					} else return;
				}
				// close
				else if (leftSoft) {
					// The left soft key closes the text and returns to the screen that opened it;
					// over the paused board the header must be repainted.
					this.lines = null;
					// back to the screen it was opened from
					if (state == 20) state = 3;
					else {
						needsRedraw = true;
						state       = 7;
					}
				} else return;
			} break;
			default: return;
		} render();
	}

	/**
	 * Pauses the game; optionally covers the board with random gems
	 */
	public final void pauseGame(boolean cover) {
		// Freezes the clock by turning timerStart into elapsed milliseconds: a level started at
		// 10000 and paused at 15000 stores 5000. With cover set, every cell in the buffer is
		// overwritten with a random ordinary gem, hiding the paused board.
		paused  = true;
		timerStart             = System.currentTimeMillis() - timerStart;
		if (cover) {
			Graphics g = buffer.getGraphics();
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					int type = Math.abs(random.nextInt() % gemKinds) + 1;
					if (mode == 0) drawCursor(g, j * cellSize, i * cellSize, 2);
					else drawCursor(g, j * cellSize, i * cellSize, locked[i][j] ? 2: 3);
					drawGem(g, (j * cellSize) + 1, (i * cellSize) + 1, type, 0);
				}
			}
		}
	}

	private void resumeGame(boolean redraw) {
		  // Inverse of pauseGame: resuming at 40000 after 5000 elapsed sets timerStart to 35000,
		  // so the 5 s already used still count. With redraw set, the buffer is repainted from
		  // board.
		  timerStart          = System.currentTimeMillis() - timerStart;
		paused              = false;
		if (redraw) {
			Graphics g = buffer.getGraphics();
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					if (mode == 0) drawCursor(g, j * cellSize, i * cellSize, 2);
					else drawCursor(g, j * cellSize, i * cellSize, locked[i][j] ? 2 : 3);
					drawGem(g, (j * cellSize) + 1, (i * cellSize) + 1, board[i][j], 0);
				}
			}
		}
	}

	/** THREAD */
	public final void run() {
		// The state at thread start chooses the job: 0 or 1 is the loader thread started by the
		// first key, 5 is a game thread started from the menus.
		switch (state) {
			// loading
			case 0:
			case 1: {
				if (!initialized) {
					try {
						// read game images
						while (imageLoadIndex < imageNames.length) {
							// Yielding and rendering after each image keeps the splash screen
							// drawing while images load.
							Thread.yield();
							try {
								images[imageLoadIndex] = Image.createImage("/" + imageNames[imageLoadIndex] + ".png");
							} catch (Exception e) { }
							// draw progress
							render();
							imageLoadIndex++;
						}

						// create font
						bigFont       = new BitmapFont(images[4], "1234567890".toCharArray(),
							new short[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5}, 1, 5);
						// Bitmap fonts cut from the digit and text strips; each character of the
						// string pairs with one entry of the width table.
						textFont      = new BitmapFont(images[10],
							"abcdefghijklmnopqrst:\nuvwxyz\u00e1\u00e4\u010d\u010f\u00e9\u00ed\u013e\u0148\u00f3\u00f4\u0159\u0161\u0165\u00fa\n\u00fd\u017e1234567890!@#$%*()_\n+-=[]\\{};,./<>?\"\u00f1\u00fc\u016f\u00f6\u011b'".toCharArray(),
							new short[] {5, 5, 5, 5, 5, 5, 5, 5, 1, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 1, 5, 5, 5, 5,
							5, 5, 5, 5, 5, 5, 5, 2, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 1,
							5, 5, 5, 5, 5, 2, 2, 5, 5, 5, 5, 2, 2, 5, 3, 3, 1, 1, 1, 5, 3, 3, 4, 3, 5, 5, 5, 5, 5,
							1}, 1, 5);
						// init board cells
						cellWidth     = images[3].getWidth() / 3;
						// The frame sheet is 3×3 tiles, so one tile is a third of its size.
						cellHeight    = images[3].getHeight() / 3;
						// On 128 px wide screens, dialogs and panels fill the screen and menu bars
						// sit 1 px apart; wider screens keep a 10 px margin.
						switch(Resources.width){
							case 128 :{
								dialogX       = 0;
								dialogW       = Resources.width;
								dialogY       = 0;
								dialogH       = Resources.height;
								panelX        = 0;
								panelW        = Resources.width;
								panelY        = 0;
								panelH        = Resources.height;
								itemSpacing   = 1;
							} break;
							default:{
								dialogX       = 10;
								dialogW       = Resources.width - 20;
								dialogY       = 10;
								dialogH       = Resources.height - 20;
								panelX        = 10;
								panelW        = Resources.width - 20;
								panelY        = 5;
								panelH        = Resources.height - 10;
								itemSpacing   = images[9].getHeight() / 2;
							}
						}
						// center title label
						titleW  = textFont.measure(Resources.getString(24, "/s.bin").toLowerCase().toCharArray()) + (cellWidth << 1);
						// The title and game-over boxes fit one text line plus a frame tile on
						// each side, centred on the screen.
						titleH  = textFont.getLineHeight() + (cellHeight << 1);
						titleX  = (Resources.width  / 2) - (titleW / 2);
						titleY  = (Resources.height / 2) - (titleH / 2);
						//
						gameOverW		= textFont.measure(Resources.getString(15, "/s.bin").toLowerCase().toCharArray()) + (cellWidth << 1);
						gameOverH		= titleH;
						gameOverX    = (Resources.width / 2) - (gameOverW / 2);
						gameOverY    = titleY;
						// records panel
						if (recordsX == -1) {
							// The records area sits one frame tile plus 5 px inside the screen;
							// its height leaves room at the bottom for a soft key label.
							recordsX     = cellWidth + 5;
							recordsW     = Resources.width - (cellWidth << 1) - 10;
						}
						// records panel
						if (recordsY == -1) {
							recordsY     = cellHeight + 5;
							recordsH     = Resources.height - (textFont.getLineHeight() + (cellHeight / 2) + cellHeight + 5 + recordsY);
						}
						// create records
						records = new Board("muvrox", this, font, Resources.leftSoftKey, Resources.rightSoftKey, 1, recordsX, recordsY, recordsW, recordsH, Resources.width, Resources.height);
						// The menu panel is the item bar plus 10 px on each side.
						menuWidth     = images[9].getWidth() + 20;
						// center item
						itemX       = (Resources.width / 2) - (images[9].getWidth() / 2);
						// center icon
						iconX   = (Resources.width / 2) - (images[0] != null ? (images[0].getWidth() / 2) : 0);
						// compute lines
						int lineCount = 1;
						// lineCount++ is a post-increment, so linesPerPage ends one above the
						// largest k with 2*cellHeight + k*lineHeight < dialogH: with dialogH 188,
						// cellHeight 6 and line height 10, k = 17 fits and linesPerPage becomes
						// 18.
						while ((cellHeight << 1) + (textFont.getLineHeight() * lineCount++) < dialogH) {
							linesPerPage = lineCount;
						}
						// compute top if less
						textTop      = (Resources.height / 2) - ((linesPerPage * textFont.getLineHeight()) / 2);
						// items
						mainItems = new String[] {Resources.getString(3, "/s.bin").toLowerCase(),
							Resources.getString(12, "/s.bin").toLowerCase(),
							Resources.getString(5, "/s.bin").toLowerCase(),
							Resources.getString(6, "/s.bin").toLowerCase(),
							Resources.getString(7, "/s.bin").toLowerCase()};
						//
						savedGameItems = new String[] {Resources.getString(4, "/s.bin").toLowerCase(),
							Resources.getString(3, "/s.bin").toLowerCase(),
							Resources.getString(12, "/s.bin").toLowerCase(),
							Resources.getString(5, "/s.bin").toLowerCase(),
							Resources.getString(6, "/s.bin").toLowerCase(),
							Resources.getString(7, "/s.bin").toLowerCase()};
						//
						optionsItems = new String[] {
							(new StringBuffer(Resources.getString(8, "/s.bin").toLowerCase()).append(" ")
							.append(volume == 0 ? Resources.getString(11, "/s.bin").toLowerCase() : ((new StringBuffer(String.valueOf(volume))).append("%")).toString())).toString(),
							(new StringBuffer(Resources.getString(9, "/s.bin").toLowerCase()).append(" ")
							.append(vibrateOn ? Resources.getString(10, "/s.bin").toLowerCase() : Resources.getString(11, "/s.bin").toLowerCase())).toString(),
							Resources.getString(14, "/s.bin").toLowerCase()};
						//
						pauseItems = new String[] {Resources.getString(4, "/s.bin").toLowerCase(),
							Resources.getString(5, "/s.bin").toLowerCase(),
							Resources.getString(6, "/s.bin").toLowerCase(),
							Resources.getString(13, "/s.bin").toLowerCase(),
							Resources.getString(7, "/s.bin").toLowerCase()};
						//
						items         = mainItems;
						// compute position
						layoutMenu();
						// inner width
						optionsHeight = (images[9].getHeight() * optionsItems.length) + (itemSpacing * (optionsItems.length - 1)) + (cellHeight << 1);
						// The options panel is centred vertically on its own, independent of where
						// the main menu sits.
						optionsY      = (Resources.height / 2) - (optionsHeight / 2);
						optionsCursorY = itemY(optionsSelected, optionsY);
						// restore a saved game
						loadGame();
						// A restored save switches the main menu to the list that starts with the
						// continue item.
						if (paused) {
							items = savedGameItems;
							layoutMenu();
						}
						// load music
						try {
							// A loop count of -1 repeats the tune indefinitely; any failure leaves
							// the game silent.
							music = Manager.createPlayer(getClass().getResourceAsStream("/m.mid"), "audio/midi");
							music.realize();
							music.setLoopCount(-1);
						} catch(Exception e) { }
						// Set only when every step above succeeded, since any exception skips this
						// line.
						initialized = true;
					} catch (Exception e) { }
				}
				render();
				// Splash timeline on the loader thread: wait until 1.5 s after the first key,
				// slide the title up and the logo in over 10 frames of 50 ms, hold 1.5 s, then
				// slide again with the old logo as title and the second image as logo, then show
				// state 2 for 4 s.
				if (state == 1) {
					long delay = System.currentTimeMillis() - lastFrameTime;
					if (delay < 1500) try { Thread.sleep(1500 - delay); } catch (Exception e) { }
					// Without the first logo, the first slide and its hold are skipped.
					if (!imageLoadFailed) {
						splashStep = 1;
						// animate
						while (splashStep <= 10) {
							render();
							try { Thread.sleep(50); } catch (Exception e) { }
							splashStep           ++;
						}
						// wait
						render();
						try { Thread.sleep(1500); } catch (Exception e) { }
						// destroy title
						titleImage  = logoImage;
						try { logoImage   = Image.createImage("/s.png");}
						catch(Exception t){}
					}
					splashStep           = 1;
					// animate loading
					while (splashStep <= 10) {
						render();
						try { Thread.sleep(50); } catch (Exception e) { }
						splashStep           ++;
					}
					state             = 2;
					render();
					// Music starts only now, at the stored volume.
					if (volume > 0) {
						setVolume(volume); startMusic();
					}
					try { Thread.sleep(4000); } catch (Exception e) { }
					// Switches to the menu only if no key already did; keysLocked blocks key
					// handling while the splash images are dropped.
					if (state == 2) {
						keysLocked = true;
						state     = 3;
						titleImage = null; logoImage = null; System.gc();
						keysLocked = false;
						render();
					}
					return;
				}
			} break;
			// Game thread entry: a restored or paused game continues, otherwise a new game starts.
			case 5: {startLevel(!paused);} break;
		}
	}

	/** reset property */
	private void resetBoard(boolean refill) {
		// Redraws every cell of the board buffer. With refill, each cell gets a new ordinary gem,
		// never a special one, and its falling, mark and lock flags are cleared; without it the
		// existing gems are drawn back. The cursor frame under each cell shows lock status only in
		// mode 1.
		Graphics g = buffer.getGraphics();
		// A zeroed grid also restarts the reveal from the centre.
		matchMarks = new int[8][8];
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				if (mode == 0) drawCursor(g, j * cellSize, i * cellSize, 2);
				else if (mode == 1) {
					if (refill) drawCursor(g, j * cellSize, i * cellSize, 3);
					else drawCursor(g, j * cellSize, i * cellSize, locked[i][j] ? 2 : 3);
				}
				if (refill) {
					board[i][j]      = randomGem(false);
					falling[i][j]    = false;
					matchMarks[i][j] = 0;
					locked[i][j]     = false;
				} else drawGem(g, (j * cellSize) + 1, (i * cellSize) + 1, board[i][j], 0);
			}
		}
	}

	/** header height */
	private int headerHeight(){
		// The header is one text line plus 8 px.
		return textFont.getLineHeight() + 8;
	}

	/**
	 * Composes the playing screen: background and framed header with seconds, moves and score only
	 * when needsRedraw is set, then the board buffer, the per-state overlay, particles and score
	 * popups; needsRedraw is cleared at the end.
	 */
	private void drawBoard(Graphics g) {
		// draw GUI
		if (needsRedraw) {
			drawBackground(g);
			// draw rect
			int width		= Resources.width, height = headerHeight();
			// draw inner rect
			int startX    = 2;
			// determine count of points
			int xPieces   = (width / cellWidth), yPieces = (height / cellHeight);
			// As in drawPanel, an exact multiple of the tile size needs one fewer edge tile.
			if (height % cellHeight == 0) --yPieces;
			if (width % cellWidth == 0)   --xPieces;
			// fill inner
			g.setColor(0x2574A9);
			// The fill stops 2 px short of the bottom and sides; the frame is open at the top,
			// with side tiles from y 0 and only the bottom edge and bottom corners drawn.
			g.fillRect(startX, 0, width - (startX << 1), height - startX);
			// left and right sides
			for (int i = 0; i < yPieces; i++) {
				g.setClip(0, 0 + (i * cellHeight), cellWidth, cellHeight);
				g.drawImage(images[3], 0, 0 + (i * cellHeight) - cellHeight, Graphics.LEFT | Graphics.TOP);
				g.setClip(width + 0 - cellWidth, 0 + (i * cellHeight), cellWidth, cellHeight);
				g.drawImage(images[3], width + 0, 0 + (i * cellHeight) - cellHeight, Graphics.RIGHT | Graphics.TOP);

			}
			// bottom side
			for (int i = 1; i < xPieces; i++) {
				g.setClip(0 + (i * cellWidth), height + 0 - cellHeight, cellWidth, cellHeight);
				g.drawImage(images[3], 0 + (i * cellWidth) - cellWidth, height + 0, Graphics.LEFT | Graphics.BOTTOM);
			}
			// left bottom
			g.setClip(0,          height + 0 - cellHeight,  cellWidth, cellHeight);
			g.drawImage(images[3], 0,         height + 0, Graphics.LEFT  | Graphics.BOTTOM);
			// right bottom
			g.setClip(width +  0 - cellWidth, height + 0 - cellHeight, cellWidth, cellHeight);
			g.drawImage(images[3], width + 0, height + 0, Graphics.RIGHT | Graphics.BOTTOM);
			//
			g.setClip(0, 0, Resources.width, Resources.height);

			// draw header
			g.drawImage(images[5],  4, 0, Graphics.LEFT | Graphics.TOP);
			// Seconds are padded with '0' to 2 digits, moves to 3 and score to 5.
			textFont.draw(g, ArrayPad.padLeft(String.valueOf(secondsLeft).toCharArray(), '0', 2), 6 + images[5].getWidth(), 1, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, Resources.width, Resources.height);
			g.drawImage(images[6], movesX, 0, Graphics.LEFT | Graphics.TOP);
			textFont.draw(g, ArrayPad.padLeft(String.valueOf(movesLeft).toCharArray(), '0', 3), movesX + 2 + images[6].getWidth(), 1, Graphics.LEFT  |  Graphics.TOP);
			textFont.draw(g, ArrayPad.padLeft(String.valueOf(score).toCharArray(), '0', 5), Resources.width - 5, 1, Graphics.RIGHT |  Graphics.TOP);
		}
		g.setClip(0, 0, Resources.width, Resources.height);
		g.drawImage(buffer, boardX, boardY, Graphics.LEFT | Graphics.TOP);
		// Draw cursor
		switch (state) {
			case 5:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14: {
				// While a swap slides, both cells get a fresh cursor frame and their gems are
				// drawn moving toward each other by slideX and slideY, whose signs give the
				// direction.
				if (swapPending) {
					int offsetX = 0, offsetY = 0;
					// direction X
					if (slideX != 0) offsetX = (slideX < 0 ?  -1 : 1);
					// direction Y
					if (slideY != 0) offsetY = (slideY < 0 ?  -1 : 1);
					if (offsetX != 0 || offsetY != 0) {
						// source cell
						if (mode == 0) {
							drawCursor(g, boardX + (cursorCol               * cellSize),
							boardY + (cursorRow               * cellSize), 2);
							// target
							drawCursor(g, boardX + ((cursorCol + offsetX)   * cellSize),
							boardY + ((cursorRow + offsetY)   * cellSize), 2);
						} else if (mode == 1) {
							// source cell
							drawCursor(g, boardX + (cursorCol * cellSize),
							boardY + (cursorRow * cellSize), locked[cursorRow][cursorCol] ? 2 : 3);
							// target
							drawCursor(g, boardX + ((cursorCol + offsetX) * cellSize),
							boardY + ((cursorRow + offsetY) * cellSize), locked[cursorRow + offsetY][cursorCol + offsetX] ? 2 : 3);
						}
						// draw target
						drawFallingGem(g, boardX + (((cursorCol + offsetX) * cellSize) + 1) - slideX,
						boardY + (((cursorRow + offsetY) * cellSize) + 1) - slideY, board[cursorRow + offsetY][cursorCol + offsetX], 0);
						// draw source
						drawFallingGem(g, boardX + (((cursorCol) * cellSize) + 1) + slideX,
						boardY + (((cursorRow) * cellSize) + 1) + slideY, board[cursorRow][cursorCol], 0);
					}
				}
				// The moving cursor follows the slide offset; frame 1 shows swap mode, frame 0
				// normal mode.
				drawCursor(g, boardX + (cursorCol * cellSize) + slideX, boardY + (cursorRow * cellSize) + slideY, swapPending ? 1 : 0);
				g.setClip(0, 0, Resources.width, Resources.height);
			} break;
			case 6: {
				drawPanel(titleX, titleY, titleW, titleH, g);
				textFont.draw(g, Resources.getString(24, "/s.bin").toLowerCase().toCharArray(), titleX + cellWidth, titleY + cellHeight, Graphics.LEFT | Graphics.TOP);
			} break;
			// Each falling gem is drawn one row above its new cell plus dropOffset, so it reaches
			// its cell after four slideSpeed steps; with cellSize 24 it shows at offsets 6, 12 and
			// 18 before dropGems settles it. The clip keeps gems above the board hidden.
			case 15: {
				g.setClip(boardX, boardY, buffer.getWidth(), buffer.getHeight());
				// iterate BOTTOM - TOP
				for (int i = 7; i >= 0; i--) {
					for (int j = 0; j < 8; j++) {
						// slide from top to bottom
						if (falling[i][j]) {
							if (board[i][j] > 0) drawFallingGem(g, boardX + (j  * cellSize) + 1, boardY + ((i - 1) * cellSize) + dropOffset + 1, board[i][j], 0);
						}
					}
				}
				g.setClip(0, 0, Resources.width, Resources.height);
			} break;
			case 17: {
				drawPanel(gameOverX, gameOverY, gameOverW, gameOverH, g);
				textFont.draw(g, Resources.getString(15, "/s.bin").toLowerCase().toCharArray(), gameOverX + cellWidth, gameOverY + cellHeight, Graphics.LEFT | Graphics.TOP);
			} break;
		}
		// draw particles
		g.setClip(boardX, boardY, buffer.getWidth(), buffer.getHeight());
		// Particles are clipped to the board area.
		for (int i = 7; i >= 0; i--) {
			for (int j = 7; j >= 0; j--) {
				if (particles[i][j] != null) particles[i][j].paint(g);
			}
		}
		g.setClip(0, 0, Resources.width, Resources.height);
		// Only popups marked solved, which blinkMatches does when the blink ends, are drawn, each
		// on a black box sized to its digits.
		NumberCell nc = null;
		for (int i = popups.size() - 1; i >= 0; i--) {
			nc = (NumberCell)popups.elementAt(i);
			// show only solved
			if (nc.solved) {
				g.setColor(0x000000);
				    int textWidth = bigFont.measure(nc.digits);
				    g.fillRect(nc.x - (textWidth / 2) - 1, nc.y  -  1, textWidth + 1, bigFont.getLineHeight() + 2);
				    bigFont.draw(g, nc.digits, nc.x, nc.y, Graphics.HCENTER | Graphics.TOP);
			}
		} needsRedraw = false;
	}

	private void startLevel(boolean newGame) {
		// initialize board objects
		if (buffer == null) {
			// Runs only on the first start. A cell is one pixel less than a cursor frame, so
			// neighbouring frames share their border line; the gem sheet has two rows, so a gem is
			// half its height. With a 25 px cursor, cellSize is 24, slideSpeed 6 and the buffer
			// 193 px square.
			cellSize   = images[2].getHeight() - 1;
			gemSize = images[1].getHeight() >> 1;
			cursorSize = images[2].getHeight();
			slideSpeed  = cellSize / 4;
			buffer      = Image.createImage((((cellSize) << 3) + 1), (((cellSize) << 3) + 1));
		}
		// compute position of score
		movesX      = Resources.width / 2 -((images[6].getWidth() + 2 + bigFont.measure("000".toCharArray())) / 2);
		//
		paused      = !newGame;
		// The board is centred horizontally and within the space below the header.
		boardX      = (Resources.width  >>  1) - (buffer.getWidth() >> 1);
		boardY      = headerHeight() + ((Resources.height - headerHeight()) / 2) - (buffer.getHeight() / 2);
		//
		cursorCol   = 4;
		cursorRow   = 4;
		// A new game resets score, level and clock; a continued game keeps what loadGame restored
		// and only sets the play frame delay.
		if (newGame) {
			  score       = 0;
			level       = 0;
			  timerStart  = 0;
			// setupLevel sets this again, to 64 in mode 1.
			movesLeft = 100 * (level + 1);
		} else frameDelay = 40;
		// apply level
		setupLevel(newGame);
		// reset board cells
		resetBoard(newGame);
		// count possible moves
		countPossibleMoves();
		popups    = new Vector(); ready = false;
		long time = 0, delay = 0;
		// A new game stops on the level info dialog with the clock frozen; a continued one turns
		// the saved elapsed time back into a start time.
		if (newGame) {
			state = 18;
			pauseGame(false);
		} else resumeGame(false);
		render();
		secondsLeft       = timeLimit / 1000;
		// Each frame runs one step of the current state, the popups and particles, and a render,
		// then sleeps for the rest of frameDelay: 40 ms while playing, 100 ms while blinking or
		// revealing.
		while (gameThread == Thread.currentThread()) {
			time            = System.currentTimeMillis();
			  Thread.yield();
			// running
			if (!paused) {
				// reveal the board
				if (state == 9) revealBoard();
				// swap gems to left
				else if (state == 10) {slideX -= slideSpeed;
					++animStep;
					if (animStep == 4)  {trySwap(-1, 0); --cursorCol;}
					updateTimer();
				}
				// swap gems to right
				else if (state == 11) {slideX += slideSpeed;
					++animStep;
					if (animStep == 4)  {trySwap( 1, 0); ++cursorCol;}
					updateTimer();
				}
				// swap gems to up
				else if (state == 12) {slideY -= slideSpeed;
					++animStep;
					if (animStep == 4)  {trySwap(0,  -1); --cursorRow;}
					updateTimer();
				}
				// swap gems to down
				else if (state == 13) {slideY += slideSpeed;
					++animStep;
					if (animStep == 4)  {trySwap(0,   1); ++cursorRow;}
					updateTimer();
				}
				// blink matched gems
				else if (state == 14) blinkMatches();
				// slide gems - empty cells
				else if (state == 15) {dropOffset += slideSpeed;
					++   animStep;
					Graphics g = buffer.getGraphics();
					if (animStep == 4) {
						animStep          = 0;
						dropOffset         = 0;
						if (!dropGems(g))   {
							// remove all matches
							if (removeAllMatches()) {
								state      = 14;
								frameDelay = 100;
								flashCount = 0;
								vibrate();
							} else {
								timerStart = System.currentTimeMillis();
								state      = 5;
								// reveal next level
								if ((mode == 0 ? (movesLeft == 0 && level < 7) : (mode == 1 ? allMarked() : false))) {
									state = 18;
									++level;
									setupLevel(true);
									pauseGame(false);
								}
								needsRedraw = true;
								// Recounts moves on the settled board, which also rearms the
								// no-moves message.
								countPossibleMoves();
							}
						}
					}
				} else {
					updateTimer();
					// An idle board with no move that forms a line shows the message once and
					// pauses.
					if (possibleMoves == 0 && !noMovesShown) {
						lines = wrapText(Resources.getString(21, "/s.bin").toLowerCase().toCharArray(), textFont, (Resources.width - 30));
						state     = 19;
						  noMovesShown    = true;
						 pauseGame(false);
					}
				}
				updatePopups();
				// destroy old particles
				for (int i = 7; i >= 0; i--) {
					for (int j = 7; j >= 0; j--) {
						if (particles[i][j] != null) {
							if (particles[i][j].update() == 0) particles[i][j] = null;
						}
					}
				}
				render();
				// compute fps
				delay = (System.currentTimeMillis() - time);
				// A frame that took 15 ms with frameDelay 40 sleeps for 25 ms.
				if (delay < frameDelay)
					try { Thread.sleep(frameDelay - delay); } catch (Exception e) { }
			}
		}
		// stop board
		ready = true;
	}

	/** rest of time */
	private void updateTimer() {
		// The cast applies to the remaining milliseconds before the division: with timeLimit 21000
		// and 4500 ms since timerStart, remain is 16500 / 1000 = 16.
		int remain = (int) (timerStart + timeLimit - System.currentTimeMillis()) / 1000;
		// Only a change of whole seconds repaints the header.
		if (remain == secondsLeft) return;
		// subtract
		secondsLeft = remain;
		needsRedraw = true;
		// time is up
		if (secondsLeft <= 0) {
			  // When time is up, the game-over panel shows and the loop ends because gameThread is
			  // cleared.
			  state       = 17;
			secondsLeft = 0;
			gameThread  = null;
		}
	}

	// animate text
	private void updatePopups() {
		// Solved popups rise 2 px per frame and are removed when their hit counter reaches 7; once
		// one rises above the board the header is repainted to erase it. Iterating backwards keeps
		// indices valid after a removal.
		NumberCell nc  = null;
		for (int i     = popups.size() - 1; i >= 0; i--) {
			nc           = (NumberCell)popups.elementAt(i);
			if (nc.solved) {
				// move up by 2 pixels
				nc.y    -= 2;
				// count hits down
				if ((++nc.hits ) == 7) {
					// delete object
					popups.removeElementAt(i);
					continue;
				}
				// redraw if it reaches above the board
				if (nc.y < boardY) needsRedraw = true;
			}
		}
	}

	/**
	 * One reveal frame. Cells lit in the last frame are drawn plain and become revealed, then
	 * every hidden cell next to a revealed one (up, down, left or right) is drawn lit; the centre
	 * four cells light on the first frame. The lit ring grows by one cell per frame, and a frame
	 * that lights nothing ends the reveal and starts the clock.
	 */
	private void revealBoard() {
		boolean canBreak    = true;
		Graphics g          = buffer.getGraphics();
		// draw previous
		for (int j = 0; j <= 7; j++) {
			for (int i = 0; i <= 7; i++) {
				if (matchMarks[j][i] == 1) {drawCell(g, i, j, false, false); matchMarks[j][i] = 2;}
			}
		}
		for (int j = 0; j <= 7; j++) {
			for (int i = 0; i <= 7; i++) {
				if ((j < 7 && matchMarks[j][i] == 0
					&&  matchMarks[j + 1][i] == 2) ||
				(j > 0 && matchMarks[j][i] == 0
					&&  matchMarks [j - 1][i] == 2) ||
				(i < 7 && matchMarks[j][i] == 0
					&&  matchMarks[j][i + 1] == 2) ||
				(i > 0 && matchMarks[j][i] == 0
					&&  matchMarks[j][i - 1] == 2)) {matchMarks[j][i] = 1; canBreak = false; drawCell(g, i, j, true, false);}
				// This seed runs on every frame but only affects centre cells that are still
				// hidden.
				if ((j == 3 || j == 4) && (i == 3 || i == 4) && matchMarks[j][i] == 0) {matchMarks[j][i]  = 1; canBreak = false; drawCell(g, i, j, true, false);}
			}
		}
		if (canBreak) {
			state       = 5;
			frameDelay = 40;
			timerStart = System.currentTimeMillis();
			matchMarks = null;
		}
	}

	/**
	 * Called when a slide finishes. It swaps the two gems in board and, unless this is the return
	 * slide, checks both cells for lines.
	 */
	private void trySwap(int offsetX, int offsetY) {
		slideY = 0; slideX = 0; animStep = 0;
		Graphics g = buffer.getGraphics();
		if (swapPending) {
			swapGems(cursorCol, cursorRow, offsetX, offsetY);

			// swapped back after a rejected move
			if (moveRejected) {state = 5; moveRejected = false; return;}
			// Each count is 0 or the total length of all lines of 3 or more through that cell.
			int m1 = countMatches(cursorCol, cursorRow, false);
			int m2 = countMatches(cursorCol + offsetX, cursorRow + offsetY, false);

			// If neither cell forms a line, the move is normally undone: moveRejected is set and
			// the opposite slide starts, which calls back here to swap again and finish, with
			// swapPending still set. When the board has no possible moves, the swap is kept
			// instead and the moves are recounted.
			if (m1 <= 0 && m2 <= 0) {
				// no possible moves: keep the swap
				if (possibleMoves == 0) {
					  state       = 5;
					drawCell(g, cursorCol , cursorRow , false, true);
					drawCell(g, cursorCol + offsetX, cursorRow + offsetY, false, true);
					countPossibleMoves();
					  timerStart = System.currentTimeMillis();
					needsRedraw = true;
					 swapPending = false;
				} else {
					// swap back
					moveRejected = true;
					if (offsetX == -1) state = 11;
					else if (offsetX == 1) state = 10;
					else 	if (offsetY == -1) state = 13;
					else 	if (offsetY == 1) state  = 12;
				}
			}
			else {
				// A cell with lines marks them; a cell without lines still fires if it holds a
				// special gem, since activateSpecial does nothing for ordinary values.
				if (m1 > 0) countMatches(cursorCol, cursorRow, true);
				else activateSpecial(cursorCol, cursorRow);
				if (m2 > 0) countMatches(cursorCol + offsetX, cursorRow + offsetY, true);
				else activateSpecial(cursorCol + offsetX, cursorRow + offsetY);
				// Matched gems now hold negative values; the blink state shows them with 100 ms
				// frames.
				state      = 14;
				frameDelay = 100;
				drawCell(g, cursorCol , cursorRow , false, true);
				drawCell(g, cursorCol + offsetX, cursorRow + offsetY, false, true);
				flashCount       = 0;
				 swapPending      = false;
				needsRedraw      = true;
				vibrate();
			}
		} else state = 5;
	}

	/**
	 * Math.abs lets marked gems still show their picture, and lit picks the second row of the gem
	 * sheet; with cursor set, the cell's cursor frame is repainted first to clear what was there.
	 */
	private void drawCell(Graphics g, int cx, int cy, boolean lit, boolean cursor) {
		if (cursor) {if(mode == 0) drawCursor(g, cx * cellSize, cy * cellSize, 2); else {drawCursor(g, cx * cellSize, cy * cellSize, (locked[cy][cx] ? 2 : 3));}}
		drawGem(g, (cx * cellSize) + 1, (cy * cellSize) + 1, Math.abs(board[cy][cx]), lit ? 1 : 0);
		g.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
	}

	private void drawGem(Graphics g, int x, int y, int gem, int row) {
		g.setClip(x, y, gemSize, gemSize);
		// The gem sheet has one column per gem value: value v is shifted left by (v-1) gem widths
		// so it lands in the clip, and row 1 is shifted up by one gem height.
		g.drawImage(images[1], x - (gemSize * (gem - 1)), y - (row == 0 ? 0 : gemSize), Graphics.LEFT | Graphics.TOP);
	}

	private void drawFallingGem(Graphics g, int x, int y, int gem, int flip) {
		// Same sheet lookup as drawGem, but clipped at boardY so a gem sliding in from above shows
		// only its part below the board's top edge.
		g.setClip(x, y < boardY ? boardY : y, gemSize, y < boardY ? gemSize - (boardY - y) : gemSize);
		g.drawImage(images[1], x - (gemSize * (gem - 1)), y, Graphics.LEFT | Graphics.TOP);
	}

	private void drawCursor(Graphics g, int x, int y, int type) {
		g.setClip(x, y, cursorSize, cursorSize);
		// Cursor frames lie side by side in one strip, and type picks the frame.
		g.drawImage(images[2], x - (cursorSize * type), y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Marks every line through any unmarked cell and returns whether one was found; marked cells
	 * are skipped as starting points but still extend lines through Math.abs.
	 */
	private boolean removeAllMatches() {
		boolean found = false;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				if ((board[i][j] > 0) && countMatches(j, i, false) > 0) {
					countMatches(j, i, true);
					needsRedraw = true;
					found       = true;
				}
			}
		}
		return found;
	}

	private int countMatches(int cx, int cy, boolean update) {
		// diag and anti default to 1, so they never reach 3 when diagonals are off.
		int count = 0, rows = 0, cols = 0, diag = 1, anti = 1;
		rows = matchHorizontal(cx, cy, false);
		cols = matchVertical(cx, cy, false);

		// diagonals only when enabled for the level
		if (hasDiagonals) {
			diag = matchDiagonal(cx, cy, false);
			anti = matchAntiDiagonal(cx, cy, false);
		}

		// Only runs of 3 or more count: a row of 4 and a column of 3 through the cell give 7. With
		// update, each counted line marks its cells and adds its own popup.
		if (rows > 2) {
			if (update) matchHorizontal(cx, cy, true);
			count += rows;
		}
		if (cols > 2) {
			if (update) matchVertical(cx, cy, true);
			count += cols;
		}
		if (diag > 2) {
			if (update) matchDiagonal(cx, cy, true);
			count += diag;
		}
		if (anti > 2) {
			if (update) matchAntiDiagonal(cx, cy, true);
			count += anti;
		}
		    return count;
	}

	/**
	 * Callers keep both cells inside the board.
	 */
	private void swapGems(int cx, int cy, int offsetX, int offsetY) {
		int temp = board[cy][cx];
		    board[cy][cx] = board[cy + offsetY][cx + offsetX];
		    board[cy + offsetY][cx + offsetX] = temp;
	}

	/**
	 * Counts the horizontal run of equal gem values through (sx, sy), comparing absolute values so
	 * already-marked gems still belong to it. With update, it negates every cell of the run, calls
	 * collectGem only for cells not yet marked, and adds a popup over the run worth count * (count
	 * - 2 + level): 3 gems at level 0 give 3, 4 give 8, and 3 at level 2 give 9.
	 */
	private int matchHorizontal(int sx, int sy, boolean update) {
		final int absVal  = Math.abs(board[sy][sx]);
		int count = 1;
		int sX    = sx, eX = sx;
		// mark the start cell
		if (update) {if (board[sy][sx] > 0) collectGem(sx, sy); board[sy][sx] = -Math.abs(board[sy][sx]);}
		// from start to pos [0]
		while (sx > 0 && Math.abs(board[sy][--sx]) == absVal) {
			if (update) {
				if (board[sy][sx] > 0) collectGem(sx, sy);
				board[sy][sx] = -Math.abs(board[sy][sx]);
			}
			// eX ends at the run's leftmost column, which places the popup.
			eX   = sx;
			++   count;
		}
		// from start to pos [7]
		while (sX < 7 && Math.abs(board[sy][++sX]) == absVal) {
			if (update) {
				if (board[sy][sX] > 0) collectGem(sX, sy);
				board[sy][sX] = -Math.abs(board[sy][sX]);
			}
			++   count;
		}
		if (update) {
			addPopup(boardX + (eX * cellSize) + (count * cellSize) / 2 + 1,
			boardY + (sy *  cellSize) +   cellSize  / 2 + 1 - (bigFont.getLineHeight() >> 1),
			count * (1 + (count - 3) + level));
		}
		    return count;
	}

	/**
	 * Vertical counterpart of matchHorizontal; eY ends at the top row of the run.
	 */
	private int matchVertical(int sx, int sy, boolean update) {
		    final int absVal  = Math.abs(board[sy][sx]);
		int count = 1;
		int sY    = sy, eY = sy;
		// mark the start cell
		if (update) {if (board[sy][sx] > 0) collectGem(sx, sy); board[sy][sx] = -Math.abs(board[sy][sx]);}
		// from start to pos [0]
		while (sy > 0 && Math.abs(board[--sy][sx]) == absVal) {
			if (update) {
				if (board[sy][sx] > 0) collectGem(sx, sy);
				board[sy][sx] = -Math.abs(board[sy][sx]);
			}
			eY     = sy;
			++     count;
		}
		// from start to pos [7]
		while (sY < 7 && Math.abs(board[++sY][sx]) == absVal) {
			if (update) {
				if (board[sY][sx] > 0) collectGem(sx, sY);
				board[sY][sx] = -Math.abs(board[sY][sx]);
			}
			++count;
		}
		if (update) {
			addPopup(boardX + (sx * cellSize) +   cellSize  / 2 + 1,
			boardY + (eY * cellSize) + (count * cellSize) / 2       + 1 - (bigFont.getLineHeight() >> 1),
			count * (1 + (count - 3) + level));
		}
		    return count;
	}

	/**
	 * Down-right diagonal run; eX and eY end at its top-left cell, and the popup sits half the run
	 * length along both axes from there.
	 */
	private int matchDiagonal(int sx, int sy, boolean update) {
		final int absVal  = Math.abs(board[sy][sx]);
		int count = 1;
		      int sX = sx, sY = sy, eX = sx, eY = sy;
		if (update) {if (board[sy][sx] > 0) collectGem(sx, sy); board[sy][sx] = -Math.abs(board[sy][sx]);}
		// from start to pos [0][0]
		while (sx > 0 && sy > 0 && Math.abs(board[--sy][--sx]) == absVal) {
			if (update) {if (board[sy][sx] > 0) collectGem(sx, sy); board[sy][sx] = -Math.abs(board[sy][sx]);}
			eX = sx; eY = sy;
			++count;
		}
		// from start to pos [7][7]
		while (sX < 7 && sY < 7 && Math.abs(board[++sY][++sX]) == absVal) {
			if (update) {
				if (board[sY][sX] > 0) collectGem(sX, sY);
				board[sY][sX] = -Math.abs(board[sY][sX]);
			}
			++count;
		}
		if (update) {
			addPopup(boardX + (eX * cellSize) + (count * cellSize) / 2 + 1,
			boardY + (eY * cellSize) + ((count * cellSize) / 2) + 1 - (bigFont.getLineHeight() >> 1), count * (1 + (count - 3) + level));
		}
		    return count;
	}

	/**
	 * Up-right diagonal run: the first loop climbs toward the top-right, so eY ends at the top
	 * row, and the second walks toward the bottom-left, so eX ends at the leftmost column.
	 */
	private int matchAntiDiagonal(int sx, int sy, boolean update) {
		    final int absVal  = Math.abs(board[sy][sx]);
		int count = 1;
		      int sX  = sx, sY  = sy, eX  = sx, eY = sy;
		if (update) {if (board[sy][sx] > 0) collectGem(sx, sy); board[sy][sx] = -Math.abs(board[sy][sx]);}
		// from start to pos [0][7]
		while (sx < 7 && sy > 0 && Math.abs(board[--sy][++sx]) == absVal) {
			if (update) {if (board[sy][sx] > 0) collectGem(sx, sy); board[sy][sx] = -Math.abs(board[sy][sx]);}
			eY = sy;
			++count;
		}
		// from start to pos [7][0]
		while (sX > 0 && sY < 7 && Math.abs(board[++sY][--sX]) == absVal) {
			if (update) {if (board[sY][sX] > 0) collectGem(sX, sY); board[sY][sX] = -Math.abs(board[sY][sX]);}
			eX = sX;
			++count;
		}

		if (update) {
			addPopup(boardX + (eX * cellSize) + (count * cellSize / 2) + 1,
			boardY + (eY * cellSize) + ((count * cellSize / 2) + 1) - (bigFont.getLineHeight() >> 1), count * (1 + (count - 3) + level));
		}
		    return count;
	}

	/**
	 * Fires a special gem at (cx, cy); ordinary values award nothing. Each cleared cell is
	 * negated, and collectGem counts it only if it was not marked before.
	 */
	private void activateSpecial(int cx, int cy) {
		int points = 0;
		// 8 clears the row, 10 the column, and 9 both for twice the points; 11 clears the 3×3
		// square around the cell, cut at the edges, and 12 the cell plus 9 other unmarked cells
		// picked at random. Points are 8 or 9 times (1 + level), e.g. 16 for a row at level 1.
		switch (board[cy][cx]) {
			// row
			case 8: {
				for (int i = board.length - 1; i >= 0; --i) {
					if (board[cy][i] > 0) collectGem(i,  cy);
					board[cy][i] = -Math.abs(board[cy][i]);
				}
				points = board.length * (1 + level);
			} break;
			// row and column
			case 9: {
				for (int i     = board.length - 1; i >= 0; --i) {
					if (board[cy][i] > 0) collectGem(i,  cy);
					if (board[i][cx] > 0) collectGem(cx, i);
					board[cy][i]  = -Math.abs(board[cy][i]);
					board[i][cx]  = -Math.abs(board[i][cx]);
				}
				points = (board.length * (1 + level)) << 1;
			} break;
			// column
			case 10: {
				for (int i = board.length - 1; i >= 0; --i) {
					if (board[i][cx] > 0) collectGem(cx, i);
					board[i][cx] = -Math.abs(board[i][cx]);
				}
				points = board.length * (1 + level);
			} break;
			// 3x3 area
			case 11: {
				for (int i     = (cy > 0 ? cy - 1 : cy); i <= (cy < board.length - 1 ? cy + 1 : cy); i++) {
					for (int j = (cx > 0 ? cx - 1 : cx); j <= (cx < board.length - 1 ? cx + 1 : cx); j++) {
						if (board[i][j] > 0) collectGem(j, i);
						board[i][j] = -Math.abs(board[i][j]);
					}
				}
				// Points stay at 9 per level step even when the square is cut to 4 or 6 cells at a
				// corner or edge.
				points = 9 * (1 + level);
			} break;
			// 9 random cells
			case 12: {
				board[cy][cx]  = -Math.abs(board[cy][cx]);
				collectGem(cx, cy);
				int j     = 0;
				// A pick that lands on a marked cell undoes its count, so exactly 9 new cells are
				// marked.
				while ((j++) < 9) {
					int col   = Math.abs(random.nextInt() % board.length);
					int row   = Math.abs(random.nextInt() % board.length);
					// do not remove used gem
					if (board[row][col] < 0) {
						j--;
						continue;
					}
					board[row][col] = -Math.abs(board[row][col]);
					collectGem(col, row);
				}
				points = 9 * (1 + level);
			} break;
		}
		if (points > 0) {
			addPopup(boardX + (cx * cellSize) +   cellSize  / 2 + 1,
			boardY + (cy * cellSize) +   cellSize  / 2 + 1 - (bigFont.getLineHeight() >> 1),
			points);
		}
	}

	// count a cleared cell
	private void collectGem(int cx, int cy) {
		// Mode 0 counts every cleared gem toward the level and stops at 0; mode 1 counts each cell
		// only the first time it is cleared, locking it.
		if (mode == 0) {
			if (movesLeft > 0) --   movesLeft;
		} else if (!locked[cy][cx]) {
			    locked[cy][cx] = true;
			        --movesLeft;
		}
	}

	/**
	 * Each popup's value is added to the score when it is created, before the popup becomes
	 * visible.
	 */
	private void addPopup(int x, int y, int digits){
		popups.addElement(new NumberCell(x, y, digits));
		      score += digits;
	}

	/** change params */
	private void setupLevel(boolean next) {
		// Sets the time limit, the number of ordinary gem kinds and diagonal lines per level;
		// every level from 7 on uses the default row.
		switch (level) {
			case 0: {
				timeLimit = 21000; gemKinds = 6;  hasDiagonals = true;
			} break;
			case 1: {
				timeLimit  = 16000; gemKinds = 6;  hasDiagonals = true;
			} break;
			case 2: {
				timeLimit = 21000; gemKinds = 7;  hasDiagonals = true;
			} break;
			case 3: {
				timeLimit = 16000; gemKinds = 7;  hasDiagonals = true;
			} break;
			case 4: {
				timeLimit  = 11000; gemKinds = 7;  hasDiagonals = true;
			} break;
			case 5: {
				timeLimit  = 21000; gemKinds = 7;  hasDiagonals = false;
			} break;
			case 6: {
				timeLimit  = 16000; gemKinds = 7;  hasDiagonals = false;
			} break;
			default: {
				timeLimit  = 11000; gemKinds = 7;  hasDiagonals = false;
			} break;
		}

		// With next set, a fresh level begins: mode 0 needs 100 cleared gems per level number, so
		// level 2 needs 300, and mode 1 needs all 64 cells, with every cell frame drawn as frame
		// 3.
		if (next) {
			if (mode == 0) {
				movesLeft = 100 * (level + 1);
			} else if (mode == 1) {
				movesLeft = 64;
				Graphics g = buffer.getGraphics();
				for (int i = 7; i >= 0; --i) {
					for (int j = 7; j >= 0; --j) {
						locked[i][j] = true;
						drawCursor(g, j * cellSize, i * cellSize, 3);
					}
				}
			}
		}
		// compose string
		String message = (new StringBuffer("-")).append(gemKinds)
		.append(" ").append(Resources.getString(17, "/s.bin").toLowerCase())
		.append('\n').append("-").append((timeLimit / 1000) - 1).append(" ")
		.append(Resources.getString(18, "/s.bin").toLowerCase()).toString();
		// Each line starts with "-" so the info dialog draws it with a bullet; the time shown is
		// one second less than the limit, e.g. 20 for 21000.
		if (!hasDiagonals)
			message = message.concat((new StringBuffer("\n-")).append(Resources.getString(19, "/s.bin").toLowerCase()).toString());

		lines = wrapText(message.toCharArray(), textFont, dialogW - (cellWidth << 1) - gemSize);
		    pageIndex  = 0;
			  // Rounds up: 3 lines at 14 per page give 1 page.
			  pageCount  = lines.size() / infoLinesPerPage();
			  if ((lines.size() % infoLinesPerPage()) != 0) ++pageCount;
	}

	/**
	 * One blink frame: marked gems alternate between lit and plain. On the sixth frame each marked
	 * cell spawns a particle burst in its gem's colours, pending popups become visible, dropGems
	 * makes the first shift, and the drop state takes over with 40 ms frames.
	 */
	private void blinkMatches() {
		++ flashCount;
		   blinkOn = !blinkOn;
		Graphics g = buffer.getGraphics();
		  for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				if (board[i][j] < 0) drawCell(g, j, i, blinkOn, false);
			}
		}

		if (flashCount == 6) {
			int type;int i, j;
			for (i = 7; i >= 0; --i) {
				for (j = 7; j >= 0; --j) {
					if (board[i][j]      < 0) {
						// if special
						type = (Math.abs(board[i][j]) > 7 ? (Math.abs(random.nextInt() % 7)) : (Math.abs(board[i][j]) - 1));
						particles[i][j]   = new Confetti (5 + Math.abs(random.nextInt() % 5),
							boardX + (j * cellSize) + 1 + (gemSize / 2),
							boardY + (i * cellSize) + 1 + (gemSize / 2),
							5, 10,
							particleColors[type]);
					}
				}
			}
			NumberCell nc;
			for (i = popups.size() - 1; i >= 0; --i) {
				nc = (NumberCell)popups.elementAt(i);
				if (!nc.solved) nc.solved = true;
			}
			dropGems(g);

			state     = 15;
			frameDelay = 40;
		}
	}

	// have some empty space, so resolve it
	private boolean dropGems(Graphics g) {
		// One drop step, working from the bottom row of each column: a marked cell takes the gem
		// above it, or a new random gem with specials allowed in the top row, and every cell above
		// a falling cell falls too. It returns whether anything fell, so callers repeat it until
		// the board settles.
		dropOffset    = 0;
		boolean fall  = false;
		// iterate RIGHT - LEFT
		for (int j = 7; j >= 0; j--) {
			boolean redraw = false;
			// iterate BOTTOM - TOP
			for (int i = 7; i >= 0; --i) {
				// Marked cells stacked at rows 6 and 7 need two steps: the first moves the row 6
				// mark into row 7, the second replaces it.
				if (board[i][j]      < 0) {
					// slide from top to bottom
					falling       [i][j] = true;
					fall             = true;
					if (i > 0) board[i][j] = board[i - 1][j];
					else board[i][j] = randomGem(true);
				}
				// flow logic
				else {
					if (i < 7) {
						if (falling[i + 1][j]) {
							falling   [i][j] = true;
							if (i > 0) board[i     ][j] = board[i - 1][j];
							else board[i     ][j] = randomGem(true);
						} else {
							// A cell that stops falling is drawn once at its resting place.
							if  (falling   [i                ][j]) drawCell(g, j, i, false, false);
							falling[i][j] = false;
						}
					} else {
						if(falling[i][j]) drawCell(g, j, i, false, false);
						falling[i][j] = false;
					}
				}
				// Falling cells, and every cell above one in the column, get their cursor frame
				// redrawn to clear the old picture.
				if ((redraw)||(falling[i][j])) {
					drawCursor(g, j * cellSize, i * cellSize, (mode == 0) ? 2 : (locked[i][j] ? 2 : 3));
					redraw    = true;
				}
			}
		}
		    return fall;
	}

	// random gem, sometimes a special one
	private byte randomGem(boolean allowSpecial) {
		// With specials allowed, about one call in 13 returns a special value 8..12; otherwise the
		// value is 1..gemKinds, with Math.abs folding negative remainders.
		if (allowSpecial && ((random.nextInt() % 13) == 0)) return (byte)((Math.abs(random.nextInt() % 5) + 8));
		return (byte)((Math.abs(random.nextInt() % gemKinds) + 1));
	}

	private void countPossibleMoves() {
		      // Tries every swap with the cell below and the cell to the right, counts it when
		      // either cell then forms a line, and swaps back, leaving the board unchanged; it
		      // also rearms the no-moves message.
		      possibleMoves = 0; noMovesShown = false;
		// possible paths
		for (int yy = 0; yy < 8; yy++) {
			for (int xx = 0; xx < 8; xx++) {
				if (yy < 7) {
					// up - down
					swapGems(xx, yy,  0,   1); if (countMatches(xx,          yy,   false) > 2 || countMatches(xx,          yy + 1, false) > 2) ++possibleMoves; swapGems(xx, yy,  0,  1);
				}
				if (xx < 7) {
					// left - right
					swapGems(xx, yy,  1,   0); if (countMatches(xx,          yy,    false) > 2 || countMatches(xx + 1,      yy,     false) > 2) ++possibleMoves; swapGems(xx, yy, 1,  0);
				}
			}
		}
	}

	//
	private boolean allMarked() {
		// True only when every cell is locked, the mode 1 level goal.
		for (int i = 7; i >= 0; --i) {
			for (int j = 7; j >= 0; --j)
				if (locked[i][j] == false) return false;
		}
		    return  true;
	}

	/** misc */
	private static Vector wrapText(char[] chars, BitmapFont bf, int limit) {
		// Greedy word wrap by measured width. A line grows while the text up to the next space or
		// newline is narrower than limit, and lastBreak remembers the last space that fit; a
		// newline always ends a line. When a segment no longer fits, the text up to lastBreak is
		// emitted. If "ab cd" fits but "ab cd ef" does not, the result is "ab cd" and "ef".
		Vector lines      = new Vector();
		int    length     = chars.length;
		int    beginIndex = 0;
		int    lastBreak  = 0;
		for (        int i = 0; i < length; i++) {
			if (chars[i] == ' ' || chars[i] == '\n') {
				if (bf.measureRange(chars, beginIndex, i - beginIndex) < limit) {
					if (chars[i]  == '\n') {
						lines.addElement(new String(chars, beginIndex, i - beginIndex));
						lastBreak         = beginIndex = i + 1;
					} else lastBreak      = i; } else {
						lines.addElement(new String(chars, beginIndex, lastBreak - beginIndex));
						beginIndex  = lastBreak + 1;
						lastBreak   = i;
						// Steps back so the newline is handled again against the new line start.
						if (chars[i] == '\n') i--;
					}
			}
		} if (beginIndex < length) {
			// The last segment is emitted whole if it fits, otherwise split once at lastBreak.
			if (bf.measureRange(chars, beginIndex, chars.length - beginIndex) < limit) lines.addElement(new String(chars, beginIndex , length - beginIndex));
			else {
				lines.addElement(new String(chars, beginIndex , lastBreak - beginIndex));
				lines.addElement(new String(chars, lastBreak + 1, chars.length - lastBreak - 1));
			}
		} return lines;
	}

	/**
	 * Recreates store "A" from scratch with one record of the current volume and vibrate flag,
	 * keeping its id for later setRecord calls.
	 */
	private final void saveSettings() {
		// delete old records
		try {RecordStore.deleteRecordStore("A"); } catch (Exception e3) {}
		// save settings
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("A", true);
			if (rs.getNumRecords() == 0) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(baos);
				out.writeInt(volume);
				out.writeBoolean(vibrateOn);
				recordId = rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length); }
				rs.closeRecordStore();
		} catch (Exception e) { try { rs.closeRecordStore(); } catch (Throwable t) {}
		} finally { try { rs.closeRecordStore(); } catch (Throwable d) { } rs = null;}
	}

	/**
	 * Restores a save written by saveGame: 64 pairs of short gem value and lock flag, row by row,
	 * then mode, score, clock, level and moves. The store is deleted after reading, so a save
	 * resumes only once; paused tells run and the menu that a game was restored.
	 */
	private void loadGame() {
		RecordStore rs = null;
		// read save game
		try {
			// record 2 - game details
			rs        = RecordStore.openRecordStore("B", false);
			int recId          = rs.enumerateRecords(null, null, false).nextRecordId();
			byte data[]        = rs.getRecord(recId);
			DataInputStream di = new DataInputStream(new ByteArrayInputStream(data));
			for (int y = 0; y < 8; y++) {
				for (int x = 0; x < 8; x++) {board[y][x] = di.readShort(); falling[y][x] = false; locked[y][x] = di.readBoolean();}
			}
			mode       = di.readInt();
			score      = di.readInt();
			timerStart = di.readLong();
			level      = di.readInt();
			movesLeft  = di.readInt();
			paused  = true;
			rs.closeRecordStore();
			RecordStore.deleteRecordStore("B");
		} catch (Exception e) { try { rs.closeRecordStore();} catch (Throwable t) {} } finally { try { rs.closeRecordStore(); } catch (Throwable th) { } rs = null;}
	}

	/**
	 * Replaces any previous save with the current board in the layout loadGame reads; called from
	 * the pause menu, the clock is frozen, so timerStart holds elapsed time.
	 */
	public final void saveGame() {
		RecordStore rs = null;
		deleteSavedGame();
		// write save game
		try {
			// record 2 - game details
			rs        = RecordStore.openRecordStore("B", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			for (int y = 0; y < 8; y++) {
				for (int x = 0; x < 8; x++) {out.writeShort(board[y][x]); out.writeBoolean(locked[y][x]);}
			}
			out.writeInt(mode);
			out.writeInt(score);
			out.writeLong(timerStart);
			out.writeInt(level);
			out.writeInt(movesLeft);
			// save bytes to database
			rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
			// closeDatabase
			rs.closeRecordStore();
		} catch (Exception e) { try { rs.closeRecordStore(); } catch (Throwable t) {} } finally { try { rs.closeRecordStore(); } catch (Throwable d) { } rs = null;}
	}

	/**
	 * A missing store is ignored.
	 */
	private static void deleteSavedGame() {
		try { RecordStore.deleteRecordStore("B"); } catch (Exception e2) {}
	}

	// records
	public final void drawRecordsScreen(Graphics g, Board records){
		// draw background
		g.drawImage(images[7], 0, 0, Graphics.LEFT | Graphics.TOP);
		// Background image, plus a frame one tile larger than the records area when records
		// reports state 2; leaves white set for the caller's text.
		if(records.getState() == 2){
			drawPanel(recordsX - cellWidth, recordsY - cellHeight, recordsW + (cellWidth << 1), recordsH + (cellHeight << 1), g);
		}
		g.setColor(0xffffff);
	}

	/**
	 * drawPanel for other screens, leaving white as the current colour.
	 */
	public final void drawPanelAt(Graphics g, int px, int py, int pw, int ph){
		drawPanel(px, py, pw, ph, g); g.setColor(0xffffff);
	}

	// dialog
	public final void drawLeftLabel(Graphics g, String label){
		 // pieces for background
		 int sX = cellWidth  / 2;
		 // Half-tile margins around the label text.
		 int sY = cellHeight / 2;
		 int sW = textFont.measure(label.toLowerCase().toCharArray());
		 // Box in the bottom-left corner, wide enough for the label and open at the bottom.
		 drawOpenPanel(0, Resources.height - (textFont.getLineHeight() + sY), sW + (sX << 1), textFont.getLineHeight() + sY, g);
		 textFont.draw(g, label.toLowerCase().toCharArray(), sX + 0,  Resources.height - 1, Graphics.LEFT |  Graphics.BOTTOM);
	}

	public final void drawRightLabel(Graphics g, String label){
		  // pieces for background
		  int sX = cellWidth  / 2;
		  int sY = cellHeight / 2;
		  int sW = textFont.measure(label.toLowerCase().toCharArray());
		  // Mirror of drawLeftLabel, aligned to the right screen edge.
		  drawOpenPanel(Resources.width - (sX << 1) - sW, Resources.height - (textFont.getLineHeight() + sY), sW + (sX << 1), textFont.getLineHeight() + sY, g);
		  textFont.draw(g, label.toLowerCase().toCharArray(), Resources.width - sX,  Resources.height - 1, Graphics.RIGHT | Graphics.BOTTOM);
	}

	// more
	public final void drawButton(Graphics g, int x, int y, int width, int height, boolean selected, boolean focused) {
		// Fills the button inside a 2 px margin, black when focused and otherwise drawBackground's
		// fill colour, then leaves yellow set for selected text or white for the caller.
		g.setColor(0xffffff);
		// fill
		if(focused) g.setColor(0x0, 0x0, 0x0);
		else g.setColor(0x175284);
		// main sizes
		g.fillRect(x + 2, y + 2, width - (2 * 2), height - (2 * 2));
		if (selected) g.setColor(0xffff00);
		else g.setColor(0xffffff);
	}

	// simple
	public final int getCellWidth() { return cellWidth; }

	/**
	 * Makes this canvas current again and repaints, e.g. when returning from the records screen.
	 */
	public final void showCanvas() {
		Display.getDisplay(GameMidlet.instance).setCurrent(this); render();
	}

	// keys are ignored while a cursor slides
	static void setKeysLocked(GemCanvas canvas, boolean keysLocked) { canvas.keysLocked = keysLocked; }

}
