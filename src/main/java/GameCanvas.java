/*
 * Runs a scrolling shooter on a fixed 240x320 full-screen canvas. The constructor parses the
 * binary and text data tables, then a background thread advances the game no faster than once per
 * 50 ms, while paint draws whichever screen the integer state selects. Key handlers switch screens
 * either directly or through startTransition, which starts a tile wipe. When the wipe has covered
 * the screen, drawWaves frees the old screen's images, loads the next screen and uncovers it, and
 * input and logic pause while it runs. During play, enemies, shots, effects and spawners live in
 * vectors that run updates, hit-tests and prunes each tick and that paint draws in layers. Data
 * records are read through accessors such as bulletValue, which pick a signed 16-bit field by
 * record and field number, and two 50-slot caches share images and sprite sheets by reference
 * count.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{

	/**
	 * Address handed to midlet.platformRequest from the exit screens -2 and -3; the MIDlet is
	 * destroyed afterwards whether or not the request succeeds.
	 */
	private String baseUrl = "http://portal.example/go";

	static Random random = new Random();

	/**
	 * Small bold system font set on every paint; wrapText and the text-box layouts measure with
	 * it, so wrapped lines match what is drawn.
	 */
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * Lines from wrapText for the text screens; states 3, 6, 7 and 9 show eight of them starting
	 * at index textScroll, while state 13 draws all of them.
	 */
	private String[] textLines;

	/**
	 * In states 3, 6, 7 and 9 the index of the first visible line, kept between 0 and
	 * textLines.length - 8; in state 13 a pixel offset that drops by 2 per tick and goes negative.
	 */
	private int textScroll;

	/**
	 * In state 0 a paint counter that starts the logo wipe at 40; in state 13 the x offset of the
	 * second picture, falling by 2 per tick from 0 to -240.
	 */
	private int textTimer;

	/**
	 * Wipe tile image: drawWaves reads it as a horizontal strip of five 32x32 frames, frame 0
	 * being the fully covered tile.
	 */
	private Image bgImage;

	/**
	 * X of the background picture in state 13; it moves left 1 px per tick until the picture's
	 * right edge reaches x 240.
	 */
	private int bgOffsetX = 1;

	/**
	 * False while a wipe runs; run then skips all state logic and keyPressed ignores every key
	 * until drawWaves sets it back after the opening half.
	 */
	private boolean running = true;

	private Image titleImage;

	/**
	 * Holds a different set per screen: seven title-menu images in state 1, the two state-13
	 * pictures, or one menu-font strip in state 8. Each screen loads its own set, and the wipe or
	 * the menu exit sets it to null.
	 */
	private Image[] uiImages;

	/**
	 * Selected line of the title menu (0 to 3) or the in-game menu (0 to 2), both moving with
	 * wrap-around. The exit screen -2 also reads it: 3 there means it was opened from the title
	 * menu.
	 */
	private int menuSelection;

	/**
	 * Half the width of the title reveal clip; run grows it by 2 per tick to half the title width,
	 * and a key press in state 1 jumps it there at once.
	 */
	private int menuSlideX;

	/**
	 * Half the height of the clip revealing uiImages[3], grown the same way towards half that
	 * image's height.
	 */
	private int menuSlideY;

	/**
	 * Cycles 0, 1, 2, 3, so menuFrame / 2 + 1 picks uiImages[1] for two ticks and uiImages[2] for
	 * the next two.
	 */
	private int menuFrame;

	/**
	 * Extra x added to the title after the reveal; it grows 4 px per tick up to 240 - title width
	 * + 15, and the menu lines appear once it reaches 240 - title width.
	 */
	private int menuScrollX;

	/**
	 * Set by the first key after menuReady; hides uiImages[3] and starts the title scroll.
	 */
	private boolean menuRevealed;

	/**
	 * True once both reveal clips are full size; until then keys only finish the reveal.
	 */
	private boolean menuReady;

	/**
	 * Row of the nine-row menu-font strip shown by each of the four title-menu lines; its length
	 * sets how many lines there are and where the selection wraps.
	 */
	private int[] menuOffsets = { 0, 2, 4, 5 };

	/**
	 * Null until loadSoftKeyImages runs; drawSoftKeys draws nothing while it is null, so the
	 * soft-key strip is hidden on screens that have not loaded it.
	 */
	private Image[] softKeyImages;

	/**
	 * Screen code read by paint, keyPressed and run: -4 pause, -3 and -2 exit screens, -1 logo, 0
	 * blank start, 1 title menu, 2 play, 3 and 7 help and about pages over the title, 8 in-game
	 * menu, 9 help over the game, 11 game over, 13 scrolling picture and text, 98 the screen after
	 * a boss from level 4 on, and 100 stage picker.
	 */
	private int state;

	/**
	 * Target of the running wipe. Text screens 3, 7 and 9 and the exit screen -2 also return to it
	 * on their back keys, so it must hold the calling state when those screens open.
	 */
	private int nextState;

	private Mid midlet;

	/**
	 * True during the closing half of a wipe and false during the opening half; drawWaves reads it
	 * to pick both the tile frames and what happens when every tile has finished.
	 */
	private boolean transitioning;

	/**
	 * 8 columns of 32 px span 256 px, enough for 240 even with the 16 px shift of even rows; 21
	 * rows placed 16 px apart from y -16 reach past 320.
	 */
	private int waveColumns;

	private int waveRows;

	/**
	 * Per-tile counter that drawWaves raises by one each paint: below 0 the tile waits, 0 to 4
	 * selects an animation frame, and above 5 the tile is finished.
	 */
	private int[][] waveGrid;

	/**
	 * Current level; its scrollX and scrollY are subtracted from the player's position where shots
	 * are created.
	 */
	static Level stage;

	/**
	 * Level number used for Level, the /map/<n>.map spawn file and the banner digit. A boss death
	 * below 4 starts the next level, while at 4 or more it shows state 98.
	 */
	private int stageIndex;

	/**
	 * Pixels passed to stage.scroll each play tick; set to 1 once and not changed in this class.
	 */
	private static int scrollSpeed;

	static Player player;

	static Vector enemies = new Vector();

	/**
	 * Spawners built from the level map; each waits out its delay, then adds one enemy group at
	 * fixed intervals until its remaining count is used up, after which run drops it.
	 */
	private Vector spawners = new Vector();

	static Vector effects;

	/**
	 * Enemy bullets added by spawnShots; run moves them, hit-tests them against the player and
	 * drops removed ones.
	 */
	private static Vector enemyShots;

	/**
	 * Player bullets created by the weapon timers in run; each may track an enemy through a
	 * 1-based targetIndex that run keeps in step as enemies are removed.
	 */
	private static Vector playerShots;

	/**
	 * Paints left for the stage banner; loadLevel sets 40 and drawHud counts down, freeing the
	 * banner sprites when it reaches 0.
	 */
	private int countdown;

	/**
	 * Digit strip for the HUD power number; smallNumbers below draws the hit points. Both are
	 * created in loadLevel and released by releaseLevel.
	 */
	private DigitSprite bigNumbers;

	private DigitSprite smallNumbers;

	private ImageSprite hpsSprite;

	private ImageSprite lvSprite;

	private ImageSprite hpSprite;

	private ImageSprite symbolSprite;

	private ImageSprite starFontSprite;

	private ImageSprite bombSprite;

	private DigitSprite starNumSprite;

	/**
	 * Ticks between volleys for each weapon slot, taken from field 7 of that weapon's bullet
	 * record.
	 */
	private static int[] weaponIntervals;

	/**
	 * Per-slot tick counters. run fires when a counter reaches its interval, sets it to 0 and then
	 * adds 1, so an interval of 3 fires every 3 ticks and an interval of 0 fires every tick.
	 */
	private static int[] weaponTimers;

	private static Image rectBorder;

	private static Image gameOverImage;

	/**
	 * Per-enemy lists parsed from text columns 0 to 4 of the enemy table: bullet ids, bullet
	 * counts, move ids, move parameters and sprite names, each stored there as a comma list.
	 */
	static int[][] enemyBulletIds;

	static int[][] enemyBulletCounts;

	static int[][] enemyMoveIds;

	static int[][] enemyMoveParams;

	static String[][] enemySpriteNames;

	/**
	 * Per-path lists parsed from the three text columns of the path table.
	 */
	static int[][] pathStarts;

	static int[][] pathEnds;

	static int[][] pathSpeeds;

	/**
	 * Per-group list from text column 0; run gives each spawned enemy one entry as its pathId, so
	 * a group spawns as many enemies as the list has entries.
	 */
	private static int[][] groupEnemyIds;

	/**
	 * Per-group list from text column 1, read at the same index as groupEnemyIds and copied to
	 * each spawned enemy's delay.
	 */
	private static int[][] groupDelays;

	/**
	 * Text column 1 of each bullet record split on commas; column 0 stays reachable through
	 * bulletString.
	 */
	static String[][] bulletTokens;

	/**
	 * Raw record tables as read by loadData: a 2-byte big-endian record count followed by
	 * fixed-size records of 16-bit values, read through roleValue, enemyValue, pathValue,
	 * groupValue and bulletValue.
	 */
	private static byte[] roleData;

	private static byte[] enemyData;

	private static byte[] pathData;

	private static byte[] groupData;

	private static byte[] bulletData;

	/**
	 * Text tables built by parseTable, one row per record with textColumns[n] cells. Row counts
	 * come from the binary headers, so each text row lines up with the binary record of the same
	 * index.
	 */
	private static String[][] roleStrings;

	private static String[][] enemyStrings;

	private static String[][] pathStrings;

	private static String[][] groupStrings;

	private static String[][] bulletStrings;

	/**
	 * 50-slot image cache. cachedNames holds lowercase keys, cachedRefs holds how many holders
	 * each image has, and entries 0 to cachedCount - 1 are kept packed.
	 */
	private static Image[] cachedImages = new Image[50];

	private static String[] cachedNames = new String[50];

	private static int[] cachedRefs = new int[50];

	private static int cachedCount = 0;

	/**
	 * Sprite-sheet cache with the same layout and limit; releaseLevel empties it in bulk.
	 */
	private static SpriteSheet[] cachedSheets;

	private static String[] sheetNames;

	private static int[] sheetRefs;

	private static int sheetCount;

	/**
	 * Makes the first key press in play open the help page, once per canvas.
	 */
	private boolean firstHelpPending = true;

	private static byte[] tableColumns;

	private static byte[] textColumns;

	/**
	 * Rows of the menu-font strip for the three in-game menu lines: selection 0 resumes play, 1
	 * opens help and 2 wipes back to the title.
	 */
	private int[] gameMenuOffsets = { 7, 2, 8 };

	/**
	 * Power applied to the fresh Player when a wipe to state 98 starts the next level; capped at
	 * player.maxPower - 1 first.
	 */
	public static int savedPower;

	/**
	 * Passed to addPower of that fresh Player right after savedPower is applied.
	 */
	public static int savedLives;

	/**
	 * Filled width of the 73 px bomb recharge bar; the red rectangle in drawHud covers the
	 * unfilled rest.
	 */
	public static int bombBarWidth;

	/**
	 * Bombs in stock, refilled up to 3 through the recharge bar; starts at 3 with the class and is
	 * not reset by startGame.
	 */
	private static int bombCount;

	/**
	 * Flipped once per HUD paint while bombs are in stock, so the bomb icons alternate between the
	 * two stacked halves of bombSprite.
	 */
	private boolean flashToggle;

	private int bombBarTimer;

	/**
	 * State to restore after the pause screen; -5 marks that none is stored.
	 */
	private int stateBeforeHide = -5;

	/**
	 * Loaded on the first paint of state -2 and also drawn by state -3; stays null if loading
	 * fails.
	 */
	private Image endImage;

	/**
	 * Time of the last logo frame advance, 0 before the first; run uses it to keep advances at
	 * least 40 ms apart.
	 */
	private long lastFrameTime = 0L;

	static
	{
		// These static vectors and caches are created once per class load and are emptied by
		// releaseLevel rather than replaced, so they outlive any single level.
		effects = new Vector();
		enemyShots = new Vector();
		playerShots = new Vector();
		scrollSpeed = 1;
		cachedSheets = new SpriteSheet[50];
		sheetNames = new String[50];
		sheetRefs = new int[50];
		// Both tables are indexed per data table in the order loadData is called: 0 role, 1 enemy,
		// 2 path, 3 group, 4 bullet, 5 map. textColumns is the column count of the matching text
		// table. tableColumns minus textColumns is the number of 16-bit fields per binary record:
		// 5, 5, 3, 5, 11 and 2.
		tableColumns = new byte[]
		{
				7,
				11,
				6,
				7,
				13,
				2
		};
		textColumns = new byte[]
		{
				2,
				6,
				3,
				2,
				2,
				0
		};
		savedPower = 0;
		savedLives = 0;
		bombBarWidth = 0;
		// The bomb stock starts full, once per class load.
		bombCount = 3;
	}

	public GameCanvas(Mid midlet)
	{
		// Centre x of the three logo columns; codes 3 and 4 in logoFrames draw at columns 0 and 2
		// instead.
		logoXs = new int[]
			{
					50,
					120,
					190
			};
		// Y offsets added to 150 when drawLogo draws a logo part; waveValues[6], which is 2, is
		// the resting offset used in the first and last frames.
		waveValues = new int[]
			{
					16,
					14,
					5,
					1,
					-3,
					-2,
					2
			};
		// Values compared against the second number of a code-5 pair: the first three select
		// logoA, logoParts[5] and logoB, and the fourth matches none, so that column draws nothing
		// in that frame.
		logoCodes = new int[]
			{
					18,
					15,
					-2,
					0
			};
		// One row per logo frame: three (code, value) pairs for columns 0, 1 and 2, then the
		// frame's hold time in ms at index 6. Code -1 skips the column, 5 picks an image through
		// logoCodes, and any other code draws logoParts[code] at y 150 + value. Row 0, {2, 2, 0,
		// 2, 1, 2, 500}, draws parts 2, 0 and 1 at y 152 and holds them for 500 ms.
		logoFrames = new int[][]
			{
					{
							2,
							waveValues[6],
							0,
							waveValues[6],
							1,
							waveValues[6],
							500
					},
					{
							2,
							waveValues[2],
							0,
							waveValues[2],
							1,
							waveValues[2],
							40
					},
					{
							2,
							waveValues[1],
							0,
							waveValues[1],
							1,
							waveValues[1],
							40
					},
					{
							2,
							waveValues[0],
							0,
							waveValues[0],
							1,
							waveValues[0],
							40,
							2
					},
					{
							-1,
							logoCodes[0],
							-1,
							logoCodes[0],
							-1,
							logoCodes[0],
							40
					},
					{
							-1,
							logoCodes[0],
							5,
							logoCodes[0],
							-1,
							logoCodes[0],
							40
					},
					{
							-1,
							logoCodes[0],
							5,
							logoCodes[1],
							-1,
							logoCodes[0],
							40
					},
					{
							-1,
							logoCodes[0],
							5,
							logoCodes[2],
							-1,
							logoCodes[0],
							40
					},
					{
							-1,
							logoCodes[0],
							5,
							logoCodes[3],
							-1,
							logoCodes[0],
							40
					},
					{
							-1,
							logoCodes[0],
							5,
							logoCodes[0],
							-1,
							logoCodes[0],
							40
					},
					{
							-1,
							logoCodes[0],
							5,
							logoCodes[1],
							5,
							logoCodes[0],
							40,
							1
					},
					{
							-1,
							logoCodes[0],
							5,
							logoCodes[2],
							5,
							logoCodes[1],
							40
					},
					{
							5,
							logoCodes[0],
							5,
							logoCodes[3],
							5,
							logoCodes[2],
							40
					},
					{
							5,
							logoCodes[1],
							5,
							logoCodes[0],
							5,
							logoCodes[3],
							40
					},
					{
							5,
							logoCodes[2],
							5,
							logoCodes[1],
							5,
							logoCodes[0],
							40
					},
					{
							5,
							logoCodes[3],
							5,
							logoCodes[2],
							5,
							logoCodes[1],
							40
					},
					{
							5,
							logoCodes[0],
							5,
							logoCodes[3],
							5,
							logoCodes[2],
							40
					},
					{
							5,
							logoCodes[1],
							5,
							logoCodes[0],
							5,
							logoCodes[3],
							40
					},
					{
							5,
							logoCodes[2],
							2,
							waveValues[0],
							5,
							logoCodes[0],
							40
					},
					{
							5,
							logoCodes[3],
							2,
							waveValues[1],
							5,
							logoCodes[1],
							40
					},
					{
							5,
							logoCodes[0],
							2,
							waveValues[2],
							5,
							logoCodes[2],
							40
					},
					{
							5,
							logoCodes[1],
							2,
							waveValues[3],
							5,
							logoCodes[3],
							40
					},
					{
							5,
							logoCodes[2],
							2,
							waveValues[4],
							5,
							logoCodes[0],
							40
					},
					{
							5,
							logoCodes[3],
							2,
							waveValues[5],
							5,
							logoCodes[1],
							40
					},
					{
							3,
							waveValues[0],
							2,
							waveValues[6],
							5,
							logoCodes[2],
							40
					},
					{
							3,
							waveValues[1],
							2,
							waveValues[6],
							5,
							logoCodes[3],
							40
					},
					{
							3,
							waveValues[2],
							2,
							waveValues[6],
							5,
							logoCodes[0],
							40
					},
					{
							3,
							waveValues[3],
							2,
							waveValues[6],
							5,
							logoCodes[1],
							40
					},
					{
							3,
							waveValues[4],
							2,
							waveValues[6],
							5,
							logoCodes[2],
							40
					},
					{
							3,
							waveValues[5],
							2,
							waveValues[6],
							5,
							logoCodes[3],
							40
					},
					{
							4,
							waveValues[0],
							2,
							waveValues[6],
							3,
							waveValues[6],
							40
					},
					{
							4,
							waveValues[1],
							2,
							waveValues[6],
							3,
							waveValues[6],
							40
					},
					{
							4,
							waveValues[2],
							2,
							waveValues[6],
							3,
							waveValues[6],
							40
					},
					{
							4,
							waveValues[6],
							2,
							waveValues[6],
							3,
							waveValues[6],
							1000
					}
			};
		// Every layout constant below assumes a 240x320 drawing surface, so the canvas takes the
		// whole screen.
		setFullScreenMode(true);
		this.midlet = midlet;
		waveColumns = 8;
		waveRows = 21;
		// Loaded before any wipe can start, since drawWaves draws every tile from it.
		bgImage = loadImage("/ui/fengmian4.png");
		// Each table's row count is the big-endian 16-bit header of its binary file, so the text
		// table gets one row per binary record, with textColumns[n] cells per row.
		roleStrings = parseTable("/g.rols", (roleData = loadData(0, "/g.role"))[0] << 8 | roleData[1] & 0x00FF, textColumns[0]);
		// The enemy count sizes the five parsed lists; text column 5 of the enemy table stays
		// unparsed in enemyStrings for enemyString.
		int enemyCount = (enemyData = loadData(1, "/g.enemy"))[0] << 8 | enemyData[1] & 0x00FF;
		enemyStrings = parseTable("/g.enems", enemyCount, textColumns[1]);
		enemyBulletIds = new int[enemyCount][];
		enemyBulletCounts = new int[enemyCount][];
		enemyMoveIds = new int[enemyCount][];
		enemyMoveParams = new int[enemyCount][];
		enemySpriteNames = new String[enemyCount][];
		for(int enemyIndex = 0; enemyIndex < enemyCount; ++enemyIndex)
		{
			String[] bulletIds;
			int index;
			// Each cell is a comma list of integers; a non-numeric or empty token makes
			// Integer.parseInt throw NumberFormatException out of the constructor.
			bulletIds = splitString(enemyStrings[enemyIndex][0], ',');
			enemyBulletIds[enemyIndex] = new int[bulletIds.length];
			for(index = 0; index < bulletIds.length; ++index)
			{
				enemyBulletIds[enemyIndex][index] = Integer.parseInt(bulletIds[index]);
			}
			String[] bulletCounts = splitString(enemyStrings[enemyIndex][1], ',');
			enemyBulletCounts[enemyIndex] = new int[bulletCounts.length];
			for(index = 0; index < bulletCounts.length; ++index)
			{
				enemyBulletCounts[enemyIndex][index] = Integer.parseInt(bulletCounts[index]);
			}
			String[] moveIds = splitString(enemyStrings[enemyIndex][2], ',');
			enemyMoveIds[enemyIndex] = new int[moveIds.length];
			for(index = 0; index < moveIds.length; ++index)
			{
				enemyMoveIds[enemyIndex][index] = Integer.parseInt(moveIds[index]);
			}
			String[] moveParams = splitString(enemyStrings[enemyIndex][3], ',');
			enemyMoveParams[enemyIndex] = new int[moveParams.length];
			for(index = 0; index < moveParams.length; ++index)
			{
				enemyMoveParams[enemyIndex][index] = Integer.parseInt(moveParams[index]);
			}
			String[] spriteNames = splitString(enemyStrings[enemyIndex][4], ',');
			enemySpriteNames[enemyIndex] = new String[spriteNames.length];
			for(index = 0; index < spriteNames.length; ++index)
			{
				enemySpriteNames[enemyIndex][index] = spriteNames[index];
			}
		}
		// Path text columns 0 to 2 become pathStarts, pathEnds and pathSpeeds.
		int pathCount = (pathData = loadData(2, "/g.path"))[0] << 8 | pathData[1] & 0x00FF;
		pathStrings = parseTable("/g.pats", pathCount, textColumns[2]);
		pathStarts = new int[pathCount][];
		pathEnds = new int[pathCount][];
		pathSpeeds = new int[pathCount][];
		for(int pathIndex = 0; pathIndex < pathCount; ++pathIndex)
		{
			String[] starts;
			int index;
			starts = splitString(pathStrings[pathIndex][0], ',');
			pathStarts[pathIndex] = new int[starts.length];
			for(index = 0; index < starts.length; ++index)
			{
				pathStarts[pathIndex][index] = Integer.parseInt(starts[index]);
			}
			String[] ends = splitString(pathStrings[pathIndex][1], ',');
			pathEnds[pathIndex] = new int[ends.length];
			for(index = 0; index < ends.length; ++index)
			{
				pathEnds[pathIndex][index] = Integer.parseInt(ends[index]);
			}
			String[] speeds = splitString(pathStrings[pathIndex][2], ',');
			pathSpeeds[pathIndex] = new int[speeds.length];
			for(index = 0; index < speeds.length; ++index)
			{
				pathSpeeds[pathIndex][index] = Integer.parseInt(speeds[index]);
			}
		}
		// Group text columns 0 and 1 need matching entry counts, since run reads groupDelays at
		// each index of groupEnemyIds.
		int groupCount = (groupData = loadData(3, "/g.group"))[0] << 8 | groupData[1] & 0x00FF;
		groupStrings = parseTable("/g.grous", groupCount, textColumns[3]);
		groupEnemyIds = new int[groupCount][];
		groupDelays = new int[groupCount][];
		for(int groupIndex = 0; groupIndex < groupCount; ++groupIndex)
		{
			String[] enemyIds;
			int index;
			enemyIds = splitString(groupStrings[groupIndex][0], ',');
			groupEnemyIds[groupIndex] = new int[enemyIds.length];
			for(index = 0; index < enemyIds.length; ++index)
			{
				groupEnemyIds[groupIndex][index] = Integer.parseInt(enemyIds[index]);
			}
			String[] delays = splitString(groupStrings[groupIndex][1], ',');
			groupDelays[groupIndex] = new int[delays.length];
			for(index = 0; index < delays.length; ++index)
			{
				groupDelays[groupIndex][index] = Integer.parseInt(delays[index]);
			}
		}
		// Bullet records must be loaded before initWeapons, which reads their field 7.
		int bulletCount = (bulletData = loadData(4, "/g.bullet"))[0] << 8 | bulletData[1] & 0x00FF;
		bulletStrings = parseTable("/g.bulles", bulletCount, textColumns[4]);
		bulletTokens = new String[bulletCount][];
		for(int bulletIndex = 0; bulletIndex < bulletCount; ++bulletIndex)
		{
			String[] tokens = splitString(bulletStrings[bulletIndex][1], ',');
			bulletTokens[bulletIndex] = new String[tokens.length];
			for(int index = 0; index < tokens.length; ++index)
			{
				bulletTokens[bulletIndex][index] = tokens[index];
			}
		}
		rectBorder = loadImage("/ui/rectborder.png");
		// Loads the title images and sets state 1, which the next line overrides.
		loadImages();
		// Starting in the blank state 0 makes paint wait 40 paints and then wipe to the logo;
		// nextState is still 1 from loadImages.
		state = 0;
		// The game thread starts once construction work is done and loops for the rest of the
		// canvas's life.
		new Thread(this).start();
	}

	/**
	 * Starts the closing half of a wipe towards nextState; state itself changes later in
	 * drawWaves, after every tile has covered the screen.
	 */
	private void startTransition(int nextState)
	{
		this.nextState = nextState;
		transitioning = true;
		initWaves();
	}

	/**
	 * Seeds every tile counter with a start delay so the wipe spreads from the middle rows, and
	 * sets running to false. middleRow = 21 / 2 = 10, which is made odd as 9. Rows 0 to 9 get -2 *
	 * (9 - row) and rows 10 to 20 get -2 * (row - 10), so rows 9 and 10 start at 0, row 0 at -18
	 * and row 20 at -20.
	 */
	private void initWaves()
	{
		int row;
		running = false;
		waveGrid = new int[waveRows][waveColumns];
		int middleRow;
		if((middleRow = waveRows / 2) % 2 == 0)
		{
			--middleRow;
		}
		for(row = middleRow; row >= 0; --row)
		{
			for(int col = 0; col < waveColumns; ++col)
			{
				// Unary minus binds before the shift, so this is -2 * (middleRow - row).
				waveGrid[row][col] = -(middleRow - row) << 1;
			}
		}
		for(row = middleRow + 1; row < waveRows; ++row)
		{
			for(int col = waveColumns - 1; col >= 0; --col)
			{
				waveGrid[row][col] = -(row - (middleRow + 1)) << 1;
			}
		}
	}

	/**
	 * The player must exist before initWeapons reads its weapon slots and before loadLevel
	 * positions it; state 2 is set last.
	 */
	private void startGame()
	{
		player = new Player(0);
		initWeapons();
		loadLevel();
		state = 2;
	}

	/**
	 * Reloads all seven title-menu images and restarts the reveal animation from zero.
	 */
	private void loadImages()
	{
		uiImages = new Image[7];
		uiImages[0] = loadImage("/ui/back.png");
		uiImages[1] = loadImage("/ui/title0.png");
		uiImages[2] = loadImage("/ui/title1.png");
		uiImages[3] = loadImage("/ui/key.png");
		uiImages[4] = loadImage("/ui/menufont0.png");
		uiImages[5] = loadImage("/ui/menufont1.png");
		uiImages[6] = loadImage("/ui/menuselect.png");
		menuSelection = 0;
		menuFrame = 0;
		menuScrollX = 0;
		menuSlideX = 0;
		menuSlideY = 0;
		menuRevealed = false;
		menuReady = false;
		state = 1;
		// nextState is set to 1 as well, so the help, about and exit screens opened from the title
		// return here.
		nextState = state;
	}

	/**
	 * Requires player to be set; both arrays are re-created for that player, so all timers restart
	 * at 0.
	 */
	public static void initWeapons()
	{
		weaponIntervals = new int[player.getWeaponCount()];
		weaponTimers = new int[player.getWeaponCount()];
		for(int index = 0; index < weaponIntervals.length; ++index)
		{
			weaponIntervals[index] = bulletValue(player.getWeapon(index), 7);
		}
	}

	/**
	 * Adds enemy bullets of type shotId at (x, y). Bullet field 2 equal to 2 makes one aimed shot;
	 * any other value makes a fan of field-5 shots spaced by field 6 around the bullet's own
	 * angle.
	 */
	public static void spawnShots(int shotId, int x, int y)
	{
		if(bulletValue(shotId, 2) == 2)
		{
			// aimed shot: split the speed between both axes towards the player
			Shot shot;
			(shot = new Shot(shotId, false)).setPosition(x, y);
			// The target is the player's x minus the level's horizontal scroll, with player.y used
			// as it is.
			int dx = player.x - stage.scrollX;
			int playerY = player.y;
			int absX = Math.abs(dx - shot.x);
			int absY = Math.abs(playerY - shot.y);
			// Speed is split in proportion to the two distances with integer division: speed 6 and
			// distances 30 and 10 give speedX 30 * 6 / 40 = 4 and speedY 10 * 6 / 40 = 1.
			if(absX + absY != 0)
			{
				shot.speedX = absX * shot.speed / (absX + absY);
				shot.speedY = absY * shot.speed / (absX + absY);
				// Signs come from comparing the target with the spawn point, since both distances
				// were taken as absolute values.
				if(dx < x)
				{
					shot.speedX = -shot.speedX;
				}
				if(playerY < y)
				{
					shot.speedY = -shot.speedY;
				}
			}
			else
			{
				// A shot spawned exactly on the target moves at full speed along +y.
				shot.speedX = 0;
				shot.speedY = shot.speed;
			}
			enemyShots.addElement(shot);
			return;
		}
		// Fan layout: with an even count, shots pair off at plus and minus spacing / 2, then
		// spacing / 2 + spacing, and so on, so count 4 with spacing 10 gives -5, +5, -15, +15.
		// With an odd count, shot 0 keeps the base angle and the rest pair at plus and minus
		// spacing, then 2 * spacing, so count 5 gives 0, -10, +10, -20, +20.
		int spawnCount = bulletValue(shotId, 5);
		int spawnSpacing = bulletValue(shotId, 6);
		for(int index = 0; index < spawnCount; ++index)
		{
			Shot shot = new Shot(shotId, false);
			if(spawnCount % 2 == 0)
			{
				if(index % 2 == 0)
				{
					shot.setAngle(shot.angle - spawnSpacing / 2 - spawnSpacing * (index / 2));
				}
				else
				{
					shot.setAngle(shot.angle + spawnSpacing / 2 + spawnSpacing * (index / 2));
				}
			}
			else if(index != 0)
			{
				if(index % 2 == 1)
				{
					shot.setAngle(shot.angle - spawnSpacing * (index / 2 + 1));
				}
				else
				{
					shot.setAngle(shot.angle + spawnSpacing * ((index - 1) / 2 + 1));
				}
			}
			shot.setPosition(x, y);
			enemyShots.addElement(shot);
		}
	}

	/**
	 * Draws in vector order, so later entries appear over earlier ones; the three helpers below
	 * work the same way.
	 */
	private static void drawPlayerShots(Graphics graphics)
	{
		if(playerShots.size() <= 0)
		{
			return;
		}
		for(int index = 0; index < playerShots.size(); ++index)
		{
			((Shot)playerShots.elementAt(index)).draw(graphics);
		}
	}

	private static void drawEnemyShots(Graphics graphics)
	{
		if(enemyShots.size() <= 0)
		{
			return;
		}
		for(int index = 0; index < enemyShots.size(); ++index)
		{
			((Shot)enemyShots.elementAt(index)).draw(graphics);
		}
	}

	private static void drawEnemies(Graphics graphics)
	{
		if(enemies.size() <= 0)
		{
			return;
		}
		for(int index = 0; index < enemies.size(); ++index)
		{
			((Enemy)enemies.elementAt(index)).draw(graphics);
		}
	}

	private static void drawEffects(Graphics graphics)
	{
		if(effects.size() <= 0)
		{
			return;
		}
		for(int index = 0; index < effects.size(); ++index)
		{
			((Effect)effects.elementAt(index)).draw(graphics);
		}
	}

	/**
	 * Draws the bottom HUD against the 320 px screen bottom: hit points as a number and a red loss
	 * bar, lives icons, the power number, the bomb recharge bar and icons, and the stage banner
	 * while countdown runs. It also advances the recharge bar and the banner countdown, so both
	 * move once per paint.
	 */
	private void drawHud(Graphics graphics)
	{
		// HUD numbers sit 2 px below the top of hpSprite, whose bottom edge meets the screen
		// bottom.
		int hudY = 320 - hpSprite.getHeight() + 2;
		graphics.drawImage(hpSprite.getImage(), 0, 320 - hpSprite.getHeight(), 0);
		graphics.drawImage(hpsSprite.getImage(), 15, hudY, 0);
		// Hit points are right-aligned within the width of three digits: with 7 px digits and hp
		// 75, the number starts 21 - 14 = 7 px in.
		drawNumber(graphics, smallNumbers, player.getHp(), 15 + hpsSprite.getWidth() + (numberWidth(smallNumbers, 100) - numberWidth(smallNumbers, player.getHp())), hudY);
		graphics.drawImage(symbolSprite.getImage(), 15 + hpsSprite.getWidth() + numberWidth(smallNumbers, 100), hudY, 0);
		// The power number is right-aligned so its last digit ends at x 233.
		drawNumber(graphics, bigNumbers, player.getPower(), 233 - numberWidth(bigNumbers, player.getPower()), 320 - hpSprite.getHeight() + 4);
		// Lives icons run right from x 123 with a 1 px gap between them.
		for(int life = 0; life < player.getLives(); ++life)
		{
			graphics.drawImage(lvSprite.getImage(), 123 + life * (lvSprite.getWidth() + 1), 320 - hpSprite.getHeight() + 10, 0);
		}
		graphics.setColor(16711680);
		// Red covers the lost part of a 112 px bar starting at x 4, reading hp as out of 100: hp
		// 75 paints red from x 88 with width 28.
		graphics.fillRect(4 + player.getHp() * 112 / 100, 320 - hpSprite.getHeight() + 10, 112 - player.getHp() * 112 / 100, 4);
		// The bomb bar works the same way: width 30 paints red from x 153 over the remaining 43
		// px.
		graphics.fillRect(123 + bombBarWidth, 320 - hpSprite.getHeight() + 5, 73 - bombBarWidth, 2);
		// The 73 px bar fills 1 px every 10 paints while no bomb is active. When full, it adds one
		// to bombCount and empties, but only while bombCount is below 3; at 3 it stays full.
		if(bombBarWidth < 73 && !Player.bombActive && ++bombBarTimer >= 10)
		{
			++bombBarWidth;
			bombBarTimer = 0;
		}
		if(bombCount < 3 && bombBarWidth >= 73)
		{
			++bombCount;
			bombBarWidth = 0;
		}
		if(bombCount > 0)
		{
			for(int bomb = 0; bomb < bombCount; ++bomb)
			{
				// Each icon slot is a 13x13 clip stacked in from the right edge; drawing the image
				// at one of two y positions shows one of its two stacked halves.
				graphics.setClip(240 - bombSprite.getWidth() * (bomb + 1), 320 - hpSprite.getHeight() - bombSprite.getHeight() / 2, 13, 13);
				if(!flashToggle)
				{
					graphics.drawImage(bombSprite.getImage(), 240 - bombSprite.getWidth() * (bomb + 1), 320 - hpSprite.getHeight() - bombSprite.getHeight() / 2, 0);
				}
				else
				{
					graphics.drawImage(bombSprite.getImage(), 240 - bombSprite.getWidth() * (bomb + 1), 320 - hpSprite.getHeight() - bombSprite.getHeight(), 0);
				}
				// The clip is reset to the full screen after each icon so later drawing is not cut
				// off.
				graphics.setClip(0, 0, 240, 320);
			}
			flashToggle = !flashToggle;
		}
		if(countdown > 0)
		{
			// The banner text image and the stage digit are centred together: the text starts at
			// (240 - totalWidth) / 2 and the digit ends at (240 + totalWidth) / 2.
			int totalWidth = starFontSprite.getWidth() + starNumSprite.digitWidth;
			drawBorderBand(graphics, 240, starFontSprite.getHeight() + 10);
			graphics.drawImage(starFontSprite.getImage(), (240 - totalWidth) / 2, (320 - starFontSprite.getHeight()) / 2, 0);
			starNumSprite.digit = stageIndex;
			starNumSprite.setPosition((totalWidth + 240) / 2 - starNumSprite.digitWidth, (320 - starFontSprite.getHeight()) / 2);
			starNumSprite.draw(graphics);
			// At 0 the banner sprites are released and nulled; loadLevel re-creates them, so the
			// banner shows again on the next level.
			if(--countdown <= 0)
			{
				countdown = 0;
				starNumSprite.sprite.release();
				starNumSprite = null;
				starFontSprite.release();
				starFontSprite = null;
			}
		}
	}

	/**
	 * Loads the three soft-key images once; later calls do nothing until a state exit sets the
	 * array to null.
	 */
	private void loadSoftKeyImages()
	{
		if(softKeyImages != null)
		{
			return;
		}
		softKeyImages = new Image[3];
		softKeyImages[0] = loadImage("/ui/on_off.png");
		softKeyImages[1] = loadImage("/ui/yes.png");
		softKeyImages[2] = loadImage("/ui/no.png");
	}

	private void drawSoftKeys(Graphics graphics)
	{
		if(softKeyImages == null)
		{
			return;
		}
		// One tile more than 240 / width covers the full width when the width does not divide 240.
		int count = 240 / softKeyImages[0].getWidth() + 1;
		for(int index = 0; index < count; ++index)
		{
			graphics.drawImage(softKeyImages[0], index * softKeyImages[0].getWidth(), 320 - softKeyImages[0].getHeight(), 0);
		}
		graphics.drawImage(softKeyImages[1], 0, 320 - softKeyImages[1].getHeight(), 0);
		graphics.drawImage(softKeyImages[2], 240 - softKeyImages[2].getWidth(), 320 - softKeyImages[2].getHeight(), 0);
	}

	/**
	 * Draws a black band bandHeight px tall centred on y 160 and frames it with tiled rectBorder:
	 * the upper half of the image just above the band and the lower half just below it.
	 */
	private static void drawBorderBand(Graphics graphics, int unused, int bandHeight)
	{
		int count = 240 / rectBorder.getWidth() + 1;
		graphics.setColor(0);
		graphics.fillRect(0, (320 - bandHeight) / 2, 240, bandHeight);
		for(int index = 0; index < count; ++index)
		{
			// Each clip is half the border height, so only the half facing away from the band
			// shows.
			graphics.setClip(index * rectBorder.getWidth(), (320 - bandHeight) / 2 - rectBorder.getHeight() / 2, rectBorder.getWidth(), rectBorder.getHeight() / 2);
			graphics.drawImage(rectBorder, index * rectBorder.getWidth(), (320 - bandHeight) / 2 - rectBorder.getHeight() / 2, 0);
			graphics.setClip(index * rectBorder.getWidth(), (bandHeight + 320) / 2, rectBorder.getWidth(), rectBorder.getHeight() / 2);
			graphics.drawImage(rectBorder, index * rectBorder.getWidth(), (bandHeight + 320) / 2 - rectBorder.getHeight() / 2, 0);
		}
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * uiImages[0] is a strip of 9 equal rows, and each menu line shows the row named in
	 * gameMenuOffsets through a one-row clip. Lines are 8 px apart, so with 20 px rows the block
	 * is 3 * 20 + 16 = 76 high and starts at y 122.
	 */
	private void drawMenu(Graphics graphics)
	{
		int rowHeight;
		int blockHeight = (rowHeight = uiImages[0].getHeight() / 9) * gameMenuOffsets.length + 8 * (gameMenuOffsets.length - 1);
		int rowStep = uiImages[0].getHeight() / 9 + 8;
		int imageWidth = uiImages[0].getWidth();
		int blockTop = (320 - blockHeight) / 2;
		drawBorderBand(graphics, 240, blockHeight + 20);
		graphics.setColor(16711680);
		// The red highlight is 30 px tall and centred on the selected line; with 20 px rows it
		// starts 5 px above the line.
		graphics.fillRect(0, blockTop + rowStep * menuSelection - (30 - rowHeight) / 2, 240, 30);
		for(int row = 0; row < gameMenuOffsets.length; ++row)
		{
			graphics.setClip((240 - uiImages[0].getWidth()) / 2, blockTop + rowStep * row, imageWidth, rowHeight);
			graphics.drawImage(uiImages[0], (240 - uiImages[0].getWidth()) / 2, blockTop + rowStep * row - rowHeight * gameMenuOffsets[row], 0);
		}
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Advances and draws every wipe tile once per paint. When every counter is above 5, it either
	 * ends the opening half by setting running to true or, after the closing half, swaps states
	 * and starts the opening half. Tile (row, col) sits at x = col * 32, shifted 16 px left on
	 * even rows, and at y = row * 16 - 16.
	 */
	private void drawWaves(Graphics graphics)
	{
		for(int row = 0; row < waveGrid.length; ++row)
		{
			for(int col = 0; col < waveGrid[row].length; ++col)
			{
				// Counting here ties wipe speed to the paint rate: the last tile, starting at -20,
				// needs 26 paints to pass 5.
				++waveGrid[row][col];
				int offsetX;
				if(transitioning)
				{
					// Shifting even rows by 16 px makes the tiles of neighbouring rows interlock
					// in a brick pattern.
					offsetX = row % 2 == 0 ? -16 : 0;
					// Closing: a counter of 0 to 4 shows frame 4 - counter, so tiles animate from
					// frame 4 to frame 0 and then hold frame 0, which covers them. Counter 2
					// shifts the strip left by 64 px to show frame 2. Tiles with negative counters
					// stay undrawn, so the old screen still shows there.
					if(waveGrid[row][col] >= 5)
					{
						graphics.setClip(offsetX + (col << 5), -16 + (row << 5) / 2, 32, 32);
						graphics.drawImage(bgImage, offsetX + (col << 5), -16 + (row << 5) / 2, 0);
					}
					else if(waveGrid[row][col] >= 0 && waveGrid[row][col] < 5)
					{
						graphics.setClip(offsetX + (col << 5), -16 + (row << 5) / 2, 32, 32);
						graphics.drawImage(bgImage, offsetX + (col << 5) - (5 - waveGrid[row][col] - 1 << 5), -16 + (row << 5) / 2, 0);
					}
				}
				else
				{
					offsetX = row % 2 == 0 ? -16 : 0;
					// Opening plays the same frames the other way: frame 0 while waiting, frames 0
					// to 4 as the counter rises, then nothing, which uncovers the new screen.
					if(waveGrid[row][col] < 0)
					{
						graphics.setClip(offsetX + (col << 5), -16 + (row << 5) / 2, 32, 32);
						graphics.drawImage(bgImage, offsetX + (col << 5), -16 + (row << 5) / 2, 0);
					}
					else if(waveGrid[row][col] >= 0 && waveGrid[row][col] < 5)
					{
						graphics.setClip(offsetX + (col << 5), -16 + (row << 5) / 2, 32, 32);
						graphics.drawImage(bgImage, offsetX + (col << 5) - (waveGrid[row][col] << 5), -16 + (row << 5) / 2, 0);
					}
				}
			}
		}
		graphics.setClip(0, 0, 240, 320);
		// The scan stops at the first counter of 5 or less; the wipe is finished only when every
		// tile has reached 6 or more.
		int row = 0;
		boolean allDone;
		outer:
		while(true)
		{
			if(row >= waveGrid.length)
			{
				allDone = true;
				break;
			}
			int col = 0;
			while(true)
			{
				if(col >= waveGrid[row].length)
				{
					++row;
					continue outer;
				}
				if(waveGrid[row][col] <= 5)
				{
					allDone = false;
					break outer;
				}
				++col;
			}
		}
		if(allDone)
		{
			// End of the opening half: input and game logic resume.
			if(!transitioning)
			{
				running = true;
				return;
			}
			// Closing has covered the screen. The images of the state being left are dropped and
			// collected before the next state loads, so both sets are never held together.
			// release what the state being left holds
			switch(state)
			{
				case -1:
					logoA = null;
					logoB = null;
					logoBg = null;
					logoParts = null;
					break;
				case 0:
					titleImage = null;
					break;
				case 2:
				case 9:
					releaseLevel();
					break;
				case 8:
					uiImages = null;
					releaseLevel();
					break;
				// Leaving game over also drops its image and the soft keys, then falls through to
				// release the level as state 98 does.
				case 11:
					gameOverImage = null;
					softKeyImages = null;
					/* no break */
				case 98:
					releaseLevel();
					break;
				case 13:
					softKeyImages = null;
					uiImages = null;
					break;
				default:
					break;
			}
			System.gc();
			switch(nextState)
			{
				// After a boss dies below level 4, a fresh player gets the next level's map with
				// savedPower and savedLives applied. state is set to 2, so 98 itself is not shown
				// on this path.
				case 98:
					System.out.println("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
					player = new Player(0);
					initWeapons();
					stageIndex += 1;
					loadLevel();
					state = 2;
					if(savedPower >= player.maxPower)
					{
						savedPower = player.maxPower - 1;
					}
					player.setPower(savedPower);
					player.addPower(savedLives);
					state = 2;
					break;
				case -1:
					loadLogo();
					break;
				case 1:
					loadImages();
					break;
				case 13:
					// The state-13 pictures and the star text replace the title images, and both
					// scroll offsets are reset.
					uiImages = new Image[2];
					uiImages[0] = loadImage("/ui/starback.png");
					uiImages[1] = loadImage("/ui/starwoman.png");
					textLines = wrapText(readText("/cons/star.cons"), 220);
					bgOffsetX = 0;
					textTimer = 0;
					textScroll = 0;
					state = 13;
					break;
				// Reached from the end or skip of state 13, a retry from state 11 and the pause
				// screen's soft keys; startGame keeps the current stageIndex.
				case 2:
					startGame();
					break;
				default:
					break;
			}
			// The opening half starts from fresh counters, so the new screen stays covered until
			// the spread reaches each tile.
			transitioning = false;
			initWaves();
		}
	}

	/**
	 * Clears the screen to white and draws the current state's screen, then the soft-key strip
	 * and, while a wipe runs, the wipe tiles on top. Some timing lives here as well: state 0
	 * counts paints, and drawHud advances the bomb and banner timers, so these run at the paint
	 * rate.
	 */
	protected final void paint(Graphics graphics)
	{
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setFont(font);
		switch(state)
		{
			case -1:
				drawLogo(graphics);
				break;
			case 0:
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 240, 320);
				// After 40 paints the blank start screen wipes to the logo.
				if(++textTimer >= 40)
				{
					textTimer = 0;
					startTransition(-1);
				}
				break;
			case -4:
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(16777215);
				// Anchor 33 (BOTTOM | HCENTER) puts the text's bottom centre at (120, 160).
				graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 160, 33);
			}
			break;
			case -3:
			{
				String[] items;
				items = new String[]
					{
							"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053", "wap.portal.example"
					};
				graphics.drawImage(endImage, 0, 0, 0);
				graphics.setColor(16777215);
				int index = 0;
				while(true)
				{
					if(index >= items.length)
					{
						break;
					}
					// Lines start at y 106 and are spaced font height + 4 apart; anchor 17 is TOP
					// | HCENTER.
					graphics.drawString(items[index], 120, 106 + index * (font.getHeight() + 4), 17);
					++index;
				}
				// Anchors 36 (BOTTOM | LEFT) and 40 (BOTTOM | RIGHT) put the soft-key labels in
				// the two bottom corners.
				graphics.drawString("\u786e\u5b9a", 3, 318, 36);
				graphics.drawString("\u9000\u51fa", 237, 318, 40);
			}
			break;
			case -2:
				// The do/while(false) lets the break after the alternate text skip the default
				// text below.
				do
				{
					// Loaded on the first paint of this screen and kept afterwards; a load failure
					// only prints a message.
					if(endImage == null)
					{
						try
						{
							endImage = Image.createImage("/last.png");
						}
						catch(IOException e1)
						{
							System.out.println("\u56fe\u7247\u52a0\u8f7d\u9519\u8bef\uff01");
						}
					}
					graphics.drawImage(endImage, 0, 0, 0);
					graphics.setColor(16777215);
					if(menuSelection == 4)
					{
						graphics.drawString("\u4f60\u786e\u8ba4\u8981\u8bbf\u95ee\u6e38\u620f", 120, 160, 33);
						graphics.drawString("\u9891\u9053\u5e76\u9000\u51fa\u6e38\u620f\uff1f", 120, 180, 33);
						graphics.drawString("\u786e\u5b9a", 3, 318, 36);
						graphics.drawString("\u8fd4\u56de", 237, 318, 40);
						break;
					}
					graphics.drawString("\u9000\u51fa\u6e38\u620f", 120, 160, 33);
					graphics.drawString("\u5426", 3, 318, 36);
					graphics.drawString("\u662f", 237, 318, 40);
				}
				while(false);
				break;
			case 1:
			case 3:
			case 6:
			case 7:
			{
				int row;
				graphics.drawImage(uiImages[0], 0, 0, 0);
				// The clip is centred on the title and 2 * menuSlideX wide, so the art is revealed
				// from the middle outward; menuScrollX moves the clip and the art together.
				graphics.setClip(17 + (uiImages[1].getWidth() / 2 - menuSlideX) + menuScrollX, 10, menuSlideX << 1, uiImages[1].getHeight());
				graphics.drawImage(uiImages[menuFrame / 2 + 1], 17 + menuScrollX, 10, 0);
				if(!menuRevealed)
				{
					graphics.setClip(183, 150 + (uiImages[3].getHeight() / 2 - menuSlideY), uiImages[3].getWidth(), menuSlideY << 1);
					graphics.drawImage(uiImages[3], 183, 150, 0);
				}
				graphics.setClip(0, 0, 240, 320);
				// Menu lines appear as soon as the scroll reaches 240 - title width, a little
				// before the scroll stops 15 px further on.
				if(menuReady && menuScrollX >= 240 - uiImages[1].getWidth())
				{
					int rowHeight;
					int blockHeight = (rowHeight = uiImages[4].getHeight() / 9) * menuOffsets.length + 8 * (menuOffsets.length - 1);
					int rowStep = uiImages[4].getHeight() / 9 + 8;
					int imageWidth = uiImages[4].getWidth();
					int blockTop = (320 - blockHeight) / 2;
					// The selection bar image is drawn at x -8 and centred vertically on the
					// selected line.
					graphics.drawImage(uiImages[6], -8, blockTop + rowStep * menuSelection - (uiImages[6].getHeight() - rowHeight) / 2, 0);
					for(row = 0; row < 4; ++row)
					{
						// Unselected lines come from uiImages[4]; the selected line is drawn after
						// the loop from uiImages[5] at the same strip offset.
						if(menuSelection != row)
						{
							graphics.setClip(15, blockTop + rowStep * row, imageWidth, rowHeight);
							graphics.drawImage(uiImages[4], 15, blockTop + rowStep * row - rowHeight * menuOffsets[row], 0);
						}
					}
					graphics.setClip(15, blockTop + rowStep * menuSelection, imageWidth, rowHeight);
					graphics.drawImage(uiImages[5], 15, blockTop + rowStep * menuSelection - rowHeight * menuOffsets[menuSelection], 0);
					graphics.setClip(0, 0, 240, 320);
				}
				switch(state)
				{
					case 3:
					case 6:
					case 7:
						int lineHeight;
						// The text box holds 8 lines of font height + 6 plus 20 px padding. With a
						// 12 px font, lines are 18 px, the box is 164 px and the first line sits
						// at y (320 - 164) / 2 + 13 = 91.
						int boxHeight = ((lineHeight = font.getHeight() + 6) << 3) + 20;
						drawBorderBand(graphics, 240, boxHeight);
						int line = textScroll;
						while(line < textScroll + 8 && line < textLines.length)
						{
							drawOutlinedText(graphics, textLines[line], 10, (320 - boxHeight) / 2 + 10 + 3 + lineHeight * (line - textScroll), 16776960, 0, 0);
							++line;
						}
						break;
					default:
						break;
				}
				break;
			}
			case 2:
			case 8:
			case 9:
			case 11:
			case 98:
				// Layers from back to front: level, enemies, player shots, effects, enemy shots,
				// player, then the state's overlay.
				stage.draw(graphics);
				drawEnemies(graphics);
				drawPlayerShots(graphics);
				drawEffects(graphics);
				drawEnemyShots(graphics);
				player.draw(graphics);
				// Only state 2 draws the HUD, so the bomb recharge and the banner countdown stand
				// still in the menu and the overlays.
				switch(state)
				{
					case 8:
						drawMenu(graphics);
						break;
					case 2:
						drawHud(graphics);
						break;
					case 9:
					{
						int lineHeight;
						int boxHeight = ((lineHeight = font.getHeight() + 6) << 3) + 20;
						drawBorderBand(graphics, 240, boxHeight);
						int line = textScroll;
						while(line < textScroll + 8 && line < textLines.length)
						{
							drawOutlinedText(graphics, textLines[line], 10, (320 - boxHeight) / 2 + 10 + 3 + lineHeight * (line - textScroll), 16776960, 0, 0);
							++line;
						}
						break;
					}
					case 98:
					{
						System.out.println("1111111111111111111");
						String[] items =
							{
									"DEMO\u7248\u7ed3\u675f", "\u6309\u4efb\u610f\u952e\u8fd4\u56de\u4e3b\u83dc\u5355"
							};
						drawBorderBand(graphics, 240, (font.getHeight() << 1) + 20);
						int index = 0;
						while(index < items.length)
						{
							drawOutlinedText(graphics, items[index], (240 - font.stringWidth(items[index])) / 2, 160 - font.getHeight() + index * font.getHeight(), 16776960, 0, 0);
							++index;
						}
						break;
					}
					case 11:
						// The game-over band is the image height plus 20, with the image centred
						// in it.
						drawBorderBand(graphics, 240, gameOverImage.getHeight() + 20);
						graphics.drawImage(gameOverImage, (240 - gameOverImage.getWidth()) / 2, (320 - gameOverImage.getHeight()) / 2, 0);
						break;
					default:
						break;
				}
				break;
			case 13:
				// The background and the picture share a band centred vertically on the screen;
				// the picture enters from x 240 as textTimer falls.
				graphics.drawImage(uiImages[0], bgOffsetX, (320 - uiImages[0].getHeight()) / 2, 0);
				graphics.drawImage(uiImages[1], 240 + textTimer, (320 - uiImages[0].getHeight()) / 2, 0);
				for(int line = 0; line < textLines.length; ++line)
				{
					// Text starts below the screen and rises 2 px per tick with textScroll.
					drawOutlinedText(graphics, textLines[line], 10, 320 + textScroll + line * font.getHeight(), 16777215, 13647111, 0);
				}
				// Black fills above and below the band hide the rising text outside it.
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, (320 - uiImages[0].getHeight()) / 2);
				graphics.fillRect(0, (320 + uiImages[0].getHeight()) / 2, 240, 160 - (320 - uiImages[0].getHeight()) / 2);
				break;
			case 100:
				graphics.setColor(0);
				// The stage-picker text is centred by its measured width at y 160.
				graphics.drawString("\u8fdb\u5165\u7b2c" + stageIndex + "\u5173", (240 - font.stringWidth("\u8fdb\u5165\u7b2c" + stageIndex + "\u5173")) / 2, 160, 0);
				break;
			default:
				break;
		}
		// The soft-key strip appears only for positive states and only after loadSoftKeyImages. The
		// waves are drawn last so they cover everything.
		if(state > 0)
		{
			drawSoftKeys(graphics);
		}
		if(!running)
		{
			drawWaves(graphics);
		}
	}

	/**
	 * Any hide switches to the pause screen, and keyPressed restores the saved state. A hide on the
	 * pause screen keeps the state saved before it.
	 */
	protected final void hideNotify()
	{
		if(state != -4)
		{
			stateBeforeHide = state;
		}
		state = -4;
	}

	/**
	 * Handles keys per state while no wipe runs. The codes -1 to -7 are device key codes compared
	 * directly; on the title and in play, -1, -2, -3 and -4 act like KEY_NUM2, 8, 4 and 6, and -5
	 * acts like KEY_NUM5.
	 */
	protected final void keyPressed(int keyCode)
	{
		if(!running)
		{
			return;
		}
		switch(state)
		{
			// Any key resumes the saved state. -6 and -7 also start a wipe to state 2, which
			// releases and restarts the level when play was the saved state.
			case -4:
				state = stateBeforeHide;
				stateBeforeHide = -5;
				switch(keyCode)
				{
					case -7:
					case -6:
						startTransition(2);
						break;
				}
				break;
			case 1:
				// Keys pressed before the reveal ends jump both clips to full size; run then sets
				// menuReady on its next tick.
				if(!menuReady)
				{
					menuSlideX = uiImages[1].getWidth() / 2;
					menuSlideY = uiImages[3].getHeight() / 2;
					return;
				}
				if(!menuRevealed)
				{
					menuRevealed = true;
					return;
				}
				// Menu keys work only once the title has scrolled to 240 - title width.
				if(menuScrollX >= 240 - uiImages[1].getWidth())
				{
					switch(keyCode)
					{
						case -2:
						case KEY_NUM8:
							// Moving forward past the last line wraps to 0, and moving back from 0
							// wraps to the last line.
							if(menuSelection < menuOffsets.length - 1)
							{
								++menuSelection;
							}
							else
							{
								menuSelection = 0;
							}
							break;
						case -1:
						case KEY_NUM2:
							if(menuSelection > 0)
							{
								--menuSelection;
							}
							else
							{
								menuSelection = menuOffsets.length - 1;
							}
							break;
						case -6:
						case -5:
						case KEY_NUM5:
							switch(menuSelection)
							{
								// 0 wipes to state 13, 1 and 2 open the help and about pages over
								// the title, and 3 opens exit screen -2. The pages and the exit
								// screen return to nextState, which is 1 here.
								case 0:
									startTransition(13);
									break;
								case 1:
									textScroll = 0;
									textLines = wrapText(readText("/cons/help.cons"), 220);
									state = 3;
									break;
								case 2:
									textScroll = 0;
									textLines = wrapText(readText("/cons/about.cons"), 220);
									state = 7;
									break;
								case 3:
									state = -2;
									break;
							}
							break;
					}
				}
				break;
			case 8:
				switch(keyCode)
				{
					// -7 resumes play at once after dropping the menu images; menu selection 0
					// does the same.
					case -7:
						uiImages = null;
						softKeyImages = null;
						System.gc();
						state = 2;
						break;
					case -2:
					case KEY_NUM8:
					{
						if(menuSelection < gameMenuOffsets.length - 1)
						{
							++menuSelection;
						}
						else
						{
							menuSelection = 0;
						}
						break;
					}
					case -1:
					case KEY_NUM2:
					{
						if(menuSelection > 0)
						{
							--menuSelection;
						}
						else
						{
							menuSelection = gameMenuOffsets.length - 1;
						}
						break;
					}
					case -6:
					case -5:
					case KEY_NUM5:
					{
						switch(menuSelection)
						{
							case 0:
								uiImages = null;
								softKeyImages = null;
								System.gc();
								state = 2;
								break;
							case 2:
								startTransition(1);
								break;
							case 1:
							{
								// nextState records state 8 so the help page returns to the menu.
								nextState = state;
								textScroll = 0;
								textLines = wrapText(readText("/cons/help.cons"), 220);
								state = 9;
								break;
							}
						}
						break;
					}
				}
				break;
			case 11:
				switch(keyCode)
				{
					// -7 wipes to the title; -6 wipes to play, which restarts the current level.
					case -7:
						startTransition(1);
						break;
					case -6:
						startTransition(2);
						break;
				}
				break;
			case 13:
			{
				switch(keyCode)
				{
					// Either soft key skips the rest of state 13.
					case -7:
					case -6:
						startTransition(2);
						break;
				}
				break;
			}

			case 2:
				// The first key in play opens help once, and nextState 2 brings the page back to
				// play. The same key is then still handled by the switch below.
				if(firstHelpPending)
				{
					nextState = state;
					textScroll = 0;
					textLines = wrapText(readText("/cons/help.cons"), 220);
					state = 9;
					firstHelpPending = false;
				}

				switch(keyCode)
				{
					case -6:
						// -6 opens the in-game menu with its font strip and soft keys; the level
						// stays loaded beneath it.
						uiImages = new Image[1];
						uiImages[0] = loadImage("/ui/menufont1.png");
						menuSelection = 0;
						loadSoftKeyImages();
						state = 8;
						break;
					case -5:
					default:
						break;
					// Direction codes set here: KEY_NUM2 and -1 give 2, KEY_NUM4 and -3 give 1,
					// KEY_NUM6 and -4 give 3, and KEY_NUM8 and -2 give 0; keyReleased sets 4.
					case -1:
					case KEY_NUM2:
						player.setDirection(2);
						player.getSprite().setAnimation(0);
						break;
					case KEY_NUM1:
						break;
					case -3:
					case KEY_NUM4:
						player.setDirection(1);
						player.getSprite().setAnimation(1);
						break;
					case KEY_NUM3:
						break;
					case KEY_NUM0:
						// bomb: damages every visible enemy
						if(!Player.bombActive && bombCount > 0)
						{
							for(int index = 0; index < enemies.size(); ++index)
							{
								Enemy enemy;
								if(!(enemy = (Enemy)enemies.elementAt(index)).removed && !enemy.exploding && enemy.visible)
								{
									enemy.hurt(100);
								}
							}
							// While Player.bombActive is set, no further bomb fires, the recharge
							// bar does not fill and run explodes every live enemy shot.
							--bombCount;
							Player.bombActive = true;
						}
						break;
					case -4:
					case KEY_NUM6:
						player.setDirection(3);
						player.getSprite().setAnimation(2);
						break;
					case -2:
					case KEY_NUM8:
						player.setDirection(0);
						player.getSprite().setAnimation(0);
				}
				break;
			case 3:
			case 6:
			case 7:
			case 9:
				switch(keyCode)
				{
					case -7:
					case -6:
						// Back keys return to nextState. -2 and KEY_NUM8 move one line forward and
						// -1 and KEY_NUM2 one line back, kept so that a full page of 8 stays in
						// view.
						state = nextState;
						System.gc();
						break;
					case -2:
					case KEY_NUM8:
						// With fewer than 8 lines, length - 8 is negative and the page does not
						// scroll.
						if(textScroll < textLines.length - 8)
						{
							++textScroll;
						}
						break;
					case -1:
					case KEY_NUM2:
						if(textScroll > 0)
						{
							--textScroll;
						}
						break;
				}
				break;
			// Any key leaves this screen through a wipe to the title.
			case 98:
				startTransition(1);
				break;
			case -3:
			{
				switch(keyCode)
				{
					case -7:
						midlet.destroyApp(true);
						midlet.notifyDestroyed();
						break;
					// platformRequest is tried, and the finally block ends the MIDlet whether the
					// request succeeded or threw.
					case -6:
						try
						{
							midlet.platformRequest(baseUrl);
						}
						catch(Exception e1)
						{
							e1.printStackTrace();
						}
						finally
						{
							midlet.destroyApp(true);
							midlet.notifyDestroyed();
						}
						break;
				}
				return;
			}
			case -2:
				// When opened from the title menu (selection 3), -7 quits and -6 goes back. Any
				// other selection swaps the roles, with -6 opening baseUrl before quitting.
				switch(keyCode)
				{
					case -7:
						if(menuSelection == 3)
						{
							midlet.destroyApp(true);
							midlet.notifyDestroyed();
						}
						else
						{
							state = nextState;
							System.gc();
						}
						break;
					case -6:
						if(menuSelection == 3)
						{
							state = nextState;
							System.gc();
							break;
						}
						else
						{
							try
							{
								midlet.platformRequest(baseUrl);
							}
							catch(Exception e1)
							{
								e1.printStackTrace();
							}
							finally
							{
								midlet.destroyApp(true);
								midlet.notifyDestroyed();
							}
							break;
						}
				}
				return;
			// Stage picker: confirm keys start at the chosen stageIndex without a wipe. -3 and
			// KEY_NUM4 lower it to no less than 0, and -4 and KEY_NUM6 raise it with no upper
			// bound here.
			case 100:
				switch(keyCode)
				{
					case -6:
					case -5:
					case KEY_NUM5:
					{
						startGame();
						break;
					}
					case -3:
					case KEY_NUM4:
						if(stageIndex != 0)
						{
							--stageIndex;
						}
						break;
					case -4:
					case KEY_NUM6:
						++stageIndex;
						break;
				}
				break;
		}
	}

	/**
	 * Stops the player only when the released key matches the current direction, so releasing one
	 * key while a newer one is held keeps the newer movement.
	 */
	protected final void keyReleased(int keyCode)
	{
		switch(state)
		{
			case 8:
			case 2:
				switch(keyCode)
				{
					case -2:
					case KEY_NUM8:
						if(player.getDirection() == 0)
						{
							player.setDirection(4);
							player.getSprite().setAnimation(0);
							return;
						}
						break;
					case -1:
					case KEY_NUM2:
						if(player.getDirection() == 2)
						{
							player.setDirection(4);
							player.getSprite().setAnimation(0);
							return;
						}
						break;
					case -3:
					case KEY_NUM4:
						if(player.getDirection() == 1)
						{
							player.setDirection(4);
							player.getSprite().setAnimation(0);
							return;
						}
						break;
					case -4:
					case KEY_NUM6:
						if(player.getDirection() == 3)
						{
							player.setDirection(4);
							player.getSprite().setAnimation(0);
							return;
						}
						else
						{
							return;
						}
				}
				break;
		}
	}

	/**
	 * Game loop for the canvas's lifetime. Each pass requests a paint, runs the current state's
	 * logic while no wipe is active, prunes finished objects, collects garbage and yields until
	 * more than 50 ms have passed since the pass began. The logo state has its own timing branch
	 * that skips the rest of the pass.
	 */
	public final void run()
	{
		while(true)
		{
			long frameStart = System.currentTimeMillis();
			try
			{
				// Logo frames are painted synchronously with serviceRepaints, so each frame is on
				// screen for its whole hold time.
				if(state == -1 && running)
				{
					repaint();
					serviceRepaints();
					// Holds the current frame for the time in column 6 of its logoFrames row.
					Thread.sleep(logoFrames[logoFrame][6]);
					if(logoFrame < logoFrames.length - 1)
					{
						logoFrame += 1;
						if(lastFrameTime == 0L)
						{
							lastFrameTime = System.currentTimeMillis();
						}
						else
						{
							// Keeps at least 40 ms between successive frame advances.
							long elapsed;
							if((elapsed = System.currentTimeMillis() - lastFrameTime) < 40L)
							{
								Thread.sleep(40L - elapsed);
							}
							lastFrameTime = System.currentTimeMillis();
						}
						continue;
					}
					// After the last frame the logo returns to row 0 and a wipe to the title
					// begins; interrupted sleeps are swallowed by the empty catch.
					logoFrame = 0;
					startTransition(1);
					continue;
				}
			}
			catch(Exception e1)
			{
			}
			// repaint only requests a paint; paint runs on the UI thread while this thread
			// continues with the logic below.
			repaint();
			if(running)
			{
				switch(state)
				{
					case 1:
						if(uiImages == null)
						{
							break;
						}
						if(menuFrame >= 3)
						{
							menuFrame = 0;
						}
						else
						{
							++menuFrame;
						}
						// Both clips grow by 2 per tick until they reach at least half the image
						// size.
						menuSlideX = menuSlideX >= uiImages[1].getWidth() / 2 ? menuSlideX : menuSlideX + 2;
						menuSlideY = menuSlideY >= uiImages[3].getHeight() / 2 ? menuSlideY : menuSlideY + 2;
						if(menuSlideX >= uiImages[1].getWidth() / 2 && menuSlideY >= uiImages[3].getHeight() / 2)
						{
							menuReady = true;
						}
						if(menuRevealed)
						{
							// Scrolls 4 px per tick; once at or past the stop, the soft keys load
							// and the scroll snaps to exactly 240 - title width + 15.
							if(menuScrollX < 240 - uiImages[1].getWidth() + 15)
							{
								menuScrollX += 4;
								break;
							}
							loadSoftKeyImages();
							menuScrollX = 240 - uiImages[1].getWidth() + 15;
						}
						break;
					case 2:
						// A dead player ends the tick at once: the game-over image and soft keys
						// load and the state becomes 11.
						if(player.dead)
						{
							gameOverImage = loadImage("/ui/gameover.png");
							state = 11;
							loadSoftKeyImages();
							break;
						}
						for(int index = 0; index < spawners.size(); ++index)
						{
							Spawner spawner = (Spawner)spawners.elementAt(index);
							// Spawner phases: the delay counts down first, then an enemy group
							// spawns every interval + 1 ticks, where the interval is group field
							// 2. With interval 3, groups come 4 ticks apart until remaining
							// reaches 0.
							if(spawner.delay > 0)
							{
								spawner.delay -= 1;
							}
							else if(spawner.remaining > 0)
							{
								if(spawner.timer < groupValue(spawner.group, 2))
								{
									spawner.timer = spawner.timer + 1;
								}
								else
								{
									int enemyGroup;
									// Group field 1 picks the enemy record and a non-zero field 4
									// marks the group's enemies as bosses. Each entry of
									// groupEnemyIds makes one enemy with that pathId and the delay
									// at the same index.
									int enemyRow = groupValue(enemyGroup = spawner.group, 1);
									for(int index2 = 0; index2 < groupEnemyIds[enemyGroup].length; ++index2)
									{
										Enemy enemy;
										(enemy = new Enemy(enemyRow)).pathId = groupEnemyIds[enemyGroup][index2];
										enemy.delay = groupDelays[enemyGroup][index2];
										enemy.boss = groupValue(enemyGroup, 4) != 0;
										enemies.addElement(enemy);
									}
									spawner.remaining -= 1;
									spawner.timer = 0;
								}
							}
						}
						for(int index = 0; index < weaponTimers.length; ++index)
						{
							if(weaponTimers[index] >= weaponIntervals[index])
							{
								weaponTimers[index] = 0;
								int shotId;
								// Same fan layout as spawnShots, built from the weapon's bullet
								// fields 5 and 6.
								int spawnCount = bulletValue(shotId = player.getWeapon(index), 5);
								int spawnSpacing = bulletValue(shotId, 6);
								for(int index2 = 0; index2 < spawnCount; ++index2)
								{
									Shot shot = new Shot(shotId, true);
									playerShots.addElement(shot);
									if(spawnCount % 2 == 0)
									{
										if(index2 % 2 == 0)
										{
											shot.setAngle(shot.angle - spawnSpacing / 2 - spawnSpacing * (index2 / 2));
										}
										else
										{
											shot.setAngle(shot.angle + spawnSpacing / 2 + spawnSpacing * (index2 / 2));
										}
									}
									else if(index2 != 0)
									{
										if(index2 % 2 == 1)
										{
											shot.setAngle(shot.angle - spawnSpacing * (index2 / 2 + 1));
										}
										else
										{
											shot.setAngle(shot.angle + spawnSpacing * ((index2 - 1) / 2 + 1));
										}
									}
									// Shots start at the player position minus the level scroll on
									// both axes.
									shot.setPosition(player.x - stage.scrollX, player.y - stage.scrollY);
								}
							}
							weaponTimers[index] += 1;
						}
						for(int index = 0; index < playerShots.size(); ++index)
						{
							Shot shot;
							(shot = (Shot)playerShots.elementAt(index)).update();
							// A shot hurts at most one enemy per tick: the first live, visible
							// enemy it overlaps. After that hit the shot starts exploding.
							if(!shot.removed && !shot.exploding)
							{
								for(int index2 = 0; index2 < enemies.size(); ++index2)
								{
									Enemy enemy;
									if(!(enemy = (Enemy)enemies.elementAt(index2)).removed && !enemy.exploding && enemy.visible && shot.hitsEnemy(enemy))
									{
										enemy.hurt(shot.damage);
										shot.exploding = true;
										break;
									}
								}
							}
						}

						for(int index = 0; index < enemyShots.size(); ++index)
						{
							Shot shot;
							(shot = (Shot)enemyShots.elementAt(index)).update();
							if(!shot.removed && !shot.exploding)
							{
								// Enemy shots hurt the player only while the invincibility time is
								// 0 or less, and an active bomb explodes every live enemy shot.
								if(player.getInvincibleTime() <= 0 && shot.hitsPlayer(player))
								{
									player.hurt(shot.damage);
									shot.exploding = true;
								}
								if(Player.bombActive)
								{
									shot.exploding = true;
								}
							}
						}
						if(enemies.size() > 0)
						{
							for(int index = 0; index < enemies.size(); ++index)
							{
								Enemy enemy;
								(enemy = (Enemy)enemies.elementAt(index)).update();
								// Touching a live enemy costs 1 hp when the player is not
								// invincible.
								if(!enemy.exploding && !enemy.removed && player.getInvincibleTime() <= 0 && enemy.hitsPlayer(player))
								{
									player.hurt(1);
								}
							}
						}
						if(effects.size() > 0)
						{
							for(int index = 0; index < effects.size(); ++index)
							{
								Effect effect;
								(effect = (Effect)effects.elementAt(index)).update();
								// Touching an effect raises power by 1 while it is below maxPower
								// - 1, and the effect is removed either way.
								if(!effect.removed && effect.hitsPlayer(player))
								{
									if(player.getPower() < player.maxPower - 1)
									{
										player.addPower(1);
									}
									effect.removed = true;
								}
							}
						}
						// The level scroll and the player update come last, after all hit tests of
						// this tick.
						stage.scroll(scrollSpeed);
						player.update();
						break;
					case 13:
						// The background moves left until its right edge reaches x 240, while the
						// picture slides in over 120 ticks.
						if(bgOffsetX > -(uiImages[0].getWidth() - 240))
						{
							bgOffsetX -= 1;
						}
						if(textTimer > -240)
						{
							textTimer -= 2;
						}
						textScroll -= 2;
						// Once the text has scrolled past its own height plus 320 px, play starts
						// through a wipe.
						if(textScroll < -(320 + font.getHeight() * textLines.length))
						{
							startTransition(2);
						}
						break;
					default:
						break;
				}
			}
			// drop finished objects; player shots keep their target index in step with the enemy list
			int removedEnemies = 0;
			// Pruning runs on every pass, whether or not a wipe is running. index - removed maps
			// the loop index onto the vector, which shrinks as elements are removed.
			for(int index = 0; index < enemies.size(); ++index)
			{
				Enemy enemy;
				if((enemy = (Enemy)enemies.elementAt(index - removedEnemies)).removed)
				{
					for(int index2 = 0; index2 < playerShots.size(); ++index2)
					{
						Shot shot;
						// targetIndex is 1-based, with 0 meaning no target. Shots aimed at the
						// removed enemy lose their target and shots aimed at later enemies shift
						// down by one, so removing enemy 1 turns targetIndex 3 into 2.
						if((shot = (Shot)playerShots.elementAt(index2)).targetIndex - 1 == index - removedEnemies)
						{
							shot.targetIndex = 0;
						}
						else if(shot.targetIndex - 1 > index - removedEnemies)
						{
							shot.targetIndex -= 1;
						}
					}
					if(enemy.boss)
					{
						System.out.println("boss is dead");
						// A boss from level 4 on goes straight to state 98; earlier bosses wipe to
						// 98, which loads the next level.
						if(stageIndex >= 4)
						{
							state = 98;
						}
						else
						{
							startTransition(98);
						}
					}
					enemies.removeElementAt(index - removedEnemies);
					++removedEnemies;
				}
			}
			int removedPlayerShots = 0;
			for(int index = 0; index < playerShots.size(); ++index)
			{
				if(((Shot)playerShots.elementAt(index - removedPlayerShots)).removed)
				{
					playerShots.removeElementAt(index - removedPlayerShots);
					++removedPlayerShots;
				}
			}
			int removedEnemyShots = 0;
			for(int index = 0; index < enemyShots.size(); ++index)
			{
				if(((Shot)enemyShots.elementAt(index - removedEnemyShots)).removed)
				{
					enemyShots.removeElementAt(index - removedEnemyShots);
					++removedEnemyShots;
				}
			}
			int removedSpawners = 0;
			for(int index = 0; index < spawners.size(); ++index)
			{
				if(((Spawner)spawners.elementAt(index - removedSpawners)).remaining <= 0)
				{
					spawners.removeElementAt(index - removedSpawners);
					++removedSpawners;
				}
			}
			if(effects.size() > 0)
			{
				int removedEffects = 0;
				for(int index = 0; index < effects.size(); ++index)
				{
					if(((Effect)effects.elementAt(index - removedEffects)).removed)
					{
						effects.removeElementAt(index - removedEffects);
						++removedEffects;
					}
				}
			}
			// Collects garbage each pass, then a busy yield limits the loop to one pass per 50 ms.
			System.gc();
			while(System.currentTimeMillis() - frameStart <= 50L)
			{
				Thread.yield();
			}
		}
	}

	/**
	 * Builds the level for stageIndex, places the player, creates any missing HUD sprites and
	 * appends one Spawner per record of /map/<stageIndex>.map. spawners is not cleared here;
	 * releaseLevel does that.
	 */
	private void loadLevel()
	{
		byte[] mapData;
		countdown = 40;
		stage = new Level(stageIndex, true);
		stage.scrollX = 0;
		stage.scrollY = 0;
		// Vertical levels place the player at x 120 and y 270, and others at x 50 and y 160, each
		// adjusted by the midpoint of the sprite's bounds.
		if(stage.isVertical())
		{
			player.setPosition(120 + (player.getSprite().getLeft() + player.getSprite().getRight()) / 2, 320 - (player.getSprite().getTop() + player.getSprite().getBottom()) / 2 - 50);
		}
		else
		{
			player.setPosition((player.getSprite().getLeft() + player.getSprite().getRight()) / 2 + 50, 160 - (player.getSprite().getTop() + player.getSprite().getBottom()) / 2);
		}
		// Sprites are created only when null, so those kept from the previous level are reused.
		if(starFontSprite == null)
		{
			starFontSprite = new ImageSprite("/ui/starfont.png");
		}
		if(starNumSprite == null)
		{
			starNumSprite = new DigitSprite("/ui/starnum.png", 21, 19);
		}
		if(hpSprite == null)
		{
			hpSprite = new ImageSprite("/ui/hp.png");
		}
		if(hpsSprite == null)
		{
			hpsSprite = new ImageSprite("/ui/hps.png");
		}
		if(lvSprite == null)
		{
			lvSprite = new ImageSprite("/ui/lv.png");
		}
		if(symbolSprite == null)
		{
			symbolSprite = new ImageSprite("/ui/symbol.png");
		}
		if(smallNumbers == null)
		{
			smallNumbers = new DigitSprite("/ui/smallnum.png", 14, 7);
		}
		if(bigNumbers == null)
		{
			bigNumbers = new DigitSprite("/ui/bignum.png", 12, 10);
		}
		if(bombSprite == null)
		{
			bombSprite = new ImageSprite("/ui/bome.png");
		}
		// Map records hold tableColumns[5] - textColumns[5] = 2 fields, which become the Spawner's
		// two constructor arguments.
		int spawnerCount = (mapData = loadData(5, "/map/" + stageIndex + ".map"))[0] << 8 | mapData[1] & 0x00FF;
		int stride = tableColumns[5] - textColumns[5];
		for(int index = 0; index < spawnerCount; ++index)
		{
			spawners.addElement(new Spawner(mapValue(mapData, stride, index, 0), mapValue(mapData, stride, index, 1)));
		}
	}

	/**
	 * Frees what loadLevel and play created: HUD sprite images, the player, every object vector
	 * and the level. It then wipes both caches whatever their reference counts. The six HUD
	 * sprites it releases and stage must be non-null when it is called.
	 */
	private void releaseLevel()
	{
		hpSprite.release();
		hpSprite = null;
		hpsSprite.release();
		hpsSprite = null;
		lvSprite.release();
		lvSprite = null;
		symbolSprite.release();
		symbolSprite = null;
		smallNumbers.sprite.release();
		smallNumbers = null;
		bigNumbers.sprite.release();
		bigNumbers = null;
		player = null;
		enemies.removeAllElements();
		effects.removeAllElements();
		playerShots.removeAllElements();
		enemyShots.removeAllElements();
		spawners.removeAllElements();
		stage.dispose();
		stage = null;
		cachedCount = 0;
		for(int i = 0; i < 50; ++i)
		{
			cachedNames[i] = null;
			cachedImages[i] = null;
			cachedRefs[i] = 0;
		}
		sheetCount = 0;
		for(int i = 0; i < 50; ++i)
		{
			sheetNames[i] = null;
			cachedSheets[i] = null;
			sheetRefs[i] = 0;
		}
	}

	public static void drawSprite(Graphics graphics, ImageSprite sprite, int x, int y, int unused)
	{
		graphics.drawImage(sprite.getImage(), x, y, 0);
	}

	/**
	 * Drops one reference to a cached image; at zero the entry is removed and later entries move
	 * down one slot. Matching uses equals against the stored lowercase key, so only a lowercase
	 * name finds an entry, and unknown names are ignored. Names a, b, c with b at 1 reference
	 * become a, c with cachedCount 2.
	 */
	public static void releaseImage(String name)
	{
		for(int index = 0; index < cachedCount; ++index)
		{
			if(name.equals(cachedNames[index]))
			{
				cachedRefs[index] -= 1;
				if(cachedRefs[index] > 0)
				{
					return;
				}
				for(int index2 = index; index2 < cachedCount - 1; ++index2)
				{
					cachedNames[index2] = cachedNames[index2 + 1];
					cachedImages[index2] = cachedImages[index2 + 1];
					cachedRefs[index2] = cachedRefs[index2 + 1];
				}
				cachedCount -= 1;
				cachedNames[cachedCount] = null;
				cachedImages[cachedCount] = null;
				cachedRefs[cachedCount] = 0;
				System.gc();
				return;
			}
		}
	}

	/**
	 * Returns the shared image for a name compared case-insensitively and adds a reference. A new
	 * name is loaded from the path as given and stored with 1 reference. With all 50 slots used it
	 * returns null without loading, and a failed load still takes a slot holding null.
	 */
	public static Image loadImageCached(String name)
	{
		String lower = name.toLowerCase();
		for(int index = 0; index < cachedCount; ++index)
		{
			if(lower.compareTo(cachedNames[index]) == 0)
			{
				cachedRefs[index] = cachedRefs[index] + 1;
				return cachedImages[index];
			}
		}
		if(cachedCount < 50)
		{
			cachedNames[cachedCount] = lower;
			cachedRefs[cachedCount] = 1;
			cachedImages[cachedCount] = loadImage(name);
			++cachedCount;
			return cachedImages[cachedCount - 1];
		}
		return null;
	}

	/**
	 * Same scheme for sprite sheets keyed by name; a new sheet is built from name + ".sprite" and
	 * file + ".png".
	 */
	public static SpriteSheet loadSpriteCached(String name, String file)
	{
		String lower = name.toLowerCase();
		for(int index = 0; index < sheetCount; ++index)
		{
			if(lower.compareTo(sheetNames[index]) == 0)
			{
				sheetRefs[index] = sheetRefs[index] + 1;
				return cachedSheets[index];
			}
		}
		if(sheetCount < 50)
		{
			sheetNames[sheetCount] = lower;
			sheetRefs[sheetCount] = 1;
			cachedSheets[sheetCount] = new SpriteSheet(name + ".sprite", file + ".png");
			sheetCount += 1;
			return cachedSheets[sheetCount - 1];
		}
		return null;
	}

	/**
	 * Returns null and prints the path when the image cannot be loaded.
	 */
	private static Image loadImage(String path)
	{
		Image image = null;
		try
		{
			image = Image.createImage(path);
		}
		catch(IOException e1)
		{
			System.out.println(path + " = null");
		}
		return image;
	}

	/**
	 * Reads a binary table: the 2-byte count, then count * fields * 2 bytes, where fields =
	 * tableColumns[index] - textColumns[index]. For index 4 (11 fields) and a count of 3, the
	 * array is 3 * 11 * 2 + 2 = 68 bytes, header included.
	 */
	private static byte[] loadData(int index, String path)
	{
		byte[] data = null;
		try
		{
			InputStream resourceAsStream;
			if((resourceAsStream = "o".getClass().getResourceAsStream(path)) != null)
			{
				// two-byte record count, then fixed-size records of 16-bit values
				byte[] header = new byte[2];
				resourceAsStream.read(header);
				(data = new byte[((header[0] << 8 | header[1] & 0x00FF) * (tableColumns[index] - textColumns[index]) << 1) + 2])[0] = header[0];
				// The header is kept at the front of the array, which is why every accessor adds 2
				// to its offset.
				data[1] = header[1];
				resourceAsStream.read(data, 2, data.length - 2);
			}
			resourceAsStream.close();
		}
		catch(IOException e1)
		{
			e1.printStackTrace();
		}
		return data;
	}

	public static String roleString(int row, int col)
	{
		return roleStrings[row][col];
	}

	public static String enemyString(int row, int col)
	{
		return enemyStrings[row][col];
	}

	public static String bulletString(int row, int col)
	{
		return bulletStrings[row][col];
	}

	/**
	 * Reads field `field` of record `index` as a signed big-endian 16-bit value: with stride 2,
	 * record 3 field 1 starts at byte 3 * 4 + 2 + 2 = 16. The high byte keeps its sign, so the
	 * bytes 0xFF 0xFE read as -2.
	 */
	private static int mapValue(byte[] data, int stride, int index, int field)
	{
		int position = (index * stride << 1) + (field << 1) + 2;
		return data[position] << 8 | data[position + 1] & 0x00FF;
	}

	/**
	 * Same layout over bulletData with 11 fields per record: bulletValue(3, 7) reads bytes 3 * 22
	 * + 14 + 2 = 82 and 83. A field number above 10 reads into the next record.
	 */
	public static int bulletValue(int id, int field)
	{
		int position = (id * (tableColumns[4] - textColumns[4]) << 1) + (field << 1) + 2;
		return bulletData[position] << 8 | bulletData[position + 1] & 0x00FF;
	}

	/**
	 * Enemy records hold 5 fields.
	 */
	public static int enemyValue(int id, int field)
	{
		int position = (id * (tableColumns[1] - textColumns[1]) << 1) + (field << 1) + 2;
		return enemyData[position] << 8 | enemyData[position + 1] & 0x00FF;
	}

	/**
	 * Group records hold 5 fields; run reads fields 1, 2 and 4.
	 */
	public static int groupValue(int id, int field)
	{
		int position = (id * (tableColumns[3] - textColumns[3]) << 1) + (field << 1) + 2;
		return groupData[position] << 8 | groupData[position + 1] & 0x00FF;
	}

	/**
	 * Path records hold 3 fields.
	 */
	public static int pathValue(int id, int field)
	{
		int position = (id * (tableColumns[2] - textColumns[2]) << 1) + (field << 1) + 2;
		return pathData[position] << 8 | pathData[position + 1] & 0x00FF;
	}

	/**
	 * Role records hold 5 fields.
	 */
	public static int roleValue(int id, int field)
	{
		int position = (id * (tableColumns[0] - textColumns[0]) << 1) + (field << 1) + 2;
		return roleData[position] << 8 | roleData[position + 1] & 0x00FF;
	}

	/**
	 * Reads a whole resource as UTF-8; on any failure it prints the trace and returns the empty
	 * string.
	 */
	private String readText(String path)
	{
		String text = "";
		try
		{
			InputStream resourceAsStream = getClass().getResourceAsStream(path);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			int read;
			while((read = resourceAsStream.read()) != -1)
			{
				stream.write(read);
			}
			resourceAsStream.close();
			text = new String(stream.toByteArray(), "UTF-8");
			stream.close();
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
		}
		return text;
	}

	/**
	 * Splits at each separator and returns at least one element, the text after the last
	 * separator: "3,5,7" gives "3", "5", "7", and an empty string gives one empty piece.
	 */
	public static String[] splitString(String text, char separator)
	{
		Vector vector = new Vector();
		int indexOf;
		for(; (indexOf = text.indexOf(separator)) > 0; text = text.substring(indexOf + 1))
		{
			vector.addElement(text.substring(0, indexOf));
		}
		vector.addElement(text);
		String[] parts = new String[vector.size()];
		for(int index = 0; index < vector.size(); ++index)
		{
			parts[index] = (String)vector.elementAt(index);
		}
		vector.removeAllElements();
		return parts;
	}

	/**
	 * Fills the table row by row from '|'-terminated cells: cell k goes to row k / cols and column
	 * k % cols. Everything between two bars, line breaks included, forms the cell. Text after the
	 * last bar is dropped, and cells that are never filled stay null.
	 */
	private String[][] parseTable(String path, int rows, int cols)
	{
		String[][] table = new String[rows][cols];
		String content = readText(path);
		int cell = 0;
		int start = 0;
		for(int pos = 0; pos < content.length(); ++pos)
		{
			if(content.charAt(pos) == '|')
			{
				table[cell / cols][cell % cols] = new String(content.substring(start, pos));
				++cell;
				start = pos + 1;
			}
		}
		return table;
	}

	/**
	 * Splits text into lines no wider than 220 px in font, also breaking at '\n', which is
	 * dropped. The character that overflows begins the next line: with 12 px characters a line
	 * holds 18, since the 19th would make 228 px. Empty text gives no lines.
	 */
	private static String[] wrapText(String text, int maxWidth)
	{
		int lineStart = 0;
		int breakIndex = 0;
		int lineWidth = 0;
		Vector vector = new Vector(90);
		for(int pos = 0; pos < text.length(); ++pos)
		{
			if((lineWidth += font.charWidth(text.charAt(pos))) > 220 || text.charAt(pos) == '\n')
			{
				breakIndex = pos;
				vector.addElement(new String(text.substring(lineStart, breakIndex)));
				lineStart = pos;
				if(text.charAt(pos) == '\n')
				{
					++lineStart;
				}
				if(text.charAt(pos) == '\n')
				{
					lineWidth = 0;
				}
				else
				{
					lineWidth = font.charWidth(text.charAt(pos));
				}
			}
		}
		if(breakIndex < text.length())
		{
			if(text.charAt(breakIndex) == '\n')
			{
				++breakIndex;
			}
			vector.addElement(new String(text.substring(breakIndex, text.length())));
		}
		String[] parts = new String[vector.size()];
		for(int index = 0; index < vector.size(); ++index)
		{
			parts[index] = (String)vector.elementAt(index);
		}
		return parts;
	}

	/**
	 * Width of the value's decimal digits, counting at least one digit: 100 has 3 digits, so with
	 * 7 px digits it is 21.
	 */
	private static int numberWidth(DigitSprite digitSprite, int value)
	{
		int place = 1;
		int digits = 1;
		while(true)
		{
			place *= 10;
			if(value < place)
			{
				return digits * digitSprite.digitWidth;
			}
				++digits;
		}
	}

	/**
	 * Draws value with its first digit at x, placing the last digit first in the rightmost slot
	 * and each higher digit one slot further left: 75 with 10 px digits puts 5 at x + 10 and 7 at
	 * x.
	 */
	private static void drawNumber(Graphics graphics, DigitSprite digitSprite, int value, int x, int y)
	{
		int place = 1;
		int digits = 1;
		while(true)
		{
			place *= 10;
			if(value < place)
			{
				break;
			}
				++digits;
		}
		digitSprite.digit = value % 10;
		digitSprite.setPosition(x + (digits - 1) * digitSprite.digitWidth, y);
		digitSprite.draw(graphics);
		int divisor = 10;
		for(int index = 1; index < digits; ++index)
		{
			divisor *= 10;
			// value % divisor / (divisor / 10) picks the digit at that place: for 75 and divisor
			// 100, 75 / 10 = 7.
			digitSprite.digit = value % divisor / (divisor / 10);
			digitSprite.setPosition(x + (digits - (index + 1)) * digitSprite.digitWidth, y);
			digitSprite.draw(graphics);
		}
	}

	/**
	 * Draws the text four times, 1 px off in each direction, in the outline colour, then once on
	 * top in the foreground colour, all anchored TOP | LEFT.
	 */
	private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int foreground, int outline, int unused)
	{
		graphics.setColor(outline);
		graphics.drawString(text, x - 1, y, 0);
		graphics.drawString(text, x, y - 1, 0);
		graphics.drawString(text, x + 1, y, 0);
		graphics.drawString(text, x, y + 1, 0);
		graphics.setColor(foreground);
		graphics.drawString(text, x, y, 0);
	}

	/**
	 * Draws the logoFrames row for logoFrame over the centred logo background; logoFrames
	 * describes what each code means.
	 */
	private void drawLogo(Graphics graphics) {
		graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
		graphics.drawImage(logoBg, 120, 160, 3);
		for (int i = 0; i < 3; i++) {
			if (logoFrames[logoFrame][(i << 1)] == -1) {
				continue;
			}
			int drawX = logoXs[i];
			// Codes 3 and 4 also move the part to column 0 or column 2, whichever column the pair
			// belongs to.
			if (logoFrames[logoFrame][(i << 1)] == 3) {
				drawX = logoXs[0];
			} else if (logoFrames[logoFrame][(i << 1)] == 4) {
				drawX = logoXs[2];
			}
			if (logoFrames[logoFrame][(i << 1)] == 5) {
				// Code-5 images are nudged 1 px left in columns 1 and 2 and drawn top-centred at y
				// 123 or 122, rather than centred at y 150.
				int[] logoOffX = { 0, -1, -1 };
				if (logoFrames[logoFrame][(i << 1) + 1] == logoCodes[0]) {
					graphics.drawImage(logoA, drawX + logoOffX[i], 123, 17);
				} else if (logoFrames[logoFrame][(i << 1) + 1] == logoCodes[1]) {
					graphics.drawImage(logoParts[logoFrames[logoFrame][(i << 1)]],
							drawX, 150, 3);
				} else if (logoFrames[logoFrame][(i << 1) + 1] == logoCodes[2]) {
					graphics.drawImage(logoB, drawX + logoOffX[i], 122, 17);
				}
			} else {
				graphics.drawImage(logoParts[logoFrames[logoFrame][(i << 1)]], drawX, 150 + logoFrames[logoFrame][(i << 1) + 1], 3);
			}
		}
	}

	/**
	 * Logo images set by loadLogo and set to null when the wipe leaves state -1.
	 */
	private Image logoA = null;
	private Image logoB = null;
	private Image logoBg = null;
	private Image[] logoParts = null;
	/**
	 * Current row of logoFrames; run advances it and resets it to 0 after the last row.
	 */
	private static int logoFrame = 0;
	private int[] logoXs;
	private int[] waveValues;
	private int[] logoCodes;
	private int[][] logoFrames;

	/**
	 * Loads the logo images and enters state -1. A load failure prints a message and leaves the
	 * remaining images null, and the state is set regardless.
	 */
	private void loadLogo() {

		try {
			logoBg = Image.createImage("/logo/bg.png");
			logoParts = new Image[6];
			for (int i = 0; i < 6; i++) {
				logoParts[i] = Image.createImage("/logo/logo" + i + ".png");
			}
			logoA = Image.createImage("/logo/logo51.png");
			logoB = Image.createImage("/logo/logo52.png");
		} catch (Exception e) {
			System.out.println("there is a error when init");
		}
		state = -1;

	}

}
