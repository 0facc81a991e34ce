/*
 * Runs one level of a first-person maze game: it loads maps, wall textures and sprites from
 * resource streams, turns key presses into movement, door and weapon flags, and advances a
 * four-state machine (starting, running, finished, dead) on every tick before painting. Almost all
 * state is static and shared with Level, Collider, ActorInfo and Engine3D. A running tick updates
 * doors, moves the player with wall sliding and moves the actors. It then projects the cells
 * ahead, casts their walls into per-column depth buffers and draws walls and sprites into one
 * column-major pixel buffer. Threats, shots and powerups come after that, and paint shows the
 * buffer and the HUD. Stage assets must be loaded before the level, and saveGame and loadGame must
 * keep the same field order.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * All the logic for when you are actually playing the game
 */
public class GameScreen extends FullCanvas {
	
	/**
	 * Set by the '#' key so that the next key 1 to 4 toggles a powerup instead of its usual
	 * action; keyPressed clears it after that next key.
	 */
	public static boolean selectMode;
	public static boolean flashing;
	/**
	 * Set by the '*' key so that the next key 1 to 5 runs a Level command; a second '*' cancels
	 * the command, and any other key ends the mode.
	 */
	public static boolean commandMode;
	/**
	 * Held-key flags: keyPressed sets them, keyReleased clears them and movePlayer reads them on
	 * every running tick, so a move or turn lasts as long as the key is down.
	 */
	public static boolean turnRight;
	public static boolean turnLeft;
	public static boolean moveDiagonal;
	public static boolean moveSideways;
	public static boolean moveForward;
	public static boolean moveBackward;
	/**
	 * One-shot flag: movePlayer clears it as soon as it acts on it, so one press uses the current
	 * cell once.
	 */
	public static boolean scanPressed;
	public static boolean showMap;
	/**
	 * Held flag; fireShot tries to shoot on every running tick while it stays set and
	 * Level.canFire agrees.
	 */
	public static boolean firePressed;
	public static int mapHeight;
	public static int mapWidth;
	/**
	 * Each movement step is a sine or cosine value divided by this: 3 gives 16384 / 3 = 5461
	 * units, about nine ticks per 49152-unit cell, and powerup 2 lowers it to 2, about six ticks
	 * per cell.
	 */
	public static int speedDivisor;
	/**
	 * Heading steps added or removed per tick of turning; 1 normally and 2 while powerup 2 is on.
	 */
	public static int turnStep;
	public static int health;
	/**
	 * Bit set of keys held; activateCell tests a door's required bits against it and paint shows
	 * one HUD icon per bit.
	 */
	public static int itemFlags;
	public static int levelIndex;
	public static int score;
	public static int difficulty;
	public static int lightLevel;
	public static boolean flashScreen;
	/**
	 * Id of the kind 1 actor under the weapon's aim columns in the latest render, or -1; fireShot
	 * reads it.
	 */
	public static int targetIndex;
	/**
	 * Cell coordinates of the corner of the 7-by-7 cell window that renderWorld projects, set by
	 * updateCellPosition from the position and heading.
	 */
	public static int cellY;
	public static int cellX;
	/**
	 * Outputs of slideAlongWalls; callers add them to a position right after the call.
	 */
	public static int moveDx;
	public static int moveDy;
	/**
	 * Indexes the sine and cosine tables; 12 steps make a quarter turn.
	 */
	public static int heading; //current orientation in [0,48)
	public static int posY; //world Y coordinate of the player position
	/**
	 * Positions use 49152 units per cell, so the cell index is posX / 49152 and a cell centre lies
	 * at index * 49152 + 24576.
	 */
	public static int posX; //world X coordinate of the player position
	/**
	 * Exit cell in cell units; using this cell ends the level in activateCell.
	 */
	public static int exitX;
	public static int exitY;
	
	//Line of sight stuff
	public static int[][] viewSide;
	/**
	 * Per-frame projection of the 8-by-8 cell corners around cellX and cellY, indexed [y][x]:
	 * viewDepth holds the compressed forward distance and viewSide the perspective-scaled sideways
	 * offset.
	 */
	public static int[][] viewDepth;
	/**
	 * Map projection filled by computeViewMatrix at 16 pixels per cell, indexed [x][y]: screenY
	 * holds the forward part and screenX the sideways part; drawMap draws forward as up.
	 */
	public static int[][] screenY;
	public static int[][] screenX;
	
	public static final Random random = new Random();
	public static String[] messageLines; //message to display in game
	public static int messageColor; //color to show the message in
	/**
	 * Counted down once per paint by drawMessage, so the 20 set by showMessage keeps a message
	 * visible for 19 paints.
	 */
	public static int messageTimer; //display timer for message
	/**
	 * Ticks spent in the current state; the wipes and fades in paint are driven by it.
	 */
	public static int stateTimer; //time in state so far
	public static int state; //0 starting, 1 running, 2 level finished, 3 dead
	
	/**The game engine currently running*/
	public static Engine3D engine;
	
	/**
	 * Upper halves of the wall textures, indexed by a cell's 4-bit texture number; slot 0 stays
	 * null because texture number 0 means no wall.
	 */
	public static short[][] textureOnLeft;
	/**
	 * Lower halves under the same index; renderWorld draws them downward from the middle row.
	 */
	public static short[][] textureOnRight;
	/**
	 * Images read from the stage data file after the collision grid; their sizes go to
	 * Collider.widths and Collider.heights.
	 */
	public static short[][] textureAhead;
	/**
	 * Images indexed by number in paint: 0 is the HUD strip, 33 and 34 the digit strips, 35 to 39
	 * the weapon views and others the icons.
	 */
	public static short[][] sprites;
	
	/**
	 * Up to eight kind 1 actors that showed more than one column in the latest render;
	 * updateNearby ticks the first threatCount of them.
	 */
	public static Collider[] threats;
	public static int threatCount;
	
	/**
	 * One cell x, y pair per collectable; an entry becomes null once collected, so the length
	 * minus remainingItems counts the collected ones.
	 */
	public static byte[][] itemPositions;
	public static int remainingItems;
	public static int bonusCount;
	/**Current level the game is playing*/
	public static Level level;
	
	/** Whether the game is frozen*/
	private static boolean frozen = false;
	/**Time it took to process the last frame*/
	public static long frameTime;
	
	/**
	 * Only saved and restored here.
	 */
	public static int gameOption = 1;
	/**
	 * Template of far values, all 16384, copied into columnDepth at the start of each render so
	 * that every column starts with no wall.
	 */
	public static int[] depth;
	/**
	 * Background template of 16 columns by 96 rows, darkest at the middle rows and brighter toward
	 * both edges; renderWorld copies it eight times.
	 */
	public static short[] theta;
	/**
	 * Frame buffer of 128 columns by 96 rows, column-major, so pixel (col, row) is at col * 96 +
	 * row.
	 */
	public static short[] textureToShow;
	
	/**
	 * Per screen column, indexed by column + 64: the nearest wall depth, its texture number, its
	 * texture column 0 to 31 and its packed wall id; castWall and castWallReversed replace an
	 * entry only with a nearer wall.
	 */
	public static int[] columnDepth;
	public static int[] columnTexture;
	public static int[] columnTexU;
	public static int[] columnWall;
	
	public static int[] messageColors = {0x1122EE, 0xCC0000, 0x009900, 0xFFFF00};
	/**
	 * Turns a door's required key value into the one index used both for the key text and for
	 * messageColors.
	 */
	public static final byte[] keyIndex = { -1, 0, 1, -1, 2, -1, -1, -1, 3 };
	public static final Font font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
	
	/**
	 * Shade masks indexed by halfHeight / 3, that is 0 to 16: ORed with 0xfff and ANDed into a
	 * wall pixel, each one limits the pixel's top four bits, so nearer and taller columns keep
	 * more of them.
	 */
	public static final short[] shade = new short[] { (short) 0x1000, (short) 0x1000, (short) 0x2000, (short) 0x2000, (short) 0x3000, (short) 0x4000, (short) 0x5000,
		(short) 0x6000, (short) 0x7000, (short) 0x8000, (short) 0x9000,(short) 0xa000, (short) 0xb000, (short) 0xc000, (short) 0xd000, (short) 0xe000,(short)  0xf000 };
	/**
	 * 48 gradient values from which the constructor builds theta, darkest at index 0 and brightest
	 * at index 47.
	 */
	public static final short[] phi =  new short[] { (short) 0xF000, (short) 0xF000, (short) 0xF000, (short) 0xF000, (short) 0xF000, (short) 0xF000, (short) 0xF000, (short) 0xF000, (short) 0xF000, (short) 0xF000, (short) 0xF000, 
		(short) 0xF111, (short) 0xF111, (short) 0xF111, (short) 0xF222, (short) 0xF222, (short) 0xF222, (short) 0xF333, (short) 0xF333, (short) 0xF333, (short) 0xF444, (short) 0xF444, (short) 0xF444, (short) 0xF555, (short) 0xF555, (short) 0xF555, 
		(short) 0xF666, (short) 0xF666, (short) 0xF666, (short) 0xF777, (short) 0xF777, (short) 0xF777, (short) 0xF888, (short) 0xF888, (short) 0xF888, (short) 0xF999, (short) 0xF999, (short) 0xF999, (short) 0xFaaa, (short) 0xFaaa, (short) 0xFaaa, 
		(short) 0xFbbb, (short) 0xFbbb, (short) 0xFbbb, (short) 0xFccc, (short) 0xFccc, (short) 0xFccc, (short) 0xFddd, (short) 0xFddd, (short) 0xFddd  };
	
	/**
	 * Fixed-point cosine for the 48 headings with 16384 standing for 1; index 12 is a quarter
	 * turn, so cosine[12] is 0 and sine[12] is 16384.
	 */
	public static int[] cosine = { 16384, 16243, 15825, 15136, 14188, 12998, 11585, 9973, 8192, 6269, 4240, 2138, 0, -2138, -4240, -6269, -8191, -9973, -11585, -12998, -14188, -15136, -15825, -16243, -16384, -16243, -15825, -15136, -14188, -12998, -11585, -9973, -8192, -6269, -4240, -2138, 0, 2138, 4240, 6269, 8192, 9973, 11585, 12998, 14188, 15136, 15825, 16243 };
	public static int[] sine = { 0, 2138, 4240, 6269, 8191, 9973, 11585, 12998, 14188, 15136, 15825, 16243, 16384, 16243, 15825, 15136, 14188, 12998, 11585, 9973, 8191, 6269, 4240, 2138, 0, -2138, -4240, -6269, -8192, -9973, -11585, -12998, -14188, -15136, -15825, -16243, -16384, -16243, -15825, -15136, -14188, -12998, -11585, -9973, -8192, -6269, -4240, -2138 };
	
	/**
	 * One row per powerup: charge, on flag (1 means on) and the amount drained per tick while on;
	 * paint scales the charges against 100, 200, 600 and 600.
	 */
	public static int[][] powerups;
	/**
	 * Cell words indexed [x][y]: bits 1, 2, 4 and 8 block the high-y, high-x, low-y and low-x
	 * edges; 4-bit texture numbers for those edges sit at bits 4, 8, 12 and 16; bits 20 to 23 pair
	 * with the blocking bits for the map; the top byte is a type index into wallTypes.
	 */
	public static int[][] cellData; 
	/**
	 * Actor slot per cell, -1 when empty; updateNearby updates the bodies in slots B and C.
	 */
	public static byte[][] cellSpriteA;
	public static byte[][] cellSpriteB;
	public static byte[][] cellSpriteC;
	/**
	 * Per type (from 1) and side 0 to 3, null or eight bytes: the edge bits the door blocks, the
	 * side and type of its partner face, the key bits required, the opening amount 0 to 23, the
	 * moving direction, and the cell x and y.
	 */
	public static byte[][][] wallTypes; //type, side, properties
	/**
	 * Holds the very arrays stored in wallTypes, so a change made by updateDoors is also what
	 * renderWorld reads; six entries limit how many doors can move at once.
	 */
	public static byte[][] activeDoors; //doors currently opening or closing
	public static int activeDoorCount; //number of active doors
	
	/**
	 * Indexed by levelType / 3, so levels 0 to 2 share the first set, 3 to 5 the second and 6 to 8
	 * the third.
	 */
	public static final String[] imagePaths = {"/a","/b","/c"};
	public static final String[] dataPaths = {"/d","/e","/f"};
	
	/**
	 * Played by index through playSound.
	 */
	public static final Sound[] sounds = {
		new Sound(new byte[] {2, 74, 58, 64, 4, 0, 9, 48, -126, 44, 48, -128, 0}, 1),
		new Sound(new byte[] {2, 74, 58, 64, 4, 0, 9, 48, -125, 12, 38, -128, 0}, 1),
		new Sound(new byte[] {2, 74, 58, 64, 4, 0, 9, 58, -126, 44, 38, -64, 0}, 1),
		new Sound(new byte[] {2, 74, 58, 64, 4, 0, 11, 52, -126, 104, 44, 66, 108, 0}, 1),
		new Sound(new byte[] {2, 74, 58, 64, 4, 0, 13, 52, -110, -88, 38, -125, 4, 38, -128, 0}, 1),
		new Sound(new byte[] {2, 74, 58, 64, 4, 0, 9, 52, -126, 32, 38, -64, 0}, 1),
		new Sound(new byte[] {2, 74, 58, 64, 4, 0, 9, 52, -126, -96, 44, 0, 0}, 1),
		new Sound(new byte[] {2, 74, 58, 64, 4, 0, 9, 52, -126, -64, 42, 0, 0}, 1),
		new Sound(new byte[] {2, 74, 58, 64, 4, 0, 11, 52, -110, 96, 44, -126, -92, 0}, 1),
		new Sound(new byte[] {2, 74, 58, 64, 4, 0, 7, 52, -126, 40, 0}, 1)};
	
	/**
	 * Loads the actor sprites and their sizes
	 */
	public static void loadActorSprites() {
		DataInputStream data = null;
		try {
			data = Engine3D.openStream("/i");
			// Stream layout: an unsigned count byte, then that many images in the readSprites
			// format; widths go to ActorInfo.durations and heights to ActorInfo.counts, which
			// paint reads as sprite sizes.
			int count = data.readUnsignedByte();
			sprites = new short[count][];
			ActorInfo.durations = new short[count];
			ActorInfo.counts = new short[count];
			ActorInfo.scaledDurations = new short[count];
			ActorInfo.scaledCounts = new short[count];
			readSprites(data, sprites, ActorInfo.durations, ActorInfo.counts);
			for (int i = 0; i < count; i++) {
				// The scaled copies are each size times 420, kept in shorts.
				ActorInfo.scaledDurations[i] = (short) (ActorInfo.durations[i] * 420);
				ActorInfo.scaledCounts[i] = (short) (ActorInfo.counts[i] * 420);
			}
		} catch (IOException e) {
			//a missing or broken file leaves the sprites as far as they were read
		} finally {
			// Runs on success and on failure, so the stream is closed either way.
			Engine3D.closeStream(data);
		}
	}
	
	/**
	 * Creates a new GameScreen with the given gameEngine
	 */
	public GameScreen(Engine3D gameEngine) {
		engine = gameEngine;
		showMap = false;
		turnRight = false; turnLeft = false;
		moveDiagonal = false; moveSideways = false;
		moveForward = false; moveBackward = false; firePressed = false;
		// Column buffers hold one entry per screen column, 128 wide; textureToShow and theta are
		// column-major with 96 rows per column.
		columnDepth = new int[128];
		columnTexture = new int[128];
		columnTexU = new int[128];
		textureToShow = new short[128 * 96];
		theta = new short[16 * 96];
		columnWall = new int[128];
		// Six slots cap how many doors can move at once.
		activeDoors = new byte[6][8];
		
		for ( int col = 0; col < 16; col++ )
		{
			for ( int row = 0; row < 48; row++ )
			{
				// Row i and row 95 - i get the same value phi[47 - i], so rows 0 and 95 are the
				// brightest and rows 47 and 48 the darkest; all 16 columns are alike.
				theta[ col * 96 + row ] = phi[ 47 - row ];							// Left
				theta[ col * 96 + 96 - 1 - row ] =  phi[ 47 - row ];				// Right
			}
		}
		
		depth = new int[128];
		for ( int i = 0; i < 128; i++ )
		{
			// No projected wall reaches 16384, because renderWorld's compressed depth stays below
			// it, so a column that keeps this value has no wall and is drawn at zero height.
			depth[i] = 16384;
		}

		viewSide = new int[8][8];
		viewDepth = new int[8][8];
		screenY = new int[8][8];
		screenX = new int[8][8];
		threats = new Collider[8];
		messageLines = null;
		messageTimer = 0;
		flashScreen = false;
	}
	
	/**
	 * Loads the given level
	 * @param game
	 * @param levelNumber
	 * @param difficulty
	 */
	public static void loadLevel(GameScreen game, int levelNumber, int difficulty) {
		levelIndex = levelNumber;
		GameScreen.difficulty = difficulty;
		// Resets the per-level state before the map is read.
		stateTimer = 0;
		state = 0;
		heading = 0;
		speedDivisor = 3; turnStep = 1;
		health = 100;
		itemFlags = 0;
		bonusCount = 0;
		score = 0;
		flashing = false;
		selectMode = false;
		frozen = false;
		activeDoorCount = 0;
		// Powerups start empty and off; powerup 0 drains 5 per tick while on, the others 1.
		powerups = new int[][] {{0, 0, 5},{0,0,1},{0,0,1},{0,0,1}};
		
		DataInputStream data = null;
		try {
			//Open file
			data = Engine3D.openStream("/m");
			
			//Skip to level
			short j = data.readShort();
			// Each level record is preceded by its length as a short, so the loop skips whole
			// records: for level 2 it skips records 0 and 1 and leaves the stream just after the
			// length of record 2.
			for (int i = 0; i < levelNumber; i++) {
				data.skip(j);
				j = data.readShort();
			}
			
			// Header: height, width, start cell x and y, and exit cell x and y, one byte each.
			byte mapH = data.readByte();
			byte mapW = data.readByte();
			// A cell index times 49152 plus 24576 is that cell's centre: cell 3 gives 171648.
			posX = data.readByte() * 49152 + 24576;
			posY = data.readByte() * 49152 + 24576;
			exitX = data.readByte();
			exitY = data.readByte();
			GameScreen.mapHeight = mapH;
			GameScreen.mapWidth = mapW;
			
			// Arrays are indexed [x][y], width first, although the header gives the height first.
			GameScreen.cellData = new int[mapW][mapH];
			GameScreen.cellSpriteA = new byte[mapW][mapH];
			GameScreen.cellSpriteB = new byte[mapW][mapH];
			GameScreen.cellSpriteC = new byte[mapW][mapH];
			//read cell data
			for (int i = 0; i < mapW; i++) {
				for (int k = 0; k < mapH; k++) {
					GameScreen.cellData[i][k] = data.readInt();
					// -1 marks an empty actor slot.
					cellSpriteA[i][k] = cellSpriteB[i][k] = cellSpriteC[i][k] = -1;
				}
			}
			
			//types of walls
			int typeCount = data.readByte();//number of wall types
			// Type 0 means a plain cell, so index 0 stays unused and real types start at 1.
			GameScreen.wallTypes = new byte[typeCount + 1][4][];//one extra
			for (int i = 1; i < typeCount + 1; i++) {
				for (int k = 0; k < 4; k++) {
					byte read1 = data.readByte();
					// A first byte of -1 means this side has no door entry.
					if (read1 == -1) GameScreen.wallTypes[i][k] = null;
					else {
						// The file gives six bytes per entry; bytes 4 and 5 are filled with 0, so
						// every door starts closed and still.
						byte[] arrayToAdd = new byte[] {read1, data.readByte(), data.readByte(), data.readByte(), 0, 0, data.readByte(), data.readByte()}; 
						GameScreen.wallTypes[i][k] = arrayToAdd;//opening amount and direction start at 0
					}
				}
			}
			// Level is built only once wallTypes is set, and before actors and items are added to
			// it.
			level = new Level(game);
			
			//Sprites
			byte spriteCount = data.readByte();
			for (int i = 0; i < spriteCount; i++) {
				// Actors start at cell centres, as the player does.
				int actX = data.readByte() * 49152 + 24576;
				int actY = data.readByte() * 49152 + 24576;
				byte actDirection = data.readByte();
				byte actType = data.readByte();
				byte actId = data.readByte();
				byte actData = data.readByte();
				level.addSprite(actDirection, actX, actY, actData, actId, actType);
			}
			
			//Movable items
			byte items_1 = data.readByte();
			for (int i = 0; i < items_1; i++) {
				int itemX_1 = data.readByte() * 49152 + 24576;
				int itemY_1 = data.readByte() * 49152 + 24576;
				byte itemAbsolute = data.readByte();
				
				level.addItem(itemAbsolute, itemX_1, itemY_1);
			}
			
			//Items (stuff to collect)
			remainingItems = data.readByte();
			// Collectable positions stay in cell units, unlike actor positions.
			itemPositions = new byte[remainingItems][2];
			for (int i = 0; i < remainingItems; i++) {
				itemPositions[i][0] = data.readByte();
				itemPositions[i][1] = data.readByte();
			}
			
		} catch (IOException e) {
			//a broken level file leaves the level as far as it was read
		} finally {
			Engine3D.closeStream(data);
		}
		
		//set-up
		Level.reset();
	}
	
	/**
	 * Loads the wall textures and the level grid data for the given level type<br>
	 * This method must be called before <code>loadLevel()</code>
	 * @param levelType
	 */
	public static void loadStageAssets(int levelType) {
		int k = 0;
		DataInputStream data = null;
		try {
			//wall textures
			data = Engine3D.openStream(imagePaths[levelType/3]);
			// The count covers both halves: with 8 images, the first 4 become the upper halves in
			// slots 1 to 4 and the last 4 the matching lower halves.
			k = data.readUnsignedByte();
			short[][] images = new short[k][];
			short[] sizes = new short[k];
			GameScreen.textureOnLeft = new short[k / 2 + 1][];
			GameScreen.textureOnRight = new short[k / 2 + 1][];
			// Widths and heights share one scratch array, so the texture sizes are dropped;
			// renderWorld reads each half as 32 texture columns of 16 texels.
			GameScreen.readSprites(data, images, sizes, sizes);

			for (int j = 0; j < k / 2; j++) {
				GameScreen.textureOnLeft[j + 1] = images[j];
				GameScreen.textureOnRight[j + 1] = images[j + k / 2];
			}
			
		} catch (IOException e) {
			//go on with the grid data
		} finally {
			Engine3D.closeStream(data);
		}
		
		// The grid file is still read when the texture file failed.
		data = null;
		try {
			data = Engine3D.openStream(dataPaths[levelType/3]);

			int width  = data.readUnsignedByte();
			int height = data.readUnsignedByte();
			// Stored as read, x first.
			Collider.gridData = new byte[width][height];
			for (int i = 0; i < width; i++) {
				for (int k2 = 0; k2 < height; k2++) {
					Collider.gridData[i][k2] = data.readByte();
				}
			}

			k = data.readUnsignedByte();
			textureAhead = new short[k][];
			Collider.widths = new short[k];
			Collider.heights = new short[k];
			Collider.scaledWidths = new int[k];
			Collider.scaledHeights = new int[k];

			//then read palette and sprite data
			GameScreen.readSprites(data, GameScreen.textureAhead, Collider.widths, Collider.heights);
			for (int l = 0; l < k; l++) {
				// Sizes are in hundredths of a cell: 50 becomes 50 * 49152 / 100 = 24576 units,
				// half a cell; the long arithmetic keeps the product from overflowing.
				Collider.scaledWidths[l] = (int)(Collider.widths[l] * 49152L / 100L);
				Collider.scaledHeights[l] = (int)(Collider.heights[l] * 49152L / 100L);
			}
			
		} catch (IOException e) {
			//a broken file leaves the data as far as it was read
		} finally {
			Engine3D.closeStream(data);
		}
	}
	
	/** Creates and initializes a new GameScreen, including loading the given level, for starting a new game
	 * @param engine
	 * @param levelType
	 * @return the new GameScreen
	 */
	public static GameScreen newGame(Engine3D engine, int levelType) {
		// The order matters: the constructor allocates the render buffers, loadStageAssets
		// supplies textures and the collision grid, then loadLevel reads the map and builds Level;
		// the level number also serves as the stage type.
		GameScreen game = new GameScreen(engine);
		loadStageAssets(levelType);
		loadLevel(game, levelType, Engine3D.startDifficulty);
		return game;
	}
	
	/**
	 * Creates, initializes, and returns a new GameScreen saved in the given stream
	 * @param engine
	 * @param in
	 * @return the loaded GameScreen
	 * @throws IOException
	 */
	public static GameScreen loadGame(Engine3D engine, DataInputStream in) throws IOException {
		// Fields are read in exactly the order saveGame writes them, so a change to either method
		// must be made in both.
		GameScreen gameScreen = new GameScreen(engine);
		levelIndex = in.readByte();
		state = in.readByte();
		difficulty = in.readInt();
		score = in.readInt();
		posX = in.readInt();
		posY = in.readInt();
		heading = in.readByte();
		speedDivisor = in.readByte();
		turnStep = in.readByte();
		gameOption = in.readByte();
		showMap = in.readBoolean();
		lightLevel = in.readByte();
		health = in.readInt();
		itemFlags = in.readInt();
		
		flashing = in.readBoolean();
		byte powerUps = in.readByte();
		// Sized from the stream, unlike the fixed four rows of loadLevel.
		powerups = new int[powerUps][3];
		for (int i = 0; i < powerUps; i++) {
			powerups[i][0] = in.readInt();
			powerups[i][1] = in.readInt();
			powerups[i][2] = in.readInt();
		}
				
		//map
		mapHeight = in.readByte();
		mapWidth = in.readByte();
		exitX = in.readByte();
		exitY = in.readByte();
		GameScreen.cellData = new int[mapWidth][mapHeight];
		GameScreen.cellSpriteA = new byte[mapWidth][mapHeight];
		GameScreen.cellSpriteB = new byte[mapWidth][mapHeight];
		GameScreen.cellSpriteC = new byte[mapWidth][mapHeight];
		for (int i = 0; i < mapWidth; i++) {
			for (int k = 0; k < mapHeight; k++) {
				GameScreen.cellData[i][k] = in.readInt();
				cellSpriteA[i][k] = cellSpriteB[i][k] = cellSpriteC[i][k] = -1;
			}
		}
		//wall types
		int typeCount = in.readByte();//number of wall types
		GameScreen.wallTypes = new byte[typeCount + 1][4][];//one extra
		int i = 1;
		int k;
		for (i = 1; i < typeCount + 1; i++) {
			for (k = 0; k < 4; k++) {
				byte read1 = in.readByte();
				if (read1 == -1) GameScreen.wallTypes[i][k] = null;
				else {
					// Here all eight bytes come from the stream, so doors keep their opening
					// amount and direction.
					byte[] arrayToAdd = new byte[] {read1, in.readByte(), in.readByte(), in.readByte(), 
							in.readByte(), in.readByte(), in.readByte(), in.readByte()}; 
					GameScreen.wallTypes[i][k] = arrayToAdd;
				}
			}
		}		
			
		//active doors, linked to their wall type entries
		activeDoorCount = in.readInt();
		// Each moving door is stored as a type and side and resolved to the same array held in
		// wallTypes, so updateDoors changes reach both.
		for (i = 0; i < activeDoorCount; i++) {
			byte type = in.readByte();
			byte side = in.readByte();
			activeDoors[i] = GameScreen.wallTypes[type][side];
		}
		//stuff to collect
		remainingItems = in.readByte();
		// The length is kept apart from remainingItems because collected entries are saved as
		// absent and come back as null.
		byte itemCount = in.readByte();
		itemPositions = new byte[itemCount][2];
		for (i = 0; i < itemCount; i++) {
			if (in.readBoolean()) {
				itemPositions[i][0] = in.readByte();
				itemPositions[i][1] = in.readByte();
			} else itemPositions[i] = null;
		}
		//level
		level = Level.read(gameScreen, in);
		// Level.read continues from the same stream after the items; the stage assets are loaded
		// last.
		loadStageAssets(levelIndex);
		
		return gameScreen;
	}
	
	/**
	 * Synchronized saveGame
	 * @param out
	 * @throws IOException
	 */
	public synchronized void saveGame(DataOutputStream out) throws IOException {
		//level index, level state, difficulty, score
		out.writeByte(levelIndex);
		// Locks this screen, the same monitor that tick waits on and keyPressed notifies; this
		// layout is the one loadGame reads back field by field.
		out.writeByte(state);
		out.writeInt(difficulty);
		out.writeInt(score);
		//Player coords
		out.writeInt(posX);
		out.writeInt(posY);
		out.writeByte(heading);
		out.writeByte(speedDivisor);
		out.writeByte(turnStep);
		out.writeByte(gameOption);
		out.writeBoolean(showMap);
		out.writeByte(lightLevel);
		out.writeInt(health);
		out.writeInt(itemFlags);
		
		//Flashing on or off
		out.writeBoolean(flashing);
		//powerups
		int pl = powerups.length;
		// Written as single bytes, so the powerup count and map sizes must fit in a byte.
		out.writeByte(pl);
		for (int i = 0; i < pl; i++) {
			out.writeInt(powerups[i][0]);
			out.writeInt(powerups[i][1]);
			out.writeInt(powerups[i][2]);
		}
		
		//Map
		out.writeByte(mapHeight);
		out.writeByte(mapWidth);
		out.writeByte(exitX);
		out.writeByte(exitY);
		
		for (int i = 0; i < mapWidth; i++) {
			for (int k = 0; k < mapHeight; k++) {
				out.writeInt(GameScreen.cellData[i][k]);
			}
		}
		
		//Wall types
		out.writeByte(GameScreen.wallTypes.length - 1);
		int i;
		int k;
		for (i = 1; i < wallTypes.length; i++) {
			for (k = 0; k < 4; k++) {
				// An empty side is written as the single byte -1, which loadGame reads as no
				// entry.
				if (GameScreen.wallTypes[i][k] != null) {
					out.writeByte(GameScreen.wallTypes[i][k][0]);
					out.writeByte(GameScreen.wallTypes[i][k][1]);
					out.writeByte(GameScreen.wallTypes[i][k][2]);
					out.writeByte(GameScreen.wallTypes[i][k][3]);
					out.writeByte(GameScreen.wallTypes[i][k][4]);
					out.writeByte(GameScreen.wallTypes[i][k][5]);
					out.writeByte(GameScreen.wallTypes[i][k][6]);
					out.writeByte(GameScreen.wallTypes[i][k][7]);
				} else out.writeByte(-1);
			}
		}
		
		//Active doors
		out.writeInt(activeDoorCount);
		for (i = 0; i < activeDoorCount; i++) {
			// For each moving door, writes the type and side stored in its partner face; loadGame
			// resolves that pair back through wallTypes.
			byte[] partner = wallTypes[activeDoors[i][2]][activeDoors[i][1]];
			out.writeByte(partner[2]);
			out.writeByte(partner[1]);
		}
		//stuff to collect
		out.writeByte(remainingItems);
		// An entry count, then a presence flag per entry, so collected items stay collected after
		// loading.
		out.writeByte(itemPositions.length);
		for (i = 0; i < itemPositions.length; i++) {//null or not
			if (itemPositions[i] == null) out.writeBoolean(false);
			else {
				out.writeBoolean(true);
				out.writeByte(itemPositions[i][0]);
				out.writeByte(itemPositions[i][1]);
			}
		}
		//Level write
		level.write(out);
	}
	
	/**
	 * Reads palette-indexed images and stores them in sprites<br>
	 * Each image has its width, height, palette size, palette and one palette index per pixel
	 * @param data File to read image data from
	 * @param sprites Array to store images in
	 * @param widths Array to store image x sizes
	 * @param heights Array to store image y sizes
	 * @throws IOException
	 */
	public static void readSprites(DataInputStream data, short[][] sprites, short[] widths, short[] heights) throws IOException {
		// Per image: width and height as shorts, an unsigned palette-size byte, that many colour
		// shorts, then width * height unsigned index bytes; a 2-by-2 image with 3 colours takes 4
		// + 1 + 6 + 4 = 15 bytes. Every index byte must be below the palette size.
		short[] palette;
		
		for (int k = 0, l = sprites.length; k < l;) {
			short width = data.readShort();
			short height = data.readShort();
			widths[k] = width;
			heights[k] = height;
			
			int paletteSize = data.readUnsignedByte();
			palette = new short[paletteSize];
			
			for (int i1 = 0; i1 < paletteSize; i1++)
				palette[i1] = data.readShort(); 
				
			// Pixels are kept in stream order, width entries per row, which matches the scan
			// length paint passes to drawPixels.
			sprites[k] = new short[width * height];
			
			for (int i1 = 0; i1 < sprites[k].length; i1++)	//read all pixel-by-pixel
				sprites[k][i1] = palette[data.readUnsignedByte()];
			
			k++;
		}
	}
	
	public void keyPressed(int k) {
		// In state 2 a key press wakes tick from its wait, so the next screen comes at once
		// instead of after 10 seconds.
		if (state == 2) {
			//level finished, let them continue by keypress
			synchronized(this) {
				this.notify();
			}
		}
		switch (k) {
			// Negative values are device key codes; these four switch the engine to screen 2, but
			// only while running.
			case -10:
			case -7:
			case -6:
			case -5: if (state == 1) engine.setScreen(2);
					 break;
			
			case -4: turnRight = true; break;
			
			case -3: turnLeft = true; break;
			
			case -2: moveBackward = true; break;
			
			case -1: moveForward = true; break;
			
			case Canvas.KEY_POUND:
				// Returning here skips the reset at the end, so select mode survives until the
				// next key.
				selectMode = true; return;
			
			case Canvas.KEY_STAR:
				if (commandMode) {
					Level.cancelCommand();
					break;
				}
				commandMode = true;
				// As with '#', skipping the reset keeps command mode for exactly one more key.
				return; //exit method
			
			case Canvas.KEY_NUM0: scanPressed = true; break;
			
			case Canvas.KEY_NUM1:
				if (commandMode) {
					Level.runCommand(0);
				} else if (GameScreen.selectMode) {
					GameScreen.togglePowerup(0);
					selectMode = false;
				} else showMap = !showMap;
				break;
			
			case Canvas.KEY_NUM2:
				if (commandMode) {
					Level.runCommand(1);
				} else if (GameScreen.selectMode) {
					GameScreen.togglePowerup(1);
					selectMode = false;
				} else moveForward = true;
				break;
			
			case Canvas.KEY_NUM3:
				if (commandMode) {
					Level.runCommand(2);
				} else if (GameScreen.selectMode) {
					GameScreen.togglePowerup(2);
					selectMode = false;
				}
				break;
			
			case Canvas.KEY_NUM4:
				if (commandMode) {
					Level.runCommand(3);
				} else if (GameScreen.selectMode) {
					GameScreen.togglePowerup(3);
				} else turnLeft = true;
				break;
				
			case Canvas.KEY_NUM5:
				if (commandMode) {
					Level.runCommand(4);
				} else firePressed = true;
				break;
			
			case Canvas.KEY_NUM6: turnRight = true; break;
			
			case Canvas.KEY_NUM7: moveSideways = true; break;
			
			case Canvas.KEY_NUM8: moveBackward = true; break;
			
			case Canvas.KEY_NUM9: moveDiagonal = true; break;
		}
		// Any key other than '#' or a first '*' ends both modes, including keys with no case
		// above.
		selectMode = false;
		commandMode = false;
	}
	
	public void keyReleased(int k) {
		// Only held actions are cleared; map toggles, scans and mode keys need no release.
		switch (k) {
			case -4:
			case Canvas.KEY_NUM6: turnRight = false; break;
			
			case -3:
			case Canvas.KEY_NUM4: turnLeft = false; break;
			
			case -2:
			case Canvas.KEY_NUM8: moveBackward = false; break;
			
			case -1:
			case Canvas.KEY_NUM2: moveForward = false; break;
			
			case Canvas.KEY_NUM5: firePressed = false; break; //stop firing
			
			case Canvas.KEY_NUM7: moveSideways = false; break;
			
			case Canvas.KEY_NUM9: moveDiagonal = false; break;
		}
	}
	
	
	public void tick() {
		long startTime=System.currentTimeMillis();
		
		// States: 0 starting, 1 running, 2 level finished, 3 dead.
		switch (state) {
		case 0: //starting
			stateTimer++;
			// Starting lasts 16 ticks: ticks with stateTimer 1 to 15 render while paint opens the
			// wipe, and the 16th switches to running without rendering.
			if (stateTimer > 15) {
				state = 1;
				break;
			}
			updateCellPosition();
			renderWorld();
			break;

		case 1: //running
			// Running order: doors first, so blocking bits are current before the move; the cell
			// window after the move; renderWorld before updateNearby and fireShot, which read the
			// threats, targetIndex and centre column it fills; the map projection last, for paint.
			updateDoors();
			movePlayer();//movement
			updateCellPosition();
			//sprites
			level.updateActors();
			//The World
			renderWorld();
			updateNearby();
			
			fireShot();
			updatePowerups();
			if (showMap) computeViewMatrix();
			break;
		
		case 2: //level finished
			stateTimer++;
			if (stateTimer>16) {
				// Once stateTimer passes 16: records the result, goes to screen 16 after level 8,
				// or raises Engine3D.maxLevel and goes to screen 14 with the next level, then
				// waits up to 10 seconds or until keyPressed notifies.
				Engine3D.recordResult(difficulty, levelIndex, score, bonusCount, itemPositions.length - remainingItems);
				if (levelIndex==8) engine.setScreen(16);
				else {
					Engine3D.maxLevel=Math.max(levelIndex+1, Engine3D.maxLevel);
					engine.nextLevel = levelIndex + 1;
					engine.setScreen(14);
				}
				
				//pause thread
				try {
					synchronized(this) {
						wait(10000);
					}
				} catch (final InterruptedException ie) {}
				break;
			}
			updateCellPosition();
			renderWorld();
			break;
		
		case 3: //dead
			stateTimer++;
			if (stateTimer > 15) {
				engine.setScreen(15);
			} else {
				updateCellPosition();
				renderWorld();
			}
			break;
		}
		
		//Finalise and calculate time
		frameTime = System.currentTimeMillis()-startTime;
		// frameTime was taken before painting; serviceRepaints returns only after paint has run,
		// so each frame lasts the padded logic time plus the painting time.
		repaint();
		serviceRepaints();
		
		// Pads the logic time to at least 90 ms while running and 50 ms otherwise: logic taking 30
		// ms while running waits 60 ms. A notify from keyPressed ends the wait early.
		try {
			synchronized(this) {
				if (state==1) {
					if (frameTime < 90)
						wait(90 - frameTime);
				}
				else {
					if (frameTime < 50)
						wait(50 - frameTime);
				}
			}
		} catch (final InterruptedException e) {}
	}
	
	public void paint(Graphics g) {
		final short[][] sprites = GameScreen.sprites;
		// ActorInfo.counts and ActorInfo.durations hold the heights and widths that
		// loadActorSprites read.
		final short[] spriteHeights = ActorInfo.counts; //sprite height
		final short[] spriteWidths = ActorInfo.durations; //sprite width
		final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		
		// Nothing is drawn while the engine is suspended.
		if (engine.suspended) return;
		
		switch (state) {
		case 0:
			//black at first
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 96);
			
			//show game
			final int openStep = 3;
			// The buffer is passed as a 96-wide, 128-tall image with scan length 96, and the
			// manipulation argument maps it onto the 128-by-96 view so that each 96-entry column
			// becomes a screen column; transparent pixels show the fill beneath.
			dg.drawPixels(textureToShow, true, 0, 96, 0, 0, 96, 128, 0x405A, 0x115c);
			
			//top and bottom wipes
			g.fillRect(0, 0, 128, openStep * (15 - stateTimer));
			// The black bars shrink by 3 rows per tick: at stateTimer 5 the top bar covers rows 0
			// to 29 and the bottom bar starts at row 63, leaving rows 30 to 62 visible; at 15 both
			// are gone.
			g.fillRect(0, 48 + openStep * stateTimer, 128, 48 - openStep  * stateTimer);

			// The HUD strip sits below the 96-row view.
			dg.drawPixels(sprites[0], false, 0, spriteWidths[0],  0, 96, spriteWidths[0], spriteHeights[0], 0, 0x115c);
			break;
		case 1:
			// While powerup 3's flashing is on, the fill seen through transparent pixels is green.
			if (flashing) g.setColor(0x00ff00);
			else g.setColor(0x000000);
			g.fillRect(0, 0, 128, 96);
			dg.drawPixels(textureToShow, true, 0, 96, 0, 0, 96, 128, 0x405A, 0x115c);
			
			if (showMap) {
				// The map is drawn over the view; the arrow at the centre stands for the player,
				// whose forward direction is up on the map.
				drawMap(g);
				g.setColor(0x00ff00);
				g.drawLine(64, 45, 64, 51);
				g.drawLine(64, 45, 67, 48);
				g.drawLine(64, 45, 61, 48);
			} else {
				//Crosshair
				g.setColor(0xffff00);
				
				g.drawLine(59, 48, 61, 48);
				g.drawLine(67, 48, 69, 48);
				g.drawLine(64, 43, 64, 45);
				g.drawLine(64, 51, 64, 53);
			}
			
			// Weapon view sprite 35 to 39 follows the selected weapon and is drawn at Level's
			// cursor; overlays 43 to 45 appear while Level.extraCount is above zero.
			final int targetX = Level.getCursorX();
			int rangeLevel = Level.getSelected();
			int targetY = Level.getCursorY();
			
			switch (rangeLevel) {
				case 0:
					if (Level.extraCount > 0) dg.drawPixels(sprites[43], true, 0, spriteWidths[43],
							87, 71, spriteWidths[43], spriteHeights[43], 0, 0x115c);
					dg.drawPixels(sprites[35], true, 0, spriteWidths[35],  targetX, targetY, spriteWidths[35], spriteHeights[35], 0, 0x115c);
					break;
				case 1:
					if (Level.extraCount > 0) dg.drawPixels(sprites[44], true, 0, spriteWidths[44],
							82, 68, spriteWidths[44], spriteHeights[44], 0, 0x115c);
					dg.drawPixels(sprites[36], true, 0, spriteWidths[36],  targetX, targetY, spriteWidths[36], spriteHeights[36], 0, 0x115c);
					break;
				case 2:
					dg.drawPixels(sprites[37], true, 0, spriteWidths[37],  targetX, targetY, spriteWidths[37], spriteHeights[37], 0, 0x115c);
					if (Level.extraCount > 0) dg.drawPixels(sprites[45], true, 0, spriteWidths[45],  targetX - 2, targetY - 3, spriteWidths[45], spriteHeights[45], 0, 0x115c);
					break;
				case 3:
					dg.drawPixels(sprites[38], true, 0, spriteWidths[38],  targetX, targetY, spriteWidths[38], spriteHeights[38], 0, 0x115c);
					break;
				case 4:
					dg.drawPixels(sprites[39], true, 0, spriteWidths[39],  targetX, targetY, spriteWidths[39], spriteHeights[39],  0, 0x115c);
					// Weapon 4 is drawn twice, the second copy at the mirrored x position 128 -
					// targetX - width with a different manipulation flag.
					dg.drawPixels(sprites[39], true, 0, spriteWidths[39],  128 - targetX - spriteWidths[39], targetY, spriteWidths[39], spriteHeights[39],  0x2000, 0x115c);
					break;
			}
			if (Level.extraCount > 0) {
			} 
			//HUD
			dg.drawPixels(sprites[0], false, 0, spriteWidths[0],  0, 96, spriteWidths[0], spriteHeights[0], 0, 0x115c);
			// Key icons: bit 1 uses sprite 25, bit 2 sprite 29, bit 8 sprite 27 and bit 4 sprite
			// 31.
			if ((itemFlags & 0x1) != 0) dg.drawPixels(sprites[25], false, 0, spriteWidths[25],  38, 102, spriteWidths[25], spriteHeights[25], 0, 0x115c);
			if ((itemFlags & 0x2) != 0) dg.drawPixels(sprites[29], false, 0, spriteWidths[29],  38, 113, spriteWidths[29], spriteHeights[29], 0, 0x115c);
			if ((itemFlags & 0x8) != 0) dg.drawPixels(sprites[27], false, 0, spriteWidths[27],  45, 102, spriteWidths[27], spriteHeights[27], 0, 0x115c);
			if ((itemFlags & 0x4) != 0) dg.drawPixels(sprites[31], false, 0, spriteWidths[31],  45, 113, spriteWidths[31], spriteHeights[31], 0, 0x115c);
			
			//Powerups and their charge bars
			g.setColor(0x000000);
			int y;int z;
			
			final int healCharge = powerups[0][0];
			if (healCharge>0) dg.drawPixels(sprites[11], false, 0, spriteWidths[11],  54, 105, spriteWidths[11], spriteHeights[11], 0, 0x115c);
			// The black fill hides the uncharged part of each ten-pixel bar: powerup 0 at 50 of
			// 100 gives z = 5, so x 60 to 64 on row 121 is covered.
			z=healCharge*10/100;
			g.fillRect(55+z, 111+10, 10-z, 1);
			
			final int shieldCharge = powerups[1][0];
			if (shieldCharge>0) dg.drawPixels(sprites[23], false, 0, spriteWidths[23],  73, 105, spriteWidths[23], spriteHeights[23], 0, 0x115c);
			// Each bar divides by its own full charge, 200 here and 600 for the next two, the same
			// caps that applyPickup sets.
			y=shieldCharge*10/200;
			g.fillRect(73+y, 111+10, 10-y, 1);
			
			final int gr = powerups[2][0];
			if (gr>0) dg.drawPixels(sprites[12], false, 0, spriteWidths[12],  91, 105, spriteWidths[12], spriteHeights[12], 0, 0x115c);
			y=gr*10/600;
			g.fillRect(91+y, 111+10, 10-y, 1);

			final int inv = powerups[3][0];
			if (inv>0) dg.drawPixels(sprites[13], false, 0, spriteWidths[13],  108, 107, spriteWidths[13], spriteHeights[13], 0, 0x115c);
			y=inv*10/600;
			g.fillRect(109+y, 111+10, 10-y, 1);
			
			//Health
			drawNumber(dg, 101, health, sprites[33], spriteWidths[33]);
			//Ammo
			drawNumber(dg, 114, Level.getValue(Level.getSelected()), sprites[34], spriteWidths[34]);
			
			//Draw screen flash after a hit
			if (flashScreen) {
				// Half-transparent red over the view for one paint; the flag is cleared after
				// drawing, so several hits in one tick give a single flash.
				dg.setARGBColor(0x7fff0000);
				g.fillRect(0, 0, 128, 96);
				flashScreen = false;
			}
			break;
		case 2:
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 96);
			if (stateTimer <= 16) {
				final int closeStep = 3;
				dg.drawPixels(textureToShow, true, 0, 96, 0, 0, 96, 128, 0x405A, 0x115c);
				
				//top and bottom wipes
				if (stateTimer!=16) g.fillRect(0, 0, 128, closeStep * (stateTimer));
				else g.fillRect(0, 0, 128, 48);
				// The bars grow back in reverse: at stateTimer 16 the top bar covers rows 0 to 47
				// and the bottom bar rows 45 to 95, so the whole view is black.
				g.fillRect(0, 48 + closeStep * (15 - stateTimer), 128, 48 - closeStep  * (15 - stateTimer));

				dg.drawPixels(sprites[0], false, 0, spriteWidths[0],  0, 96, spriteWidths[0], spriteHeights[0], 0, 0x115c);
			}
			break;
		case 3:
			if (stateTimer < 16) {
				g.setColor(0x000000);
				g.fillRect(0, 0, 128, 96);
				dg.drawPixels(textureToShow, true, 0, 96, 0, 0, 96, 128, 0x405A, 0x115c);
				//red overlay growing stronger
				dg.setARGBColor( ( stateTimer << 24 ) | ( stateTimer << 28 ) | 0xff0000 );
				// The colour just set has stateTimer in both nibbles of its alpha byte, stateTimer
				// * 17, so stateTimer 8 gives alpha 0x88 and the red grows stronger each tick.
				g.fillRect(0, 0, 128, 96);
				
				dg.drawPixels(sprites[0], false, 0, spriteWidths[0],  0, 96, spriteWidths[0], spriteHeights[0], 0, 0x115c);
			}
			break;
		}
		g.setFont(font);
		
		// Messages are drawn last in every state, over the view and the HUD.
		drawMessage(g);
	}

	public final static void drawMessage(final Graphics g) {
		// Counts down on every paint, so a message lasts for a number of paints, not ticks: the 20
		// set by showMessage gives 19 visible paints.
		messageTimer--;
		if (messageTimer <= 0) {
			//reset
			messageLines = null;
			messageTimer = 0;
		}
		
		if (messageLines == null) return; //nothing to do
		final int lines = messageLines.length;
		final int lineHeight = g.getFont().getHeight() + 5; //5px line spacing
		// Centres the block in the 96-row view: five lines with a font 12 pixels high take 85 rows
		// and start at row 5.
		final int startY = (96 - lines * lineHeight) / 2; //centre vertically
		
		g.setColor(messageColor);
		
		for (int i = 0; i < lines; i++) {
			g.drawString(messageLines[i], 64, startY + lineHeight * i, Graphics.HCENTER | Graphics.TOP);
		}
	}
	
	/**
	 * Drains the charge of every active powerup and turns it off when empty
	 */
	public static void updatePowerups() {
		int a;
		// Powerup 0 moves charge into health: at health 90, charge 100 and rate 5 it heals 5; at
		// full health it moves nothing and stays on.
		if (powerups[0][1] == 1) {
			//heal by the charge rate, but no further than full health or the charge left
			a = Math.min(Math.min(100 - health, powerups[0][2]), powerups[0][0]);
			powerups[0][0] -= a;
			health += a;
			//Turn it off?
			if (powerups[0][0] == 0) togglePowerup(0);
		}
		if (powerups[1][1] == 1) {
			// The other three only drain; the charge is clamped at zero before togglePowerup turns
			// the effect off.
			powerups[1][0] -= powerups[1][2];
			//Turn it off?
			if (powerups[1][0] <= 0) {
				powerups[1][0] = 0;
				togglePowerup(1);
			}
		}
		if (powerups[2][1] == 1) {
			powerups[2][0] -= powerups[2][2];
			//Turn it off?
			if (powerups[2][0] <= 0) {
				powerups[2][0] = 0;
				togglePowerup(2);
			}
		}
		if (powerups[3][1] == 1) {
			powerups[3][0] -= powerups[3][2];
			//Turn it off?
			if (powerups[3][0] <= 0) {
				powerups[3][0] = 0;
				togglePowerup(3);
			}
		}
	}
	
	//Line of sight mapping stuff
	
	public static void computeViewMatrix() {
		final int[][] side = GameScreen.screenY;
		final int[][] depth = GameScreen.screenX;
		
		// Corner (i, k) is the low-x, low-y corner of cell (posX / 49152 - 3 + i, posY / 49152 - 3
		// + k), taken relative to the player.
		for (int i = 0; i < 8; i++) {
			for (int k = 0; k < 8; k++) {
				//grid corner coordinates relative to the player
				final long x = (i - 4 + 1) * 49152 - posX % 49152;
				final long y = (k - 4 + 1) * 49152 - posY % 49152;
				
				// Rotating into view space, shifting right by 10 and dividing by 49152 gives 16
				// pixels per cell: at heading 0, a corner one cell straight ahead gets 16384 *
				// 49152 >> 10 / 49152 = 16 as its forward part.
				side[i][k] = (int) (sine[heading] * y + cosine[heading] * x >> 10) / 49152;
				
				depth[i][k] = (int) (cosine[heading] * y - sine[heading] * x >> 10) / 49152;
			}
		}
	}
	
	/**
	 * Draws the map
	 * @param g
	 */
	public static void drawMap(Graphics g) {
		int i;
		int k;
		int cellData;
		
		final int[][] side = GameScreen.screenY;
		final int[][] depth = GameScreen.screenX;
		
		// The window starts three cells back, matching the corners of computeViewMatrix.
		final int cellX = posX / 49152 - 3;
		final int cellY = posY / 49152 - 3;
		// The bounds keep k + cellX and i + cellY inside the map, and the limit of 7 keeps k + 1
		// and i + 1 inside the 8-by-8 corner arrays.
		final int xMin = Math.max(-1, -cellX);
		final int xMax = Math.min(7, mapWidth - cellX);
		final int yMin = Math.max(-1, -cellY);
		final int yMax = Math.min(7, mapHeight - cellY);
		
		g.translate(64, 47);
		DirectUtils.getDirectGraphics(g);
		
		g.setColor(0xFFCC33);
		
		for (i = 0; i < 8; i++) {
			for (k = 0; k < 8; k++) {
				if (i >= yMin && i < yMax && k >= xMin && k < xMax) {
					cellData = GameScreen.cellData[k+cellX][i+cellY];
					
					// An edge is drawn only when both its blocking bit and its paired map bit are
					// set; the four tests draw the low-x, high-x, low-y and high-y edges in turn.
					if ((cellData & 0x100008) == 0x100008)
						g.drawLine(depth[k][i], -side[k][i], depth[k][i + 1], -side[k][i + 1]);
					if ((cellData & 0x400002) == 0x400002)
						g.drawLine(depth[k + 1][i], -side[k + 1][i], depth[k + 1][i + 1], -side[k + 1][i + 1]);
					if ((cellData & 0x200004) == 0x200004)
						g.drawLine(depth[k][i], -side[k][i], depth[k + 1][i], -side[k + 1][i]);
					if ((cellData & 0x800001) == 0x800001)
						g.drawLine(depth[k][i + 1], -side[k][i + 1], depth[k + 1][i + 1], -side[k + 1][i + 1]);
				}
			}
		}
		
		// Undoes the translation so that the rest of paint draws in view coordinates again.
		g.translate(-64, -47);
	}

	/**
	 * Draws the given small (6px) three digit number onto the graphics context
	 * @param g
	 * @param y
	 * @param number
	 */
	public static void drawNumber(final DirectGraphics g, final int y, int number, final short[] numbers, final int width) {
		// Digits come from the number modulo 1000: 125 gives 5, 2 and 1, drawn at x 26, 20 and 14;
		// 1234 shows as 234, and a negative number as 000.
		if (number < 0) number = 0;
		final int unit = number % 10;
		final int tens = (number % 100 - unit) / 10;
		final int hundreds = (number % 1000 - tens * 10 - unit) / 100;
		
		// Each digit is a 6-by-8 cut from the strip, starting 6 * digit pixels in, with the
		// strip's width as scan length.
		g.drawPixels(numbers, true, 6 * unit, width, 26, y, 6, 8, 0, 0x115c);
		g.drawPixels(numbers, true, 6 * tens, width, 20, y, 6, 8, 0, 0x115c);
		g.drawPixels(numbers, true, 6 * hundreds,width, 14, y, 6, 8, 0, 0x115c);
	}

	public static void updateNearby() {
		
		//Get 5 squares in every direction
		final int cellX = GameScreen.posX / 49152;
		final int cellY = GameScreen.posY / 49152;
		// The window runs from five cells below to four cells above the player's cell on each
		// axis, clipped to the map.
		final int xMin = Math.max(cellX - 5, 0);
		final int xMax = Math.min(cellX + 5, mapWidth);//end
		final int yMin = Math.max(cellY - 5, 0);
		final int yMax = Math.min(cellY + 5, mapHeight);
		
		//For each square
		for (int i = xMin; i < xMax; i++) {
			for (int k = yMin; k < yMax; k++) {
				byte spriteB = cellSpriteB[i][k];
				// Slot A is not updated here.
				if (spriteB >= 0) {
					level.getBody(spriteB).update();
				}
				byte spriteC = cellSpriteC[i][k];
				if (spriteC >= 0) {
					level.getBody(spriteC).update();
				}
			}
		}
		
		// threats holds the actors that drawActorSprite registered during this tick's render.
		for (int i = threatCount - 1; i >= 0; --i) {
			threats[i].tick();
		}
	}

	public static void fireShot() {
		if (firePressed && Level.canFire()) {
			// Weapon stats by index: 9 the sound, 6 zero for a weapon that hits the targeted actor
			// directly, 7 the damage and 8 the explosion type used otherwise.
			final int[] selectedStats = Level.getCellState(Level.getSelected());
			
			//Shot sound and effect
			playSound(selectedStats[9]);
			level.advance();
			
			// A direct-hit weapon does nothing more when no kind 1 actor was under its aim
			// columns.
			if (selectedStats[6] == 0) {
				if (targetIndex != -1) {//targeting an actor
					level.hitThreat(targetIndex, selectedStats[7]);
				}
				
			} else {
				final int damage = selectedStats[7];
				final int explosionType = selectedStats[8];
				//default target: seven cells ahead of the player
				int targetX = (int) (posX + 7L * cosine[heading] * 49152L / 16384L);
				// With no wall hit, the target stays seven cells along the heading: facing
				// straight along x, 7 * 16384 * 49152 / 16384 = 344064 units.
				int targetY = (int) (posY + 7L * sine[heading] * 49152L / 16384L);
				
				//has the centre column hit a wall?
				if (columnDepth[64] < 16384) {
					// Column 64 is the screen centre; a depth below 16384 means a wall was cast
					// there this frame, and columnWall holds its cell x in bits 8 to 15, its y in
					// bits 0 to 7 and its edge bit above.
					int wallX = (columnWall[64] >> 8 & 0xff) * 49152;
					int wallY = (columnWall[64] & 0xff) * 49152;
					
					// The edge bit picks the wall's line, pulled toward the player by up to a
					// sixth of a cell (8192 scaled by the heading's component); the other
					// coordinate follows from the view ray through the player.
					switch (columnWall[64] >>> 16) {
						case 1:
							targetY = wallY + 49152 - 8192 * Math.abs(GameScreen.sine[GameScreen.heading]) / 16384;
							targetX = (int) (GameScreen.posX + (long) GameScreen.cosine[GameScreen.heading] * (targetY - GameScreen.posY) / GameScreen.sine[GameScreen.heading]);
							break;
						case 2:
							targetX = wallX + 49152 - 8192 * Math.abs(GameScreen.cosine[GameScreen.heading]) / 16384;
							targetY = (int) (GameScreen.posY + (long) GameScreen.sine[GameScreen.heading] * (targetX - GameScreen.posX) / GameScreen.cosine[GameScreen.heading]);						
							break;
						case 4:
							targetY = wallY + 8192 * Math.abs(GameScreen.sine[GameScreen.heading]) / 16384;
							targetX = (int) (GameScreen.posX + (long) GameScreen.cosine[GameScreen.heading] * (targetY - GameScreen.posY) / GameScreen.sine[GameScreen.heading]);
							break;
						case 8:
							targetX = wallX + 8192 * Math.abs(GameScreen.cosine[GameScreen.heading]) / 16384;
							targetY = (int) (GameScreen.posY + (long) GameScreen.sine[GameScreen.heading] * (targetX - GameScreen.posX) / GameScreen.cosine[GameScreen.heading]);
							break;
					}
					
				}
				
				//limit the distance to seven cells
				long bulletDistanceX = targetX - posX;
				long bulletDistanceY = targetY - posY;
				
				// Clamped to seven cells along each axis; the squared distance below divides by
				// 2415919104, which is 49152 squared, so it counts in cells: a target three cells
				// straight ahead gives 9.
				if (bulletDistanceX>344064L) bulletDistanceX=344064L;
				if (bulletDistanceY>344064L) bulletDistanceY=344064L;
				
				//squared distance in cells
				int distance = (int) ((bulletDistanceX*bulletDistanceX + bulletDistanceY*bulletDistanceY) / 2415919104L);
						
				// Weapon 4 fires two shots, one with a last argument of 1 and one of 0.
				if (Level.getSelected() == 4) {
					level.fire(posX, posY, targetX, targetY, distance, damage, explosionType, heading, 1);
					level.fire(posX, posY, targetX, targetY, distance, damage, explosionType, heading, 0);
				} else level.fire(posX, posY, targetX, targetY, distance, damage, explosionType, heading, 0);
			}
		}
	}

	/**
	 * Shortens the step (actX, actY) from (startX, startY) so that it stops before walls;
	 * the result goes to moveDx and moveDy
	 * @return whether the step was shortened
	 */
	public static boolean slideAlongWalls(int startX, int startY, int direction, int actX, int actY, int radius) {
		int previousDx = moveDx;
		int previousDy = moveDy;
		
		// Start and end cells, plus the start offset within its cell on each axis.
		final int startCellX = startX / 49152;
		final int startCellY = startY / 49152;
		final int endCellX = (startX + actX) / 49152;
		final int endCellY = (startY + actY) / 49152;
		final int offsetX = startX % 49152;
		final int offsetY = startY % 49152;
		final int[][] cellData = GameScreen.cellData;
		
		//which cell borders the moved circle touches
		int culledBy = 0;
		// Bits 1, 2, 4 and 8 mark the high-y, high-x, low-y and low-x edges of the destination
		// cell that lie within radius of the destination; they match the blocking bits in
		// cellData.
		if (direction >= 12 && direction <= 36) {
			if ((startX + actX) % 49152 < radius) culledBy |= 8;
			if ((startX + actX) % 49152 >= 49152 - radius) culledBy |= 2;
		} else {
			if ((startX + actX) % 49152 >= 49152 - radius) culledBy |= 2;
			if ((startX + actX) % 49152 < radius) culledBy |= 8;
		}
		if (direction < 24) {
			if ((startY + actY) % 49152 >= 49152 - radius) culledBy |= 1;
			if ((startY + actY) % 49152 < radius) culledBy |= 4;
		} else {
			if ((startY + actY) % 49152 < radius) culledBy |= 4;
			if ((startY + actY) % 49152 >= 49152 - radius) culledBy |= 1;
		}
		// Only an axis that meets a wall is shortened; the other keeps its full step.
		int newDx = actX;
		int newDy = actY;
		
		switch (culledBy) {
			case 1:
				if ((cellData[endCellX][endCellY] & 1) != 0) {
					newDy = 49152 - radius - 1 - offsetY; }
				break;
			case 2:
				// Single edge: if the destination cell blocks it, the step stops there. With
				// radius 16384 and an offset of 30000, a step of 5000 reaches 35000, inside the
				// band from 32768; newDx = 49152 - 16384 - 1 - 30000 = 2767 ends the move at
				// 32767.
				if ((cellData[endCellX][endCellY] & 2) != 0) {
					newDx = 49152 - radius - 1 - offsetX; }
				break;
			case 3:
				// Corner: when the move stays in one cell and neither edge is blocked, a wall on a
				// neighbouring cell can still reach into the corner; the heading range, and in one
				// range the side of the cell's diagonal the destination lies on, decide which axis
				// to stop.
				if (startCellX == endCellX && startCellY == endCellY) {
					if ((cellData[startCellX][startCellY] & 2) == 0 && (cellData[startCellX][startCellY] & 1) == 0) {
						if ((cellData[startCellX][startCellY + 1] & 2) != 0 || (cellData[startCellX + 1][startCellY] & 1) != 0) {
							if (direction >= 0 && direction <= 12) {
								if (offsetX + actX - offsetY - actY >= 0) {
									if ((cellData[startCellX + 1][startCellY] & 1) != 0) {
										newDy = 49152 - radius - 1 - offsetY; }
								} else if ((cellData[startCellX][startCellY + 1] & 2) != 0) {
									newDx = 49152 - radius - 1 - offsetX; }
							} else if (direction <= 48 && direction >= 36) {
								if ((cellData[startCellX][startCellY + 1] & 2) != 0) {
									newDx = 49152 - radius - 1 - offsetX; }
							} else if (direction >= 12 && direction <= 24 && (cellData[startCellX + 1][startCellY] & 1) != 0) {
								newDy = 49152 - radius - 1 - offsetY; }
						}
					} else {
						if ((cellData[startCellX][startCellY] & 2) != 0) {
							newDx = 49152 - radius - 1 - offsetX; }
						if ((cellData[startCellX][startCellY] & 1) != 0) {
							newDy = 49152 - radius - 1 - offsetY; }
					}
				} else if (startCellX == endCellX && startCellY != endCellY) {
					// When the move crosses into another row or column, the edge is checked both
					// in the start cell and in the neighbour on the far side.
					if ((cellData[startCellX][startCellY] & 2) != 0 || (cellData[startCellX][startCellY - 1] & 2) != 0) {
						newDx = 49152 - radius - 1 - offsetX; }
				} else if (startCellX != endCellX && startCellY == endCellY
						&& ((cellData[startCellX][startCellY] & 1) != 0 || (cellData[startCellX - 1][startCellY] & 1) != 0)) {
					newDy = 49152 - radius - 1 - offsetY;
				}
				break;
			case 4:
				if ((cellData[endCellX][endCellY] & 4) != 0) {
					// A low edge stops the offset at radius and a high edge at 49152 - radius - 1.
					newDy = radius - offsetY; }
				break;
			case 6:
				if (startCellX == endCellX && startCellY == endCellY) {
					if ((cellData[startCellX][startCellY] & 2) == 0 && (cellData[startCellX][startCellY] & 4) == 0) {
						if ((cellData[startCellX][startCellY - 1] & 2) != 0 || (cellData[startCellX + 1][startCellY] & 4) != 0) {
							if (direction >= 36 && direction <= 48) {
								if (offsetY + actY + offsetX + actX <= 49152) {
									if ((cellData[startCellX][startCellY - 1] & 2) != 0) {
										newDx = 49152 - radius - 1 - offsetX; }
								} else if ((cellData[startCellX + 1][startCellY] & 4) != 0) {
									newDy = radius - offsetY; }
							} else if (direction >= 24 && direction <= 36) {
								if ((cellData[startCellX + 1][startCellY] & 4) != 0) {
									newDy = radius - offsetY; }
							} else if (direction >= 0 && direction <= 12 && (cellData[startCellX][startCellY - 1] & 2) != 0) {
								newDx = 49152 - radius - 1 - offsetX; }
						}
					} else {
						if ((cellData[startCellX][startCellY] & 2) != 0) {
							newDx = 49152 - radius - 1 - offsetX; }
						if ((cellData[startCellX][startCellY] & 4) != 0) {
							newDy = radius - offsetY; }
					}
				} else if (startCellX == endCellX && startCellY != endCellY) {
					if ((cellData[startCellX][startCellY] & 2) != 0 || (cellData[startCellX][startCellY + 1] & 2) != 0) {
						newDx = 49152 - radius - 1 - offsetX; }
				} else if (startCellX != endCellX && startCellY == endCellY
						&& ((cellData[startCellX][startCellY] & 4) != 0 || (cellData[startCellX - 1][startCellY] & 4) != 0)) {
					newDy = radius - offsetY;
				}
				break;
			case 8:
				if ((cellData[endCellX][endCellY] & 8) != 0) {
					newDx = radius - offsetX; }
				break;
			case 9:
				if (startCellX == endCellX && startCellY == endCellY) {
					if ((cellData[startCellX][startCellY] & 8) == 0 && (cellData[startCellX][startCellY] & 1) == 0) {
						if ((cellData[startCellX][startCellY + 1] & 8) != 0 || (cellData[startCellX - 1][startCellY] & 1) != 0) {
							if (direction >= 12 && direction <= 24) {
								if (offsetX + actX + offsetY + actY <= 49152) {
									if ((cellData[startCellX - 1][startCellY] & 1) != 0) {
										newDy = 49152 - radius - 1 - offsetY; }
								} else if ((cellData[startCellX][startCellY + 1] & 8) != 0) {
									newDx = radius - offsetX; }
							} else if (direction >= 0 && direction <= 12) {
								if ((cellData[startCellX - 1][startCellY] & 1) != 0) {
									newDy = 49152 - radius - 1 - offsetY; }
							} else if (direction >= 24 && direction <= 36 && (cellData[startCellX][startCellY + 1] & 8) != 0) {
								newDx = radius - offsetX; }
						}
					} else {
						if ((cellData[startCellX][startCellY] & 8) != 0) {
							newDx = radius - offsetX; }
						if ((cellData[startCellX][startCellY] & 1) != 0) {
							newDy = 49152 - radius - 1 - offsetY; }
					}
				} else if (startCellX == endCellX && startCellY != endCellY) {
					if ((cellData[startCellX][startCellY] & 8) != 0 || (cellData[startCellX][startCellY - 1] & 8) != 0) {
						newDx = radius - offsetX; }
				} else if (startCellX != endCellX && startCellY == endCellY
						&& ((cellData[startCellX][startCellY] & 1) != 0 || (cellData[startCellX + 1][startCellY] & 1) != 0)) {
					newDy = 49152 - radius - 1 - offsetY;
				}
				break;
			case 12:
				if (startCellX == endCellX && startCellY == endCellY) {
					if ((cellData[startCellX][startCellY] & 8) == 0 && (cellData[startCellX][startCellY] & 4) == 0) {
						if ((cellData[startCellX][startCellY - 1] & 8) != 0 || (cellData[startCellX - 1][startCellY] & 4) != 0) {
							if (direction >= 24 && direction <= 36) {
								if (offsetX + actX - offsetY - actY >= 0) {
									if ((cellData[startCellX - 1][startCellY] & 4) != 0) {
										newDx = radius - offsetX; }
								} else if ((cellData[startCellX][startCellY - 1] & 8) != 0) {
									newDy = radius - offsetY; }
							} else if (direction >= 12 && direction <= 24) {
								if ((cellData[startCellX][startCellY - 1] & 8) != 0) {
									newDx = radius - offsetX; }
							} else if (direction >= 36 && direction <= 48 && (cellData[startCellX - 1][startCellY] & 4) != 0) {
								newDy = radius - offsetY; }
						}
					} else {
						if ((cellData[startCellX][startCellY] & 8) != 0) {
							newDx = radius - offsetX; }
						if ((cellData[startCellX][startCellY] & 4) != 0) {
							newDy = radius - offsetY; }
					}
				} else if (startCellX == endCellX && startCellY != endCellY) {
					if ((cellData[startCellX][startCellY] & 8) != 0 || (cellData[startCellX][startCellY + 1] & 8) != 0) {
						newDx = radius - offsetX; }
				} else if (startCellX != endCellX && startCellY == endCellY
						&& ((cellData[startCellX][startCellY] & 4) != 0 || (cellData[startCellX + 1][startCellY] & 4) != 0)) {
					newDy = radius - offsetY;
				}
				break;
		}
		
		// The results go to the shared moveDx and moveDy, not to the caller's variables.
		moveDx = newDx;
		moveDy = newDy;
		
		// True when either axis was shortened.
		return actX != newDx || actY != newDy;
	}
	
	//change turnings and move
	public static void movePlayer() {
		int moveDir;
		
		// Turning wraps to 47 or to 0 rather than by modulo: with turnStep 2, heading 1 turning
		// left becomes 47, not 46.
		if (turnLeft) {
			heading = heading - turnStep;
			if (heading < 0) heading = 47;
		}
		if (turnRight) {
			heading = heading + turnStep;
			if (heading > 47) heading = 0;
		}
		if (scanPressed) {
			scanPressed = false;
			// Uses the cell the player stands in, with the current heading choosing the face.
			activateCell(posX / 49152, posY / 49152, heading);
		}
		
		// At most one move per tick, tried in the order forward, backward, sideways, diagonal; 24
		// is a half turn, and 12 and 36 are quarter turns either way.
		if (moveForward) { //move forward
			moveDir = (heading + 0) % 48;
		} else if (moveBackward) { //move backward
			moveDir = (heading + 24) % 48;
		} else if (moveSideways) {
			moveDir = (heading + 36) % 48;
		} else if (moveDiagonal) {
			moveDir = (heading + 12) % 48;
		} else return;
		
		// Radius 16384, a third of a cell, is the distance the player keeps from blocking edges.
		slideAlongWalls(posX, posY, moveDir, cosine[moveDir] / speedDivisor, sine[moveDir] / speedDivisor, 16384);
		posX += moveDx;
		posY += moveDy;
		
		// Items are collected by entering their cell after a move, each worth 50 points.
		if (collectItem(posX / 49152, posY / 49152)) {
			score += 50;
			playSound(8);
			showMessage (new String[] {Engine3D.getText(40)}, 0xffffff);
		}
	}

	
	public static boolean collectItem(int x, int y) {
		// Removes only the first matching entry and nulls it in place, so the positions keep their
		// order for saving.
		for (int i = 0; i < itemPositions.length; i++) {
			if (itemPositions[i] != null) {
				if (itemPositions[i][0] == x && itemPositions[i][1] == y) {
					itemPositions[i] = null;
					remainingItems--;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Projects the grid around the player, casts the visible walls into the column buffers,
	 * then draws background, walls and sprites into textureToShow
	 */
	public static void renderWorld() {
		final int[][] side = viewSide;
		final int[][] near = viewDepth;
		final int[] cos = cosine;
		final int[] sin = sine;
		// Projects corner (k, i), for map cell (cellX + k, cellY + i), into view space: forward is
		// the distance along the heading and sideways the distance across it, both in world units
		// after the 14-bit shift.
		for (int i = 0; i < 8; i++) {
			for (int k = 0; k < 8; k++) {
				long dy = (i + cellY) * 49152 - posY;
				long dx = (k + cellX) * 49152 - posX;
				long forward = sin[heading] * dy + cos[heading] * dx >> 14;
				long sideways = cos[heading] * dy - sin[heading] * dx >> 14;
				// Squeezes forward into the range below 16384: forward 16384, a third of a cell,
				// gives 8192; longer distances approach 16384, and negative ones map below zero.
				if (forward >= 0L) {
					near[i][k] = (int) ((forward << 14) / (16384L + forward));
				} else {
					near[i][k] = (int) ((forward << 14) / (16384L - forward));
				}
				// Sideways offsets shrink by (16384 - near) / 16384, the perspective scale; at
				// near 8192 they are halved.
				side[i][k] = (int) (sideways * (16384 - near[i][k]) >> 14);
			}
		}
		// Resets the per-column depth buffer so that walls from the last frame do not hide new
		// ones.
		System.arraycopy(depth, 0, columnDepth, 0, 128);
		final byte[][][] walls = wallTypes;
		// Only the 7-by-7 cells whose four corners lie in the 8-by-8 projection are cast, and
		// cells outside the map are skipped.
		for (int i = 0; i < 7; i++) {
			for (int k = 0; k < 7; k++) {
				int mapX = i + cellX;
				int mapY = k + cellY;
				if (mapX >= 0 && mapY >= 0 && mapY < mapHeight && mapX < mapWidth) {
					int cell = cellData[mapX][mapY];
					// The type byte finds each face's door entry; byte 4 of that entry, the
					// opening amount, hides part of the face.
					int type = (cell & ~0xffffff) >>> 24;
					// The heading range decides which three faces of the cell are cast, which of
					// them only when the sign of their projected width shows their front, and
					// whether the reversed variant with mirrored texture is used.
					if (heading > 6 && heading < 42) {
						if (heading >= 18 && heading <= 30) {
							int texture3 = (cell & 0xf0000) >> 16;
							if (texture3 != 0) {
								// The id passed last packs the cell x into bits 8 to 15, y into
								// bits 0 to 7 and the edge bit shifted up by 16, which fireShot
								// unpacks.
								byte open = type != 0 && walls[type][3] != null ? walls[type][3][4] : 0;
								castWall(side[k + 1][i], side[k][i], near[k + 1][i], near[k][i], texture3, open,
										mapX << 8 | mapY | 0x80000, false);
							}
							int texture2 = (cell & 0xf000) >> 12;
							if (texture2 != 0 && side[k][i + 1] - side[k][i] > 0) {
								byte open = type != 0 && walls[type][2] != null ? walls[type][2][4] : 0;
								castWallReversed(side[k][i], side[k][i + 1], near[k][i], near[k][i + 1], texture2, open,
										mapX << 8 | mapY | 0x40000, true);
							}
							int texture0 = (cell & 0xf0) >> 4;
							if (texture0 != 0 && side[k + 1][i + 1] - side[k + 1][i] < 0) {
								byte open = type != 0 && walls[type][0] != null ? walls[type][0][4] : 0;
								castWall(side[k + 1][i + 1], side[k + 1][i], near[k + 1][i + 1], near[k + 1][i], texture0,
										open, mapX << 8 | mapY | 0x10000, true);
							}
						} else if (heading > 30 && heading < 42) {
							int texture2 = (cell & 0xf000) >> 12;
							if (texture2 != 0) {
								byte open = type != 0 && walls[type][2] != null ? walls[type][2][4] : 0;
								castWall(side[k][i], side[k][i + 1], near[k][i], near[k][i + 1], texture2, open,
										mapX << 8 | mapY | 0x40000, false);
							}
							int texture1 = (cell & 0xf00) >> 8;
							if (texture1 != 0 && side[k + 1][i + 1] - side[k][i + 1] > 0) {
								byte open = type != 0 && walls[type][1] != null ? walls[type][1][4] : 0;
								castWallReversed(side[k][i + 1], side[k + 1][i + 1], near[k][i + 1], near[k + 1][i + 1],
										texture1, open, mapX << 8 | mapY | 0x20000, false);
							}
							int texture3 = (cell & 0xf0000) >> 16;
							if (texture3 != 0 && side[k + 1][i] - side[k][i] < 0) {
								byte open = type != 0 && walls[type][3] != null ? walls[type][3][4] : 0;
								castWall(side[k + 1][i], side[k][i], near[k + 1][i], near[k][i], texture3, open,
										mapX << 8 | mapY | 0x80000, false);
							}
						} else if (heading > 6 && heading < 18) {
							int texture0 = (cell & 0xf0) >> 4;
							if (texture0 != 0) {
								byte open = type != 0 && walls[type][0] != null ? walls[type][0][4] : 0;
								castWall(side[k + 1][i + 1], side[k + 1][i], near[k + 1][i + 1], near[k + 1][i], texture0,
										open, mapX << 8 | mapY | 0x10000, true);
							}
							int texture1 = (cell & 0xf00) >> 8;
							if (texture1 != 0 && side[k + 1][i + 1] - side[k][i + 1] > 0) {
								byte open = type != 0 && walls[type][1] != null ? walls[type][1][4] : 0;
								castWall(side[k][i + 1], side[k + 1][i + 1], near[k][i + 1], near[k + 1][i + 1], texture1,
										open, mapX << 8 | mapY | 0x20000, true);
							}
							int texture3 = (cell & 0xf0000) >> 16;
							if (texture3 != 0 && side[k + 1][i] - side[k][i] < 0) {
								byte open = type != 0 && walls[type][3] != null ? walls[type][3][4] : 0;
								castWallReversed(side[k + 1][i], side[k][i], near[k + 1][i], near[k][i], texture3, open,
										mapX << 8 | mapY | 0x80000, true);
							}
						}
					} else {
						int texture1 = (cell & 0xf00) >> 8;
						if (texture1 != 0) {
							byte open = type != 0 && walls[type][1] != null ? walls[type][1][4] : 0;
							castWall(side[k][i + 1], side[k + 1][i + 1], near[k][i + 1], near[k + 1][i + 1], texture1, open,
									mapX << 8 | mapY | 0x20000, true);
						}
						int texture2 = (cell & 0xf000) >> 12;
						if (texture2 != 0 && side[k][i + 1] - side[k][i] > 0) {
							byte open = type != 0 && walls[type][2] != null ? walls[type][2][4] : 0;
							castWall(side[k][i], side[k][i + 1], near[k][i], near[k][i + 1], texture2, open,
									mapX << 8 | mapY | 0x40000, false);
						}
						int texture0 = (cell & 0xf0) >> 4;
						if (texture0 != 0 && side[k + 1][i + 1] - side[k + 1][i] < 0) {
							byte open = type != 0 && walls[type][0] != null ? walls[type][0][4] : 0;
							castWallReversed(side[k + 1][i + 1], side[k + 1][i], near[k + 1][i + 1], near[k + 1][i],
									texture0, open, mapX << 8 | mapY | 0x10000, false);
						}
					}
				}
			}
		}
		//background: eight copies of the gradient strip
		final short[] screen = textureToShow;
		final short[] background = theta;
		// Eight copies of the 16-column background fill all 128 columns: 8 * 1536 = 12288 entries.
		System.arraycopy(background, 0, screen, 0, 1536);
		System.arraycopy(background, 0, screen, 1536, 1536);
		System.arraycopy(background, 0, screen, 3072, 1536);
		System.arraycopy(background, 0, screen, 4608, 1536);
		System.arraycopy(background, 0, screen, 6144, 1536);
		System.arraycopy(background, 0, screen, 7680, 1536);
		System.arraycopy(background, 0, screen, 9216, 1536);
		System.arraycopy(background, 0, screen, 10752, 1536);
		if (Engine3D.lowDetail == 0) {
			for (int col = 0; col < 128; col++) {
				// The wall half-height is 128 minus depth / 128: depth 12288 gives 32 rows above
				// and below the middle, and depth 16384 gives 0, so empty columns draw nothing. It
				// is clamped to 48 only after scale is set, so close walls are cropped rather than
				// squeezed.
				int halfHeight = 128 - (columnDepth[col] >> 7);
				int scale = halfHeight << 6;
				// Each texture column holds 16 texels per half, so column u starts at u * 16.
				int texOffset = columnTexU[col] << 4;
				short[] upper = textureOnLeft[columnTexture[col]];
				short[] lower = textureOnRight[columnTexture[col]];
				if (halfHeight > 48) {
					halfHeight = 48;
				}
				if (halfHeight < 0) {
					halfHeight = 0;
				}
				int mask = shade[halfHeight / 3] | 0xfff;
				int end = halfHeight << 10;
				int up = col * 96 + 48;
				int down = up - 1;
				// pos advances 1024 per row and texel = pos / (halfHeight * 64), so halfHeight
				// rows run through texels 0 to 15; at half-height 32 the texel changes every two
				// rows. Writes go outward from rows 47 and 48, so texel 0 sits at the middle.
				for (int pos = 0; pos < end; pos += 1024) {
					int texel = texOffset + pos / scale;
					up--;
					down++;
					screen[up] = (short) (upper[texel] & mask);
					screen[down] = (short) (lower[texel] & mask);
				}
			}
		} else {
			//every second column, drawn twice as wide
			for (int col = 0; col < 128; col++, col++) {
				// Low detail computes the even columns only and writes each one into the next
				// column as well.
				int halfHeight = 128 - (columnDepth[col] >> 7);
				int scale = halfHeight << 6;
				int texOffset = columnTexU[col] << 4;
				short[] upper = textureOnLeft[columnTexture[col]];
				short[] lower = textureOnRight[columnTexture[col]];
				if (halfHeight > 48) {
					halfHeight = 48;
				}
				if (halfHeight < 0) {
					halfHeight = 0;
				}
				int mask = shade[halfHeight / 3] | 0xfff;
				int end = halfHeight << 10;
				int up = col * 96 + 48;
				int upNext = up + 96;
				int down = up - 1;
				int downNext = upNext - 1;
				for (int pos = 0; pos < end; pos += 1024) {
					int texel = texOffset + pos / scale;
					up--;
					upNext--;
					down++;
					downNext++;
					screen[up] = screen[upNext] = (short) (upper[texel] & mask);
					screen[down] = screen[downNext] = (short) (lower[texel] & mask);
				}
			}
		}
		// threatCount and targetIndex are rebuilt by the sprite pass below.
		threatCount = 0;
		Actor[] actors = level.getActors();
		int actorCount = level.getActorCount();
		targetIndex = -1;
		for (int i = 0; i < actorCount; i++) {
			Actor actor = actors[i];
			// Kinds 2 and 3 go through drawEffectSprite and the others through drawActorSprite;
			// sprites do not write columnDepth, so a later actor overwrites an earlier one where
			// they overlap.
			if (actor.getKind() != 3 && actor.getKind() != 2) {
				drawActorSprite(actor);
			} else {
				drawEffectSprite(actor);
			}
		}
	}

	/**
	 * Moves the opening and closing doors one step
	 */
	public static void updateDoors() {
		final byte[][][] walls = wallTypes;
		final byte[][] doors = activeDoors;
		for (int i = 0; i < activeDoorCount; i++) {
			byte[] door = doors[i];
			// A face's partner is named by bytes 2 and 1, and the two move together because each
			// new opening amount is written to both.
			byte[] other = walls[door[2]][door[1]];
			byte open = door[4];
			if (door[5] != 0) {
				// A door leaving the fully open state first restores both blocking bits, then runs
				// a zero-length slide, which pushes the player out of any edge band they now stand
				// in.
				if (open == 23) {
					//a fully open door starts closing: block the cells again and push the player out
					byte doorX = door[6];
					byte doorY = door[7];
					cellData[doorX][doorY] = cellData[doorX][doorY] | door[0];
					byte otherX = other[6];
					byte otherY = other[7];
					cellData[otherX][otherY] = cellData[otherX][otherY] | other[0];
					slideAlongWalls(posX, posY, heading, 0, 0, 16384);
					posX += moveDx;
					posY += moveDy;
				}
				// Direction 1 opens and -1 closes, one step per tick, so a door takes 23 ticks to
				// go between closed and open.
				byte next = (byte) (open + door[5]);
				door[4] = next;
				other[4] = next;
				// A finished door is removed by moving the last entry into its slot and visiting
				// the slot again, so the list order is not kept.
				if (next == 0) {
					door[5] = 0;
					activeDoorCount--;
					doors[i] = doors[activeDoorCount];
					doors[activeDoorCount] = null;
					i--;
				} else if (next == 23) {
					door[5] = 0;
					byte doorX = door[6];
					byte doorY = door[7];
					// Fully open: both faces lose their blocking bits, so the player can pass.
					cellData[doorX][doorY] = (cellData[doorX][doorY] | door[0]) & ~door[0];
					byte otherX = other[6];
					byte otherY = other[7];
					cellData[otherX][otherY] = cellData[otherX][otherY] & ~other[0];
					activeDoorCount--;
					doors[i] = doors[activeDoorCount];
					doors[activeDoorCount] = null;
					i--;
				}
			}
		}
	}

	/**
	 * Uses the cell the player stands in: finishes the level at the exit, else opens or closes the door faced
	 */
	public static void activateCell(int x, int y, int direction) {
		// Standing in the exit cell ends the level whatever the heading: the score gains the
		// remaining health, and the message lists score, bonuses and items collected.
		if (x == exitX && y == exitY) {
			state = 2;
			score += health;
			showMessage(new String[] {Engine3D.getText(32), "",
					Engine3D.getText(48) + Integer.toString(score),
					Engine3D.getText(49) + Integer.toString(bonusCount),
					Engine3D.getText(50) + Integer.toString(itemPositions.length - remainingItems) + "/"
							+ Integer.toString(itemPositions.length)}, 0xffcc33);
			stateTimer = 0;
			return;
		}
		final byte[][][] walls = wallTypes;
		int type = (cellData[x][y] & ~0xffffff) >>> 24;
		if (type == 0) {
			return;
		}
		byte[] wall = null;
		// Faces are chosen by the same heading ranges that renderWorld uses.
		if (direction > 6 && direction < 42) {
			if (direction >= 18 && direction <= 30) {
				wall = walls[type][3];
			} else if (direction > 30 && direction < 42) {
				wall = walls[type][2];
			} else if (direction > 6 && direction < 18) {
				wall = walls[type][0];
			}
		} else {
			wall = walls[type][1];
		}
		if (wall != null) {
			byte open = wall[4];
			// Only a fully closed (0) or fully open (23) door responds, so a door already moving
			// is never added twice.
			if (open == 0) {
				// A nonzero byte 3 requires its bits to be present in itemFlags.
				if (wall[3] != 0 && (wall[3] & itemFlags) == 0) {
					//locked and the key is missing
					playSound(5);
					showMessage(new String[] {Engine3D.getText(34), Engine3D.getText(35), Engine3D.getText(36 + keyIndex[wall[3]])},
							messageColors[keyIndex[wall[3]]]);
				} else {
					playSound(7);
					wall[5] = 1;
					activeDoors[activeDoorCount++] = wall;
				}
			} else if (open == 23) {
				playSound(6);
				wall[5] = -1;
				activeDoors[activeDoorCount++] = wall;
			}
		}
	}

	/**
	 * Draws an actor of kind 2 or 3 into the screen buffer
	 */
	public static void drawEffectSprite(Actor actor) {
		// Index 0 of each projected edge is its screen side value and index 1 its depth.
		int screenLeft = actor.left[0];
		int screenRight = actor.right[0];
		int depthLeft = actor.left[1];
		int depthRight = actor.right[1];
		int width = actor.getWidth();
		int height = actor.getHeight();
		if (depthLeft < 0 && depthRight < 0) {
			return;
		}
		int spanX = screenLeft - screenRight;
		int spanDepth = depthLeft - depthRight;
		long slope = 0L;
		if (spanX != 0) {
			// Depth per column is interpolated as in castWall, starting here from depthRight.
			slope = (spanDepth << 14) / spanX;
		}
		int colStart = screenLeft >> 7;
		int colEnd = screenRight >> 7;
		int step = 0;
		if (colStart > 64) {
			return;
		}
		// texStep is screen columns per texture column times 128: 32 columns over a 16-wide image
		// give 256, so texX rises every two columns. spriteHeight keeps the scaled aspect ratio.
		int texStep = (colEnd - colStart << 7) / width;
		int spriteHeight = (colEnd - colStart) * actor.getScaledHeight() / actor.getScaledWidth();
		if (colEnd > 64) {
			colEnd = 64;
		}
		// When the left part is off screen, step starts at the number of hidden columns so that
		// depth and texture keep counting from the true edge: colStart -70 leaves step at 6 for
		// column -64.
		if (colStart < -64) {
			step = -colStart - 65;
			colStart = -64;
		}
		short[] pixels = actor.getPixels();
		short[] screen = textureToShow;
		// Low detail draws kind 3 at every fourth column, four columns wide; stopping three short
		// keeps the fourth copy within column 63.
		if (Engine3D.lowDetail != 0 && actor.getKind() != 2) {
			colEnd -= 3;
			for (int col = colStart; col < colEnd; col += 4) {
				step += 4;
				int dist = (int) (depthRight + (slope * step >> 7));
				if (dist > 0 && dist < columnDepth[col + 64]) {
					// The same half-height as a wall at this depth, moved 5 rows down for kind 3
					// and 5 rows up for kind 2.
					int top = 128 - (dist >> 7) + 5;
					int extra;
					// When the bottom passes the view, top is clamped to 48 and extra keeps the
					// sprite's top row where it was, so only the bottom is cut.
					if (top > 48) {
						extra = top - 48;
						top = 48;
					} else {
						extra = 0;
					}
					int texX = (step - 1 << 7) / texStep;
					// Capping spriteHeight at 47 + top + extra keeps start at -47 or more, so the
					// first row written is at least row 0 of the column; the cap stays for the
					// remaining columns.
					if (spriteHeight > 47 + top + extra) {
						spriteHeight = 47 + top + extra;
					}
					int start = top - spriteHeight + extra;
					int end = (top - start) * height;
					// 6191 is 64 * 96 + 47, so col * 96 + 6191 + start is row 47 + start of buffer
					// column col + 64.
					int pos0 = 6191 + start + col * 96;
					int pos1 = pos0 + 96;
					int pos2 = pos1 + 96;
					int pos3 = pos2 + 96;
					// The loop covers top - start rows; row / spriteHeight selects the image row,
					// stretching the image's height over spriteHeight screen rows. Zero pixels are
					// transparent.
					for (int row = 0; row < end; row += height) {
						short pixel = pixels[texX + row / spriteHeight * width];
						if (pixel != 0) {
							screen[pos3] = pixel;
							screen[pos2] = pixel;
							screen[pos1] = pixel;
							screen[pos0] = pixel;
						}
						pos0++;
						pos1++;
						pos2++;
						pos3++;
					}
				}
			}
			return;
		}
		for (int col = colStart; col < colEnd; col++) {
			step++;
			int dist = (int) (depthRight + (slope * step >> 7));
			if (dist > 0 && dist < columnDepth[col + 64]) {
				int top;
				if (actor.getKind() == 2) {
					top = 128 - (dist >> 7) - 5;
				} else {
					top = 128 - (dist >> 7) + 5;
				}
				int extra;
				if (top > 48) {
					extra = top - 48;
					top = 48;
				} else {
					extra = 0;
				}
				int texX = (step - 1 << 7) / texStep;
				if (spriteHeight > 47 + top + extra) {
					spriteHeight = 47 + top + extra;
				}
				int start = top - spriteHeight + extra;
				int end = (top - start) * height;
				int pos = 6191 + start + col * 96;
				for (int row = 0; row < end; row += height) {
					short pixel = pixels[texX + row / spriteHeight * width];
					if (pixel != 0) {
						screen[pos] = pixel;
					}
					pos++;
				}
			}
		}
	}

	/**
	 * Draws an actor of kind 0 or 1 into the screen buffer; visible threats are remembered and
	 * a threat under the crosshair becomes the target
	 */
	public static void drawActorSprite(Actor actor) {
		// Counts the visible columns in the sprite's right half; a threat is registered only with
		// two or more.
		int visibleColumns = 0;
		int screenLeft = actor.left[0];
		int screenRight = actor.right[0];
		int depthLeft = actor.left[1];
		int depthRight = actor.right[1];
		int width = actor.getWidth();
		int height = actor.getHeight();
		if (depthLeft < 0 && depthRight < 0) {
			return;
		}
		int spanX = screenLeft - screenRight;
		int spanDepth = depthLeft - depthRight;
		long slope = 0L;
		if (spanX != 0) {
			slope = (spanDepth << 14) / spanX;
		}
		int colStart = screenLeft >> 7;
		int colEnd = screenRight >> 7;
		int step = 0;
		if (colStart > 64) {
			return;
		}
		int texStep = (colEnd - colStart << 7) / width;
		int spriteHeight = (colEnd - colStart) * actor.getScaledHeight() / actor.getScaledWidth();
		if (colEnd > 64) {
			colEnd = 64;
		}
		if (colStart < -64) {
			step = -colStart - 65;
			colStart = -64;
		}
		short[] pixels = actor.getPixels();
		short[] screen = textureToShow;
		// Columns from weaponState[2] up to weaponState[3] are the selected weapon's aim range; a
		// visible kind 1 column inside it makes that actor targetIndex, and the last such actor
		// drawn wins.
		int[] weaponState = Level.getCellState(Level.getSelected());
		// Low detail draws kind 1 at every second column, two columns wide; kind 0 is always drawn
		// at full detail.
		if (Engine3D.lowDetail != 0 && actor.getKind() != 0) {
			int middle = colStart + (colEnd - colStart) / 2;
			colEnd--;
			for (int col = colStart; col < colEnd; col++, col++) {
				step++;
				step++;
				int dist = (int) (depthRight + (slope * step >> 7));
				if (dist > 0 && dist < columnDepth[col + 64]) {
					if (col >= middle) {
						visibleColumns++;
					}
					if (col >= weaponState[2] && col < weaponState[3] && actor.getKind() == 1) {
						targetIndex = actor.getId();
					}
					int top = 128 - (dist >> 7);
					int extra;
					if (top > 48) {
						extra = top - 48;
						top = 48;
					} else {
						extra = 0;
					}
					int texX = (step - 1 << 7) / texStep;
					if (spriteHeight > 48 + top - 1 + extra) {
						spriteHeight = 48 + top - 1 + extra;
					}
					int start = top - spriteHeight + extra;
					int end = (top - start) * height;
					int pos = 6191 + start + col * 96;
					int posNext = pos + 96;
					// With powerup 3 on, 0xf00 is ORed into each pixel, so a pixel equal to 0xf00
					// was transparent before.
					if (flashing) {
						for (int row = 0; row < end; row += height) {
							short pixel = (short) (pixels[texX + row / spriteHeight * width] | 0xf00);
							if (pixel != 0xf00) {
								screen[posNext] = pixel;
								screen[pos] = pixel;
							}
							pos++;
							posNext++;
						}
						continue;
					}
					for (int row = 0; row < end; row += height) {
						short pixel = pixels[texX + row / spriteHeight * width];
						if (pixel != 0) {
							screen[posNext] = pixel;
							screen[pos] = pixel;
						}
						pos++;
						posNext++;
					}
				}
			}
		} else {
			int middle = colStart + (colEnd - colStart) / 2;
			for (int col = colStart; col < colEnd; col++) {
				step++;
				int dist = (int) (depthRight + (slope * step >> 7));
				if (dist > 0 && dist < columnDepth[col + 64]) {
					if (col >= middle && actor.getKind() == 1) {
						visibleColumns++;
					}
					if (col >= weaponState[2] && col < weaponState[3] && actor.getKind() == 1) {
						targetIndex = actor.getId();
					}
					int top = 128 - (dist >> 7);
					int extra;
					if (top > 48) {
						extra = top - 48;
						top = 48;
					} else {
						extra = 0;
					}
					int texX = (step - 1 << 7) / texStep;
					if (spriteHeight > 48 + top - 1 + extra) {
						spriteHeight = 48 + top - 1 + extra;
					}
					int start = top - spriteHeight + extra;
					int end = (top - start) * height;
					int pos = 6191 + start + col * 96;
					// Sprites whose top is under 30, and so farther away, are darkened by masking
					// with 0xafff.
					int farMask = 0xafff;
					if (top >= 30) {
						for (int row = 0; row < end; row += height) {
							short pixel = pixels[texX + row / spriteHeight * width];
							if (pixel != 0) {
								screen[pos] = pixel;
							}
							pos++;
						}
						continue;
					}
					//darken far sprites
					for (int row = 0; row < end; row += height) {
						short pixel = (short) (pixels[texX + row / spriteHeight * width] & farMask);
						if (pixel != 0) {
							screen[pos] = pixel;
						}
						pos++;
					}
				}
			}
		}
		// Only kind 1 actors become threats, and they must be Colliders; at most eight are kept
		// per frame.
		if (visibleColumns > 1 && actor.getKind() == 1 && threatCount < 8) {
			threats[threatCount++] = (Collider) actor;
		}
	}

	/**
	 * Casts a wall face into the column buffers, from left to right; an opening door hides
	 * open/24 of it from the start or from the end
	 */
	public static void castWall(int screenLeft, int screenRight, int depthLeft, int depthRight, int texture, int open,
			int wallId, boolean fromStart) {
		// Skips faces wholly behind the viewer and faces with an opening of 24, which hides the
		// whole width.
		if (depthLeft < 0 && depthRight < 0) {
			return;
		}
		if (open == 24) {
			return;
		}
		int step = 0;
		int spanX = screenLeft - screenRight;
		int spanDepth = depthLeft - depthRight;
		long slope = 0L;
		// slope is the depth change per side unit times 16384, and slope * step >> 7 moves by step
		// columns of 128 side units: depths 8000 and 12000 over side values 0 and 2560 give slope
		// 25600, and 10 steps give 8000 + 2000 = 10000.
		if (spanX != 0) {
			slope = (spanDepth << 14) / spanX;
		}
		int colStart = screenLeft >> 7;
		int colEnd = screenRight >> 7;
		// Faces starting right of the screen or narrower than one column are skipped.
		if (colStart <= 64 && colEnd - colStart >= 1) {
			// open / 24 of the columns are hidden: 24 columns at opening 12 hide 12. fromStart
			// removes them on the left and advances step so depths stay right while the texture
			// does not advance, so the picture slides; otherwise they come off the right and the
			// texture starts that many columns in.
			int hidden = (colEnd - colStart) * open / 24;
			// Spreads 32 texture columns over the full face: 24 columns give texScale 96, and
			// texStep 12 maps to texture column 16.
			int texScale = (colEnd - colStart << 7) / 32;
			if (fromStart) {
				colStart += hidden;
			} else {
				colEnd -= hidden;
			}
			if (colEnd > 64) {
				colEnd = 64;
			}
			if (colStart < -64) {
				step = -colStart - 65;
				colStart = -64;
			}
			int texStep = step + 1;
			if (fromStart) {
				step += hidden;
			} else {
				texStep += hidden;
			}
			// One extra column closes gaps between neighbouring faces, except at column 64, whose
			// index would be 128.
			int last = colEnd < 64 ? colEnd + 1 : colEnd;
			for (int col = colStart; col < last; col++) {
				step++;
				texStep++;
				long dist = depthLeft + (slope * step >> 7);
				// Depth test: only a nearer wall replaces the column's entry.
				if (dist > 0L && dist < columnDepth[col + 64]) {
					int index = col + 64;
					columnDepth[index] = (int) dist;
					columnTexture[index] = texture;
					columnTexU[index] = (texStep << 7) / texScale % 32;
					columnWall[index] = wallId;
				}
			}
		}
	}

	/**
	 * Casts a wall face into the column buffers, from right to left, with mirrored texture
	 */
	public static void castWallReversed(int screenLeft, int screenRight, int depthLeft, int depthRight, int texture,
			int open, int wallId, boolean fromStart) {
		if (depthRight < 0 && depthLeft < 0) {
			return;
		}
		if (open == 24) {
			return;
		}
		int texStep = 0;
		// Mirrors castWall: walks from the right edge leftward, taking depth back from depthRight
		// and texture columns counted down from 31.
		int spanX = screenRight - screenLeft;
		int spanDepth = depthRight - depthLeft;
		long slope = 0L;
		if (spanX != 0) {
			slope = (spanDepth << 14) / spanX;
		}
		int colRight = screenRight >> 7;
		int colLeft = screenLeft >> 7;
		// Faces ending left of the screen or narrower than one column are skipped.
		if (colRight >= -65 && colRight - colLeft >= 1) {
			int hidden = (colRight - colLeft) * open / 24;
			int texScale = (colRight - colLeft << 7) / 32;
			if (fromStart) {
				colRight -= hidden;
			} else {
				colLeft += hidden;
			}
			if (colLeft < -65) {
				colLeft = -65;
			}
			// Columns past 63 are not drawn but are counted in texStep, so the texture stays
			// aligned.
			if (colRight > 63) {
				texStep = colRight - 63;
				colRight = 63;
			}
			// For colLeft above 0 the loop includes colLeft itself; otherwise it stops one short,
			// which with the clamp at -65 keeps the index at 0 or more.
			int stop = colLeft > 0 ? colLeft - 1 : colLeft;
			int step;
			if (fromStart) {
				step = texStep + hidden;
			} else {
				step = texStep;
				texStep += hidden;
			}
			for (int col = colRight; col > stop; col--) {
				step++;
				long dist = depthRight - (slope * step >> 7);
				if (dist > 0L && dist < columnDepth[col + 64]) {
					int index = col + 64;
					columnDepth[index] = (int) dist;
					columnTexU[index] = 31 - (texStep << 7) / texScale % 32;
					columnTexture[index] = texture;
					columnWall[index] = wallId;
				}
				texStep++;
			}
		}
	}

	public static void updateCellPosition() {
		int aY = 0, aX = 0; //cell offsets of the visible grid
		
		// Places the 7-by-7 window in front of the player: at heading 0, facing +x, it spans from
		// the player's column to six cells ahead and three cells to each side; at heading 24 it
		// spans six cells back in x.
		if (heading < 46 && heading > 1) {
			if (heading >= 2 && heading <= 5) {
				aY = -2;aX = -1;
			} else if (heading >= 6 && heading <= 9) {
				aY = -1;aX = -2;
			} else if (heading >= 10 && heading <= 13) {
				aY = 0;aX = -3;
			} else if (heading >= 14 && heading <= 17) {
				aY = -1;aX = -4;
			} else if (heading >= 18 && heading <= 21) {
				aY = -2;aX = -5;
			} else if (heading >= 22 && heading <= 25) {
				aY = -3;aX = -6;
			} else if (heading >= 26 && heading <= 29) {
				aY = -4;aX = -5;
			} else if (heading >= 30 && heading <= 33) {
				aY = -5;aX = -4;
			} else if (heading >= 34 && heading <= 37) {
				aY = -6;aX = -3;
			} else if (heading >= 38 && heading <= 41) {
				aY = -5;aX = -2;
			} else if (heading >= 42 && heading <= 45) {
				aY = -4;aX = -1;
			}
		} else {
			aY = -3;
			aX = 0;
		}
		cellY = posY / 49152 + aY;
		cellX = posX / 49152 + aX;
	}

	//boolean powerup stuff
	public static void togglePowerup(int id) {
		// Turning off always works and turning on needs charge. Only powerups 2 and 3 change other
		// state here; the effect of powerup 1 is read in takeDamage and that of powerup 0 in
		// updatePowerups.
		if (powerups[id][1] == 1) {//on
			powerups[id][1] = 0;//turn off
			//reset effects
			if (id == 2) {
				speedDivisor = 3;
				turnStep = 1;
			} else if (id==3) flashing = false;
		} else if (hasPowerup(id)) { //off and charged
			powerups[id][1] = 1;
			//set effects
			if (id == 2) {
				speedDivisor = 2;
				turnStep = 2;
			} else if (id==3) flashing = true;
		}
	}
	
	public static boolean hasPowerup(int id) {
		return powerups[id][0] > 0;
	}

	/**
	 * Does whatever a pickup does when it is picked up
	 * @param pickup to pickup
	 * @return If the pickup was consumed
	 */
	public static boolean applyPickup(ActorInfo pickup) {
		// Returns false when the pickup would change nothing, such as at full health or full
		// charge.
		switch (pickup.getType()) {
			case 0:
				if (health == 100) return false;
				health += 25;
				health = Math.min(health, 100);
				return true;
			case 1:
				// Charges are set to the same maxima that paint uses for its bars.
				if (powerups[0][0]==100) return false;
				powerups[0][0] =100;
				return true;
			case 2:
				if (powerups[2][0]==600) return false;
				powerups[2][0] = 600;
				return true;
			case 3:
				if (powerups[3][0]==600) return false;
				powerups[3][0] = 600;
				return true;
			case 4:
				if (powerups[1][0]==200) return false;
				// Powerup 1 gains 100 or 200, capped at 200.
				powerups[1][0] += 100;
				powerups[1][0] = Math.min(powerups[1][0], 200);
				return true;
			case 5:
				if (powerups[1][0]==200) return false;
				powerups[1][0] += 200;
				powerups[1][0] = Math.min(powerups[1][0], 200);
				return true;
				
			// Level grants weapons and supplies and decides the result.
			case 6: return Level.grantWeapon(0);
			case 7: return Level.grantWeapon(1);
			case 8: return Level.grantWeapon(2);
			case 9: return Level.grantWeapon(3);
			case 10: return Level.grantWeapon(4);
			
			case 11: return Level.grantSupply(0);
			case 12: return Level.grantSupply(1);
			case 13: return Level.grantSupply(2);
			case 14: return Level.grantSupply(3);
			case 15: return Level.grantSupply(4);
			
			case 16:
				if ((itemFlags & 0x1) != 0) return false;
				itemFlags |= 0x1;//SET BIT
				return true;
			case 17:
				if ((itemFlags & 0x2) != 0) return false;
				itemFlags |= 0x2;
				return true;
			case 18:
				if ((itemFlags & 0x4) != 0) return false;
				itemFlags |= 0x4;
				return true;
			case 19:
				if ((itemFlags & 0x8) != 0) return false;
				itemFlags |= 0x8;
				return true;
				
			case 20:
				// Bonuses scale with level group and difficulty: type 21 at level 4 and difficulty
				// 1 gives 500 * 2 * 2 = 2000.
				score += 250 * (levelIndex / 3 + 1) * (difficulty + 1);
				bonusCount++;
				return true;
			case 21:
				score += 500 * (levelIndex / 3 + 1) * (difficulty + 1);
				bonusCount++;
				return true;
			case 22:
				score += 1000 * (levelIndex / 3 + 1) * (difficulty + 1);
				bonusCount++;
				return true;
		}
		
		// Unknown types count as consumed.
		return true;
	}
	
	
	/**
	 * Adjusts health with an enemy's damage stats - or heals it
	 * @param damage
	 */
	public static void takeDamage(final int damage) {
		// While frozen, damage and healing are both ignored.
		if (frozen) return;
		
		int realDamage = damage;
		// The score loss uses the full damage even when powerup 1 halves the health loss: 10
		// damage costs 10 score and 5 health.
		if (realDamage > 0) {//damage
			flashScreen = true;
			score -= realDamage; //lose score per hit taken
			if (score < 0) score = 0;
		}
		// Negative values heal, with no cap at 100, and while powerup 1 is on they are halved
		// toward zero as well.
		if (powerups[1][1] == 1) realDamage /= 2;
		
		health -= realDamage;
		
		//time to die?
		if (health <= 0) {
			health = 0;
			//transition to dead state
			state = 3;
			stateTimer = 0;
			showMessage(new String[] {Engine3D.getText(31)}, 0xffffff);
		}
	}
	
	/** Frees the memory associated with the current game
	 */
	public final static void unload() {
		// Afterwards a new GameScreen must be built, and assets and a level loaded, before
		// rendering again, since the constructor allocates these buffers anew.
		cellData = null;
		wallTypes = null;
		cellSpriteB = null;
		cellSpriteC = null;
		cellSpriteA = null;
		level = null;
		theta = null;
		columnTexU = null;
		textureToShow = null;
		columnTexture = null;
		depth = null;
		columnWall = null;
		columnDepth = null;
		textureAhead = null;
		textureOnRight=null;
		textureOnLeft=null;
	}
	
	/**
	 * Displays the given message
	 * @param messageLines message, each line on a new line
	 */
	public final static void showMessage(final String[] messageLines, final int color) {
		// Replaces any message being shown and restarts its timer.
		messageTimer = 20;
		messageColor = color;
		GameScreen.messageLines = messageLines;
	}
	
	/**
	 * Plays the given sound once
	 * @param soundID
	 */
	public final static void playSound(int soundID) {
		// Does nothing while sound is off.
		if (Engine3D.soundEnabled) 
			sounds[soundID].play(1);
	}
}
