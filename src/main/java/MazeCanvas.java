/*
 * Runs a grid-based first-person maze on a full-screen Nokia canvas. All state lives in static
 * fields: the map, the player's pose, the gauges and the render buffers. gameLoop drives one frame
 * per call through a small state machine (fade in, play, level completed, game over), and paint
 * draws what that frame built. A level comes either from resource streams through createForLevel
 * (loadLevelData for textures and billboard data, then loadLevel for cells, doors, sprites and
 * collectibles) or from a saved stream through restoreState, which must read exactly what
 * saveState writes, in the same order. Key callbacks only set static flags, which movePlayer and
 * fireWeapon consume. The constructor allocates the buffers that the loaders and the renderer
 * fill, so it must run first, and a new canvas replaces the buffers of an earlier one.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static methods read and write every field directly; the instance serves as the key and paint
 * target and as the monitor that gameLoop waits on.
 */
public class MazeCanvas extends FullCanvas
{
	/**
	 * Set by the # key and seen only by the very next key press, which then turns keys 1 to 4 into
	 * gauge toggles.
	 */
	public static boolean hashPending;
	/**
	 * Follows gauge 3: while true, paint clears the view in green rather than black, and
	 * drawSprite ORs 0xf00 into every sprite texel.
	 */
	public static boolean lampOn;
	/**
	 * Set by the * key; the next key press selects a weapon with 1 to 5 or, when it is * again,
	 * calls Stage.cancel.
	 */
	public static boolean starPending;
	/**
	 * Held-key flags: keyPressed sets them, keyReleased clears them, and movePlayer reads them
	 * every playing frame.
	 */
	public static boolean turnRight;
	public static boolean turnLeft;
	public static boolean moveRight;
	public static boolean moveLeft;
	public static boolean moveForward;
	public static boolean moveBack;
	/**
	 * One-shot flag: movePlayer clears it as soon as it calls touchCell on the player's cell.
	 */
	public static boolean interact;
	/**
	 * Toggled by key 1 without a prefix, and written to the save; when set, gameLoop builds the
	 * automap corners and paint draws the overlay instead of the crosshair.
	 */
	public static boolean showMap;
	/**
	 * Held while key 5 is down; fireWeapon fires every frame it is set and Stage.canFire allows
	 * it.
	 */
	public static boolean fireHeld;
	/**
	 * Cell counts of the current map; cellFlags is indexed [x][y], so its first dimension is
	 * mapWidth.
	 */
	public static int mapHeight;
	public static int mapWidth;
	/**
	 * Divides the unit vector (16384) to give the step per frame: 3 gives 5461 units, about nine
	 * frames to cross a 49152-unit cell, and gauge 2 lowers it to 2, giving 8192.
	 */
	public static int speedDivisor;
	/**
	 * Heading steps taken per frame while a turn key is held, 1 normally and 2 while gauge 2 is
	 * active.
	 */
	public static int turnStep;
	/**
	 * Kept between 0 and 100 by applyPickup and the healing gauge; takeDamage ends the game when
	 * it reaches 0.
	 */
	public static int health;
	/**
	 * Collected keys as bits 1, 2, 4 and 8; a door whose byte 3 shares no bit with this stays
	 * locked.
	 */
	public static int keyFlags;
	public static int level;
	public static int score;
	public static int difficulty;
	/**
	 * Written by saveState and read back by restoreState.
	 */
	public static int reserve;
	/**
	 * Set by positive damage; paint draws one red frame and then clears it.
	 */
	public static boolean hurtFlash;
	/**
	 * When true, takeDamage returns before score or health change.
	 */
	public static boolean invulnerable;
	/**
	 * Id of the last kind-1 entity drawn across the weapon's column range this frame, or -1;
	 * renderView resets it before drawing any sprite.
	 */
	public static int targetIndex;
	/**
	 * First cell of the 7x7 window and of its 8x8 grid of corners; computeGridOrigin sets both
	 * from the position and heading before every renderView.
	 */
	public static int gridOriginY;
	public static int gridOriginX;
	/**
	 * Output of clipMovement: the step it allows on each axis, which the caller adds to the
	 * position.
	 */
	public static int stepX;
	public static int stepZ;
	/**
	 * Index into COS and SIN, 0 to 47; heading 0 faces +X (posX grows) and heading 12 faces +Y.
	 */
	public static int heading;
	/**
	 * World position in units where one cell is 49152; the loaders place the player at a cell
	 * centre, cell * 49152 + 24576, so cell 3 starts at 172032.
	 */
	public static int posY;
	public static int posX;
	/**
	 * Exit cell in cell coordinates; using the use key there completes the level.
	 */
	public static int exitX;
	public static int exitY;
	/**
	 * Per-frame projection of the 8x8 corners, indexed [row][col] from the grid origin:
	 * lateralOffset is the horizontal screen offset (128 per column from the centre) and
	 * perspectiveScale is the depth value compared against columnDepth.
	 */
	public static int[][] lateralOffset;
	public static int[][] perspectiveScale;
	/**
	 * Automap corners from renderMap, indexed [col][row], in pixels at 16 per cell, with forward
	 * in viewY and sideways in viewX.
	 */
	public static int[][] viewY;
	public static int[][] viewX;
	public static final Random random = new Random();
	/**
	 * Lines drawn centred over the view until messageTimer, which drawMessage decrements once per
	 * paint, runs out.
	 */
	public static String[] messageLines;
	public static int messageColor;
	public static int messageTimer;
	/**
	 * Frames spent in the current transition state; the fade, close and game-over animations are
	 * drawn from it.
	 */
	public static int stateTimer;
	/**
	 * Drives both gameLoop and paint; touchCell sets it to 2 at the exit and takeDamage sets it to
	 * 3 when health reaches zero.
	 */
	public static int gameState;
	public static Engine3D engine;
	/**
	 * Wall textures indexed by the 4-bit texture number in cellFlags, with entry 0 left null
	 * because number 0 means no wall; each table is read as 64 texel columns of 32 texels, one
	 * half of the wall height per table.
	 */
	public static short[][] wallTexLeft;
	public static short[][] wallTexRight;
	public static short[][] spriteFrames;
	/**
	 * Item image pixels from the "/i" stream; loadImages frees each entry once its Image exists,
	 * unless imageOrder marks it to be kept.
	 */
	public static short[][] spritePixels;
	/**
	 * Indexed like Item.widths; any index that imageOrder does not list stays null.
	 */
	public static Image[] images;
	/**
	 * Up to eight billboards that drawSprite found covering more than one column past their middle
	 * this frame; spriteCount says how many entries are valid.
	 */
	public static Billboard[] highlightedSprites;
	public static int spriteCount;
	/**
	 * Collectible cells as {x, y}; a slot set to null has been collected, and itemsLeft counts the
	 * slots still filled.
	 */
	public static byte[][] itemPositions;
	public static int itemsLeft;
	/**
	 * Number of score items taken on this level, shown at the exit and passed to
	 * Engine3D.recordResult.
	 */
	public static int pickupCount;
	public static Stage stage;
	/**
	 * Milliseconds spent on the last frame's update and paint, used to size the pacing wait.
	 */
	public static long frameTime;
	public static int variant = 1;
	/**
	 * Every entry is 16384 and is copied into columnDepth at the start of each renderView; 16384
	 * lies above any depth that projectWall stores, so it marks a column in which no wall was hit.
	 */
	public static int[] columnScale;
	/**
	 * Twenty-one buffer columns of 136 pixels each; renderView copies them eight times to clear
	 * all 168 columns of frameBuffer.
	 */
	public static short[] skyRow;
	/**
	 * View pixels stored by column: the index is column * 136 + row, with 168 columns of 136 rows.
	 */
	public static short[] frameBuffer;
	/**
	 * Per screen column (0 to 167): depth of the nearest wall, its texture number, its texel
	 * column 0 to 63, and a key cellX << 8 | cellY | sideBit << 16 that names the face.
	 */
	public static int[] columnDepth;
	public static int[] columnTexture;
	public static int[] columnOffset;
	public static int[] columnFlags;
	/**
	 * Colours for locked-door messages, indexed through flagToIndex.
	 */
	public static int[] flagColors = { 1123054, 13369344, 39168, 16776960 };
	/**
	 * Maps a single key bit (1, 2, 4 or 8) used as an index to 0..3; every other index gives -1.
	 */
	public static final byte[] flagToIndex = { -1, 0, 1, -1, 2, -1, -1, -1, 3 };
	/**
	 * Proportional, bold, small, in the MIDP Font constants; drawMessage uses its height to space
	 * lines.
	 */
	public static final Font hudFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
	/**
	 * Indexed by wall half-height / 3, which is 0 to 22; each entry is ORed with 0xfff before use,
	 * so it masks only the top four bits of a texel and leaves the low twelve as they are.
	 */
	public static final short[] shadeMasks = { 4096, 8192, 12288, 16384, 20480, 20480, 24576, 24576, 28672, 28672, -32768,
			-32768, -28672, -28672, -24576, -24576, -20480, -20480, -16384, -16384, -12288, -12288, -8192, -8192, -4096,
			-4096 };
	/**
	 * The constructor reads it from index 67 down to 0 while filling each sky column from both
	 * ends toward the middle.
	 */
	public static final short[] shadeRamp = { -4096, -4096, -4096, -4096, -4096, -4096, -4096, -4096, -4096, -3823, -3823,
			-3823, -3823, -3823, -3823, -3823, -3823, -3823, -3550, -3550, -3550, -3550, -3550, -3550, -3550, -3550,
			-3550, -3277, -3277, -3277, -3004, -3004, -3004, -2731, -2731, -2731, -2458, -2458, -2458, -2185, -2185,
			-2185, -2185, -2185, -2185, -1912, -1912, -1912, -1912, -1912, -1912, -1639, -1639, -1639, -1639, -1639,
			-1639, -1366, -1366, -1366, -1093, -1093, -1093, -820, -820, -820, -547, -547, -547, -547, -547, -547 };
	// cosine table, 48 steps per turn, 1.0 == 16384
	public static int[] COS = { 16384, 16243, 15825, 15136, 14188, 12998, 11585, 9973, 8192, 6269, 4240, 2138, 0, -2138,
			-4240, -6269, -8191, -9973, -11585, -12998, -14188, -15136, -15825, -16243, -16384, -16243, -15825, -15136,
			-14188, -12998, -11585, -9973, -8192, -6269, -4240, -2138, 0, 2138, 4240, 6269, 8192, 9973, 11585, 12998,
			14188, 15136, 15825, 16243 };
	// sine table, 48 steps per turn, 1.0 == 16384
	public static int[] SIN = { 0, 2138, 4240, 6269, 8191, 9973, 11585, 12998, 14188, 15136, 15825, 16243, 16384, 16243,
			15825, 15136, 14188, 12998, 11585, 9973, 8191, 6269, 4240, 2138, 0, -2138, -4240, -6269, -8192, -9973,
			-11585, -12998, -14188, -15136, -15825, -16243, -16384, -16243, -15825, -15136, -14188, -12998, -11585,
			-9973, -8192, -6269, -4240, -2138 };
	/**
	 * Four rows of {amount, active 0 or 1, drain per frame}: row 0 heals, row 1 halves damage, row
	 * 2 speeds movement, row 3 drives lampOn. applyPickup caps the amounts at 100, 200, 600 and
	 * 600.
	 */
	public static int[][] gauges;
	/**
	 * Per cell: bits 0 to 3 are walls on the +Y, +X, -Y and -X sides (1, 2, 4, 8) for collision;
	 * bits 4 to 19 hold a 4-bit texture number for each of those sides in the same order; each
	 * automap line also needs a paired bit in 20 to 23; and the top byte is a wallDefs id, with 0
	 * meaning none.
	 */
	public static int[][] cellFlags;
	/**
	 * Per-cell entity indices, -1 when empty; both loaders reset all three to -1, and
	 * updateVisibleSprites updates the entities named in B and C.
	 */
	public static byte[][] cellTagA;
	public static byte[][] cellTagB;
	public static byte[][] cellTagC;
	/**
	 * Indexed [wallId][side], where side k is the face whose cellFlags bit is 1 << k, and a null
	 * side is a plain wall. Each entry has 8 bytes: byte 0 holds the flag bits ORed into or
	 * cleared from the cell, bytes 2 and 1 give the linked entry's wall id and side, byte 3 the
	 * key bits needed, byte 4 the displacement from 0 (closed) to 23 (open), byte 5 the step
	 * direction, and bytes 6 and 7 the cell whose flags change.
	 */
	public static byte[][][] wallDefs;
	/**
	 * Up to six door entries in motion, held as references into wallDefs so that changing one
	 * changes the door itself; the rows allocated by the constructor are replaced as doors start
	 * moving.
	 */
	public static byte[][] activeEffects;
	public static int activeEffectCountValue;
	// negative entries keep their pixel data after the image is built
	public static final int[] imageOrder = { 0, -11, -12, -13, -23, 25, 27, 29, 31, 33, 34, 35, 36, 37, 41, 42, 43, 44, 45, 46,
			47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71 };
	/**
	 * Chosen by level / 3, so levels 0 to 2, 3 to 5 and 6 to 8 each share one texture file and one
	 * map file.
	 */
	public static final String[] textureFiles = { "/a", "/b", "/c" };
	public static final String[] mapFiles = { "/d", "/e", "/f" };
	/**
	 * Played by index through playSound: 5 for a locked door, 6 for a door closing, 7 for a door
	 * opening, 8 for a collectible, and any index through weapon slot data[9].
	 */
	public static final Sound[] sounds = { new Sound( new byte[] { 2, 74, 58, 64, 4, 0, 9, 48, -126, 44, 48, -128, 0 }, 1 ),
			new Sound( new byte[] { 2, 74, 58, 64, 4, 0, 9, 48, -125, 12, 38, -128, 0 }, 1 ),
			new Sound( new byte[] { 2, 74, 58, 64, 4, 0, 9, 58, -126, 44, 38, -64, 0 }, 1 ),
			new Sound( new byte[] { 2, 74, 58, 64, 4, 0, 11, 52, -126, 104, 44, 66, 108, 0 }, 1 ),
			new Sound( new byte[] { 2, 74, 58, 64, 4, 0, 13, 52, -110, -88, 38, -125, 4, 38, -128, 0 }, 1 ),
			new Sound( new byte[] { 2, 74, 58, 64, 4, 0, 9, 52, -126, 32, 38, -64, 0 }, 1 ),
			new Sound( new byte[] { 2, 74, 58, 64, 4, 0, 9, 52, -126, -96, 44, 0, 0 }, 1 ),
			new Sound( new byte[] { 2, 74, 58, 64, 4, 0, 9, 52, -126, -64, 42, 0, 0 }, 1 ),
			new Sound( new byte[] { 2, 74, 58, 64, 4, 0, 11, 52, -110, 96, 44, -126, -92, 0 }, 1 ),
			new Sound( new byte[] { 2, 74, 58, 64, 4, 0, 7, 52, -126, 40, 0 }, 1 ) };
	/**
	 * Actual length of the last playing-state wait, found by storing the negated start time and
	 * then adding the end time.
	 */
	public static long sleepElapsed = 0L;
	/**
	 * Milliseconds the last playing frame waited: 90 minus the work time, floored at 0, plus 20.
	 */
	public static long frameDelay	= 0L;

	/**
	 * Must run before paint, which draws images by fixed index.
	 */
	public static void loadImages()
	{
		DataInputStream param = null;

		try
		{

			param = Engine3D.openStream( "/i" );

			int frames = param.readUnsignedByte();
			spritePixels = new short[  frames ][];
			Item.widths = new short[  frames ];
			Item.heights = new short[  frames ];
			Item.scaledWidths	= new short[  frames ];
			Item.scaledHeights	= new short[  frames ];
			// Fills the pixel arrays and the per-frame sizes read from the stream.
			readTextures( param, spritePixels, Item.widths, Item.heights );

			for( int i = 0; i < frames; i++ )
			{
				// Scaled sizes are the pixel size times 420, cast to short.
				Item.scaledWidths[ i ]	= ( short ) ( Item.widths[ i ] * 420 );
				Item.scaledHeights[ i ]	= ( short ) ( Item.heights[ i ] * 420 );
			}
		}
		catch( IOException e )
		{
		}
		finally
		{

			Engine3D.closeStream( param );

		}

		// Sized one past the frame count.
		images	= new Image[
					spritePixels.length +
					1];

		for( int i = 0; i < imageOrder.length; i++ )
		{
			// The absolute value turns a keep-marker back into an index; an entry of -11 builds
			// image 11 and keeps its pixels.
			int index	= Math.abs( imageOrder[ i ] );
			short w = Item.widths[ index ], h = Item.heights[ index ];
			// Creates a new image of the frame's own size filled with ARGB 0, then draws the
			// 4444-format pixels into it.
			images[ index ]	= DirectUtils.createImage( w, h, 0 );
			DirectGraphics dg = DirectUtils.getDirectGraphics( images[ index ].getGraphics() );
			dg.drawPixels( spritePixels[ index ], false, 0, w,0,0, w, h, 0, 4444 );
			// Index 0 is non-negative, so its pixels are freed too.
			if ( imageOrder[ i ] >= 0 )
			{
				spritePixels[ index ]	= null;
			}
		}
	}

	/**
	 * Allocates the buffers and tables that the static methods share, replacing those of any
	 * earlier canvas; loadLevel, restoreState and renderView all rely on these existing first.
	 */
	public MazeCanvas( Engine3D instance )
	{
		engine	= instance;
		columnDepth	= new int[  168 ];
		columnTexture	= new int[  168 ];
		columnOffset	= new int[  168 ];
		frameBuffer	= new short[  136 * 168 ];
		// Twenty-one columns of 136 rows each; 21 × 8 = 168 view columns.
		skyRow	= new short[  136 * 21 ];
		columnFlags	= new int[  168 ];
		activeEffects	= new byte[  6][ 8 ];

		// Each sky column gets shadeRamp[67 - x] at rows x and 135 - x, so both ends hold entry 67
		// and the two middle rows, 67 and 68, hold entry 0.
		for( int y = 0; y < 21; y++ )
		{
			for( int x = 0; x < 68; x++ )
			{
				skyRow[ y * 136 + x ] = shadeRamp[ 67 - x ];
				skyRow[ y * 136 + 136 - 1 - x ]	= shadeRamp[ 67 - x ];
			}
		}

		columnScale = new int[   168 ];

		for( int i = 0; i < 168; i++ )
		{
			columnScale[ i ]	= 16384;
		}

		// Eight by eight, because the 7x7 window of cells has eight corners per side.
		lateralOffset = new int[  8 ][  8 ];
		perspectiveScale = new int[  8 ][  8 ];
		viewY = new int[  8 ][  8 ];
		viewX = new int[  8 ][  8 ];
		highlightedSprites = new Billboard[  8 ];
		// Clears any message, invulnerability and pending flash left over from a previous canvas.
		messageLines	= null;
		messageTimer	= 0;
		invulnerable = false;
		hurtFlash = false;
	}

	/**
	 * Resets the player's per-level state, then reads one level from "/m": grid size, start and
	 * exit cells, cell flags, door definitions, stage sprites and objects, and collectible cells.
	 * An IOException is swallowed, and Stage.finishLoad runs either way.
	 */
	public static void loadLevel( MazeCanvas parent, int level, int difficulty )
	{
		MazeCanvas.level = level;
		MazeCanvas.difficulty = difficulty;
		stateTimer	= 0;
		gameState	= 0;
		heading	= 0;
		speedDivisor	= 3;
		turnStep = 1;
		health = 100;
		keyFlags	= 0;
		pickupCount	= 0;
		score	= 0;
		lampOn = false;
		hashPending	= false;
		invulnerable	= false;
		activeEffectCountValue = 0;

		// Every gauge starts empty and switched off; the healing row drains 5 per frame and the
		// others drain 1.
		gauges	= new int[][]
		{
			{
				0, 0, 5
			},
			{
				0, 0, 1
			},
			{
				0, 0, 1
			},
			{
				0, 0, 1
			}
		};

		DataInputStream param = null;
		try
		{
			param = Engine3D.openStream( "/m" );
			// Each level block is preceded by a short holding its length; for level 2 the loop
			// skips blocks 0 and 1 and stops after reading the short in front of block 2.
			short offset	= param.readShort();

			// skip the blocks of the preceding levels
			for( int i = 0; i < level; i++ )
			{
				param.skip(  offset );
				offset = param.readShort();
			}

			byte rows	= param.readByte();
			byte cols	= param.readByte();

			// The start cell becomes its centre: cell * 49152 plus half a cell.
			posX	= param.readByte() * 49152 + 49152 / 2;
			posY = param.readByte() * 49152 + 49152 / 2;
			exitX	= param.readByte();
			exitY = param.readByte();

			mapHeight = rows;
			mapWidth = cols;

			// Allocated as [cols][rows], which is [x][y], matching how every other method indexes
			// cellFlags.
			cellFlags = new int[   cols ][ rows ];
			cellTagA	= new byte[  cols ][ rows ];
			cellTagB= new byte[  cols ][ rows ];
			cellTagC= new byte[  cols ][ rows ];

			for( int x = 0; x < cols; x++ )
			{
				for( int y = 0; y < rows; y++ )
				{
					cellFlags[ x ][ y ]	= param.readInt();
					// Entity tags are not stored in the file; -1 marks an empty cell.
					cellTagA[ x ][ y ]	= cellTagB[ x ][ y ] = cellTagC[ x ][ y ]	= -1;
				}
			}


			byte numWalls	= param.readByte();

			// One extra row so that ids start at 1 and id 0 in a cell's top byte can mean no
			// definition.
			wallDefs	= new byte[  numWalls + 1][ 4 ][];

			for( int i = 1; i < numWalls + 1; i++ )
			{
				byte data;
				for( int side = 0; side < 4; side++ )
				{
					data	= param.readByte();
					// A -1 byte marks a side with no definition and is followed by no further
					// bytes.
					if( data == -1 )
					{
						wallDefs[ i ][ side ]	= null;
					}
					else
					{
						// The file carries no motion state, so every door starts closed (byte 4 =
						// 0) and still (byte 5 = 0).
						wallDefs[ i ][ side ]	= new byte[]
						{
							data/* 0:wall texture*/,
							param.readByte()/* 1:back texture*/,
							param.readByte()/* 2:user binding*/,
							param.readByte()/* 3:keyFlags access	*/,
							0/* 4:displacement	*/,
							0/* 5:direction*/,
							param.readByte()/* 6:linked cellX*/,
							param.readByte()
						};
						// 7:linked cellY
					}
				}
			}

			// The Stage is rebuilt for every level and receives this canvas.
			stage = new Stage( parent );
			byte objects = param.readByte();
			for( int i = 0; i < objects; i++ )
			{
				// Sprite and object positions are cell coordinates, converted to cell centres
				// here.
				int x	= ( param.readByte() * 49152 + 49152 / 2 );
				int y = ( param.readByte() * 49152 + 49152 / 2 );
				byte dir	= ( param.readByte() );

				stage.addSprite(  dir, x, y );
			}
			byte items = param.readByte();
			for( int i = 0; i < items; i++ )
			{
				int x	= ( param.readByte() * 49152 + 49152 / 2 );
				int y = ( param.readByte() * 49152 + 49152 / 2 );
				byte type	= param.readByte();
				byte ico	= param.readByte();
				byte tex1	= param.readByte();
				byte tex2	= param.readByte();
				// The two texture bytes are passed in reverse order of reading.
				stage.addObject(  type, x, y, tex2, tex1, ico );
			}

			// At load time the count left equals the number of collectible cells.
			itemsLeft = param.readByte();

			itemPositions = new byte[  itemsLeft ][ 2 ];

			for( int i = 0; i < itemsLeft; i++ )
			{
				itemPositions[ i ][ 0 ]	= param.readByte();
				itemPositions[ i ][ 1 ]	= param.readByte();
			}

		}
		catch( IOException e )
		{
		}
		finally
		{
			Engine3D.closeStream( param );
		}
		// Called after the stream closes, whether or not the read succeeded.
		Stage.finishLoad();
	}

	/**
	 * Loads the wall textures and the billboard tiles and frames shared by a group of three
	 * levels; both createForLevel and restoreState call it.
	 */
	public static void loadLevelData( int level )
	{
		DataInputStream in = null;
		try
		{
			in = Engine3D.openStream( textureFiles[ level / 3 ] );
			// The first half of the images are the left tables and the second half the right
			// tables, placed from index 1: with 8 images, entry n pairs image n - 1 with image n +
			// 3.
			int walls = in.readUnsignedByte();
			short[][] textures = new short[  walls ][];
			// One array serves as both widths and heights, so each slot ends up holding the
			// height; neither is used afterwards.
			short[] notNeeded = new short[  walls ];

			wallTexLeft = new short[  walls / 2 + 1][];
			wallTexRight = new short[  walls / 2 + 1][];
			readTextures( in, textures, notNeeded, notNeeded );

			for( int i = 0; i < walls / 2; i++ )
			{
				wallTexLeft[ i + 1 ] = textures[ i ];
				wallTexRight[ i + 1 ] = textures[ walls / 2 + i ];
			}

		}
		catch( IOException e )
		{

		}
		finally
		{
			Engine3D.closeStream( in );
		}

		in = null;
		try
		{
			in = Engine3D.openStream( mapFiles[ level / 3 ] );
			int rows = in.readUnsignedByte();
			int cols = in.readUnsignedByte();

			// Tiles are stored [row][col] as read.
			Billboard.tiles	= new byte[   rows ][ cols ];

			for( int y = 0; y < rows; y++ )
			{
				for( int x = 0; x < cols; x++ )
				{
					Billboard.tiles[ y ][ x ]	= in.readByte();
				}
			}

			int sprites = in.readUnsignedByte();
			spriteFrames	= new short[  sprites ][];
			Billboard.spriteW	= new short[  sprites ];
			Billboard.spriteH	= new short[  sprites ];
			Billboard.scaledW	= new int[   sprites ];
			Billboard.scaledH	= new int[   sprites ];
			readTextures( in, spriteFrames, Billboard.spriteW, Billboard.spriteH );

			for( int i = 0; i < sprites; i++ )
			{
				// The product is taken in long; a 64-pixel frame gives 64 × 49152 / 100 = 31457.
				Billboard.scaledW[ i ]	= ( int ) ( 1L * Billboard.spriteW[ i ] * 49152 / 100 );
				Billboard.scaledH[ i ]	= ( int ) ( 1L * Billboard.spriteH[ i ] * 49152 / 100 );
			}

		}
		catch( IOException e )
		{

		}
		finally
		{
			Engine3D.closeStream( in );
		}
	}

	/**
	 * The order matters: the constructor allocates the buffers, loadLevelData loads the textures,
	 * then loadLevel sets the state, with Engine3D.startLevel passed as the difficulty.
	 */
	public static MazeCanvas createForLevel( Engine3D instance, int level )
	{
		MazeCanvas canvas	= new MazeCanvas( instance );
		loadLevelData( level );
		loadLevel( canvas, level, Engine3D.startLevel );
		return canvas;

	}

	/**
	 * Rebuilds a canvas from a stream written by saveState; every read mirrors a write there in
	 * type and order, so changing one side means changing the other. Entity tags are not saved and
	 * come back as -1, doors keep their displacement and direction, and the textures are reloaded
	 * for the restored level at the end.
	 */
	public static MazeCanvas restoreState( Engine3D instance, DataInputStream param ) throws IOException
	{
		MazeCanvas canvas = new MazeCanvas( instance );

		level = param.readByte();
		gameState = param.readByte();
		difficulty = param.readInt();
		score = param.readInt();
		posX = param.readInt();
		posY = param.readInt();

		heading = param.readByte();
		speedDivisor = param.readByte();
		turnStep = param.readByte();
		variant = param.readByte();
		showMap = param.readBoolean();
		reserve = param.readByte();

		health = param.readInt();
		keyFlags = param.readInt();
		lampOn = param.readBoolean();

		// Number of gauge rows that follow, each three ints.
		byte slots = param.readByte();

		gauges	= new int[  slots ][ 3 ];

		for( int i = 0; i < slots; i++ )
		{
			gauges[ i][0]	= param.readInt();
			gauges[ i][1]	= param.readInt();
			gauges[ i][2]	= param.readInt();
		}

		mapHeight	= param.readByte();
		mapWidth	= param.readByte();

		exitX	= param.readByte();
		exitY	= param.readByte();

		cellFlags = new int[  mapWidth ][ mapHeight ];
		cellTagA	= new byte[  mapWidth ][ mapHeight ];
		cellTagB= new byte[  mapWidth ][ mapHeight ];
		cellTagC= new byte[  mapWidth ][ mapHeight ];

		for( int x = 0; x < mapWidth; x++ )
		{
			for( int y = 0; y < mapHeight; y++ )
			{
				cellFlags[ x ][ y ]	= param.readInt();
				// Tags are not part of the save and are reset exactly as a fresh load does.
				cellTagA[ x ][ y ]	= cellTagB[ x ][ y ] = cellTagC[ x ][ y ]	= -1;
			}
		}

		byte numWalls	= param.readByte();
		wallDefs	= new byte[  numWalls + 1][ 4 ][];

		for( int i = 1; i < numWalls + 1; i++ )
		{
			for( int side = 0; side < 4; side++ )
			{
				byte data	= param.readByte();
				if( data == -1 )
				{
					wallDefs[ i ][ side ]	= null;
				}
				else
				{
					wallDefs[ i ][ side ]	= new byte[]
					{
						data/* 0:wall texture*/,
						param.readByte()/* 1:back texture*/,
						param.readByte()/* 2:user binding		*/,
						param.readByte()/* 3:keyFlags access	*/,
						param.readByte()/* 4:current displacement*/,
						param.readByte()/* 5:direction	*/,
						param.readByte()/* 6:linked cellX	*/,
						param.readByte()/* 7:linked cellY */
					};

				}
			}
		}

		// Each moving door comes back as a wall id and side, turned into a reference into the
		// rebuilt wallDefs so that later updates change the door in place.
		activeEffectCountValue = param.readInt();

		for( int i = 0; i < activeEffectCountValue; i++ )
		{
			byte wallId	= param.readByte();
			byte side	= param.readByte();
			activeEffects[ i ]	= wallDefs[ wallId ][ side ];
		}

		itemsLeft	= param.readByte();
		byte items	= param.readByte();

		itemPositions	= new byte[  items ][ 2 ];

		for( int i = 0; i < items; i++ )
		{
			// A false flag marks a collectible already taken, restored as a null slot.
			if( param.readBoolean() )
			{
				itemPositions[ i ][ 0 ]	= param.readByte();
				itemPositions[ i ][ 1 ]	= param.readByte();
			}
			else
			{
				itemPositions[ i ]	= null;
			}
		}

		// Stage reads its own part of the stream next, and with the canvas already built.
		stage	= Stage.load( canvas, param );

		// Textures come last because their file depends on the level just read.
		MazeCanvas.loadLevelData( level );

		return canvas;
	}

	/**
	 * Writes the game state in the exact order restoreState reads it, with Stage's part last,
	 * while holding the canvas monitor that gameLoop also synchronizes on. Fields written with
	 * writeByte keep only their low 8 bits and are read back signed, so they must stay within -128
	 * to 127.
	 */
	public synchronized void saveState( DataOutputStream param ) throws IOException
	{
		param.writeByte(  level );
		param.writeByte(  gameState );
		param.writeInt(  difficulty );
		param.writeInt(  score );
		param.writeInt(  posX );
		param.writeInt(  posY );
		param.writeByte(  heading );
		param.writeByte(  speedDivisor );
		param.writeByte(  turnStep );
		param.writeByte(  variant );
		param.writeBoolean(  showMap );
		param.writeByte(  reserve );
		param.writeInt(  health );
		param.writeInt(  keyFlags );
		param.writeBoolean(  lampOn );

		int slots = gauges.length;
		param.writeByte(  slots );

		for( int i = 0; i < slots; i++ )
		{
			param.writeInt(  gauges[ i ][ 0 ] );
			param.writeInt(  gauges[ i ][ 1 ] );
			param.writeInt(  gauges[ i ][ 2 ] );
		}

		param.writeByte(  mapHeight );
		param.writeByte(  mapWidth );

		param.writeByte(  exitX );
		param.writeByte(  exitY );

		// Loops over x and then y, the same order restoreState uses for its [x][y] reads.
		for( int x = 0; x < mapWidth; x++ )
		{
			for( int y = 0; y < mapHeight; y++ )
			{
				param.writeInt(  cellFlags[ x ][ y ] );
			}
		}

		// The count leaves out the unused index 0.
		param.writeByte(  wallDefs.length - 1 );

		for( int i = 1; i < wallDefs.length; i++ )
		{
			for( int side = 0; side < 4; side++ )
			{
				if( wallDefs[ i ][ side ] != null )
				{
					param.writeByte(  wallDefs[ i ][ side ][ 0 ] );
					param.writeByte(  wallDefs[ i ][ side ][ 1 ] );
					param.writeByte(  wallDefs[ i ][ side ][ 2 ] );
					param.writeByte(  wallDefs[ i ][ side ][ 3 ] );
					param.writeByte(  wallDefs[ i ][ side ][ 4 ] );
					param.writeByte(  wallDefs[ i ][ side ][ 5 ] );
					param.writeByte(  wallDefs[ i ][ side ][ 6 ] );
					param.writeByte(  wallDefs[ i ][ side ][ 7 ] );
				}
				else
				{
					// A -1 byte marks a side with no definition, matching the loaders.
					param.writeByte(  -1 );
				}
			}
		}

		param.writeInt(  activeEffectCountValue );

		for( int i = 0; i < activeEffectCountValue; i++ )
		{
			// Writes the wall id and side held in bytes 2 and 1 of the entry's linked partner;
			// restoreState looks that pair up in wallDefs to rebuild the reference.
			byte[] effect	= wallDefs[ activeEffects[ i ][ 2 ] ][ activeEffects[ i ][ 1 ] ];

			param.writeByte(  effect[ 2 ] );
			param.writeByte(  effect[ 1 ] );
		}

		param.writeByte(  itemsLeft );
		// The slot count comes first, then a flag per slot telling whether its coordinates follow.
		param.writeByte(  itemPositions.length );

		for( int i = 0; i < itemPositions.length; i++ )
		{
			if( itemPositions[ i ] == null )
			{
				param.writeBoolean(  false );
			}
			else
			{
				param.writeBoolean(  true );
				param.writeByte(  itemPositions[ i ][ 0 ] );
				param.writeByte(  itemPositions[ i ][ 1 ] );
			}
		}

		stage.save(  param );
	}

	/**
	 * Reads palette-indexed images: size, palette, then one palette index per pixel.
	 */
	public static void readTextures( DataInputStream param, short[][] spritePixels, short[] widths, short[] heights )
	throws IOException
	{
		// The count comes from the output array, so widths and heights must be at least as long as
		// it.
		int frames = spritePixels.length;
		int i, j;

		for( i = 0; i < frames; i++ )
		{
			short w = param.readShort(), h = param.readShort();
			widths[ i ]	= w;
			heights[ i ]	= h;

			// Up to 255 colours per image. A 2x2 image with 3 colours takes 4 bytes of size, 1
			// byte of count, 6 bytes of palette and 4 bytes of indices, 15 bytes in all.
			int colors = param.readUnsignedByte();
			short palette[]	= new short[  colors ];

			for( j = 0; j < colors; j++ )
			{
				palette[ j ]	= param.readShort();
			}

			spritePixels[ i ]	= new short[  w * h ];

			for( j = 0; j < spritePixels[ i ].length; j++ )
			{
				// Each pixel is one unsigned byte used as an index into this image's palette.
				spritePixels[ i ][ j ]	= palette[ param.readUnsignedByte() ];
			}

		}
	}

	/**
	 * Turns key presses into static flags for gameLoop's steps. # and * act as prefixes: each sets
	 * a pending flag and returns before the reset at the end, so only the next key sees it, and
	 * every other path clears both. With * pending, keys 1 to 5 pick weapons 0 to 4; with #
	 * pending, keys 1 to 4 toggle gauges 0 to 3.
	 */
	public void keyPressed( int keyCode )
	{
		// a completed level waits for any key
		if( gameState == 2 )
		{
			// Wakes gameLoop out of its wait of up to 10 seconds after a level is completed.
			synchronized( this )
			{
				this.notify();
			}
		}

		switch( keyCode )
		{
			case KEY_SEND:
			case KEY_SOFTKEY2:
			case KEY_SOFTKEY1:
			case KEY_SOFTKEY3:

				// Soft keys open screen 2 only while playing.
				if( gameState == 1 )
				{
					engine.showScreen( 2 );
				}
				break;

			case KEY_RIGHT_ARROW:

				turnRight	= true;

				break;
			case KEY_LEFT_ARROW:

				turnLeft	= true;

				break;
			case KEY_DOWN_ARROW:

				moveBack	= true;

				break;
			case KEY_UP_ARROW:

				moveForward	= true;

				break;

			case KEY_POUND:

				hashPending	= true;
				return;

			case KEY_STAR:

				// A second * in a row cancels instead of staying pending.
				if( starPending )
				{
					Stage.cancel();
					break;
				}
				starPending	= true;
				return;

			case KEY_NUM0:
				interact	= true;
				break;

			case KEY_NUM1:
				// A pending * wins over a pending #.
				if( starPending )
				{
					Stage.selectWeapon( 0 );
					break;
				}
				if( hashPending )
				{
					toggleGauge( 0 );
					hashPending	= false;
					break;
				}
				// With no prefix, key 1 toggles the automap.
				showMap	= !showMap;
				break;

			case KEY_NUM2:
				if( starPending )
				{
					Stage.selectWeapon( 1 );
					break;
				}
				if( hashPending )
				{
					toggleGauge( 1 );
					hashPending	= false;
					break;
				}
				moveForward	= true;

				break;

			case KEY_NUM3:
				if( starPending )
				{
					Stage.selectWeapon( 2 );
					break;
				}
				// Without a prefix, key 3 does nothing.
				if( hashPending )
				{
					toggleGauge( 2 );
					hashPending	= false;
				}
				break;

			case KEY_NUM4:
				if( starPending )
				{
					Stage.selectWeapon( 3 );
					break;
				}
				if( hashPending )
				{
					toggleGauge( 3 );
					break;
				}
				turnLeft	= true;

				break;

			case KEY_NUM5:
				if( starPending )
				{
					Stage.selectWeapon( 4 );
					break;
				}
				fireHeld	= true;

				break;

			case KEY_NUM6:

				turnRight	= true;
				break;

			case KEY_NUM7:

				moveLeft	= true;

				break;

			case KEY_NUM8:
				moveBack	= true;

				break;

			case KEY_NUM9:
				moveRight	= true;

				break;

			default:
				break;
		}
		// Any key that does not return above ends a prefix sequence.
		hashPending	= false;
		starPending	= false;
	}

	/**
	 * Repeats add nothing, since held actions already persist through the flags until release.
	 */
	public void keyRepeated( int keyCode )
	{
	}

	/**
	 * Clears the held flags for both the arrow keys and the digit keys; prefixes and one-shot
	 * flags are left alone.
	 */
	public void keyReleased( int keyCode )
	{

		switch( keyCode )
		{
			case KEY_RIGHT_ARROW:
			case KEY_NUM6:

				turnRight	= false;

				break;
			case KEY_LEFT_ARROW:
			case KEY_NUM4:

				turnLeft	= false;

				break;
			case KEY_DOWN_ARROW:
			case KEY_NUM8:

				moveBack	= false;
				break;
			case KEY_UP_ARROW:
			case KEY_NUM2:

				moveForward	= false;

				break;

			case KEY_NUM5:

				fireHeld	= false;

				break;

			case KEY_NUM7:

				moveLeft	= false;

				break;

			case KEY_NUM9:

				moveRight	= false;

				break;

			default:
				break;
		}
	}

	/**
	 * Runs one frame per call: advances the state machine, repaints synchronously, then waits on
	 * the canvas monitor to pace the loop, so the caller only has to call it repeatedly.
	 */
	public void gameLoop()
	{
		long time = System.currentTimeMillis();

		switch( gameState )
		{
			case 0: // fade in

				// Fade in renders frames 1 to 15, and the 16th call switches to play without
				// rendering.
				stateTimer++;
				if( stateTimer > 15 )
				{
					gameState	= 1;
				}
				else
				{
					computeGridOrigin();
					renderView();
				}
				break;

			case 1: // playing

				// Doors move before the player so that walls restored this frame clip the move.
				// The grid origin follows movement because it uses the new position. renderView
				// runs before updateVisibleSprites and fireWeapon because it fills
				// highlightedSprites, targetIndex and columnDepth, which those two read.
				updateEffects();
				movePlayer();
				computeGridOrigin();
				stage.tick();
				renderView();
				updateVisibleSprites();
				fireWeapon();
				processGaugeDrain();

				if( showMap )
				{
					// Computes the rotated corners that paint's overlay draws this frame.
					renderMap();
				}

				break;
			case 2: // level completed

				stateTimer++;
				// After 16 closing frames the result is recorded once and the next screen is
				// shown.
				if( stateTimer > 16 )
				{
					// The last argument is the number of collectibles taken: the total minus the
					// ones left.
					Engine3D.recordResult( difficulty, level, score, pickupCount, itemPositions.length - itemsLeft );

					// Level 8 is the last one and leads to screen 16 instead of the next level.
					if( level == 8 )
					{
						engine.showScreen( 16 );
					}
					else
					{
						Engine3D.maxLevel	= Math.max( level + 1, Engine3D.maxLevel );
						engine.nextLevel	= level + 1;
						engine.showScreen( 14 );
					}
					try
					{
						synchronized( this )
						{
							// Waits up to 10 seconds, or until keyPressed's notify in state 2.
							this.wait( 10000 );
						}
					}
					catch( InterruptedException e )
					{
					}
					break;
				}
				computeGridOrigin();
				renderView();
				break;

			case 3: // game over
				stateTimer++;
				// Sixteen frames of the red fade, then screen 15.
				if( stateTimer > 15 )
				{
					engine.showScreen( 15 );
				}
				else
				{
					computeGridOrigin();
					renderView();
				}

				break;

			default:
				break;
		}

		// serviceRepaints blocks until paint has finished, so frameTime includes drawing.
		this.repaint();

		this.serviceRepaints();

		frameTime	= System.currentTimeMillis() - time;

		try
		{
			synchronized( this )
			{
				if( gameState == 1 )
				{
					// Pads playing frames toward 90 ms plus 20: a frame that took 60 ms waits 50
					// ms, and one that took 120 ms still waits 20 ms.
					frameDelay = 90 - frameTime;
					frameDelay = ( frameDelay < 0 ) ? 0 : frameDelay;
					frameDelay += 20;
					sleepElapsed = -( System.currentTimeMillis() );
					this.wait( frameDelay );
					sleepElapsed += ( System.currentTimeMillis() );
				}
				else
				{
					// The other states wait a fixed 30 ms.
					this.wait( 30 );
				}
			}

		}
		catch( InterruptedException e )
		{
		}
	}

	/**
	 * Draws the view from frameBuffer plus the HUD, shifted by (4, 6) on the screen. Apart from
	 * clearing hurtFlash and ticking the message timer, it only reads state that gameLoop built.
	 */
	public void paint( Graphics graphics )
	{
		DirectGraphics g = DirectUtils.getDirectGraphics( graphics );

		// Nothing is drawn while the engine is paused.
		if( engine.paused )
		{
			return;
		}
		graphics.setColor( 0 );
		// Moves the origin so the 168x136 view starts at (4, 6).
		graphics.translate( 4, 6 );
		switch( gameState )
		{
			case 0: // fade in
				{
					graphics.fillRect( 0, 0, 168, 136 );

					final int CURTAIN_STEP = 4;

					// Draws the 136-wide, 168-high buffer stored by column using the library's
					// FLIP_VERTICAL plus ROTATE_90 (16474 = 16384 + 90) and its ARGB 4444 type, so
					// each buffer column becomes a screen column of the view.
					g.drawPixels( frameBuffer, true, 0, 136, 0, 0, 136, 168, 16474, 4444 );
					// Black bands shrink as the timer grows: at stateTimer 5 the top band covers
					// 40 rows and the bottom band starts at row 88, leaving rows 40 to 87 visible.
					graphics.fillRect( 0, 0, 168, CURTAIN_STEP * ( 15 - stateTimer ) );
					graphics.fillRect( 0, 68 + CURTAIN_STEP * stateTimer, 168, 68 - CURTAIN_STEP * stateTimer );
					// The HUD panel image sits directly below the view.
					graphics.drawImage(images[ 0 ], -4, 136, Graphics.TOP | Graphics.LEFT );
				}
				break;

			case 1: // playing
			{

				// With transparency processed, any part of the buffer whose top bits were masked
				// down lets this fill colour show through.
				if( lampOn )
				{
					graphics.setColor( 0x00FF00 );
				}
				graphics.fillRect( 0, 0, 168, 136 );
				g.drawPixels( frameBuffer, true, 0, 136, 0, 0, 136, 168, 16474, 4444 );
				graphics.drawImage(images[ 0 ], 0, 136, Graphics.TOP | Graphics.LEFT );

				// The map overlay replaces the crosshair; the arrow at the centre points up
				// because the overlay draws the heading upward.
				if( showMap )
				{
					renderMapOverlay( graphics );
					graphics.setColor( 0x00FF00 );
					graphics.drawLine( 84, 65, 84, 71 );
					graphics.drawLine( 84, 65, 87, 68 );
					graphics.drawLine( 84, 65, 81, 68 );
				}
				else
				{
					graphics.setColor( 0xFFFF00 );
					graphics.drawLine( 79, 68, 81, 68 );
					graphics.drawLine( 87, 68, 89, 68 );

					graphics.drawLine( 84, 63, 84, 65 );
					graphics.drawLine( 84, 71, 84, 73 );
				}

				// Stage supplies the weapon's screen position and index; muzzle images draw only
				// while Stage.muzzleTimer is positive.
				int destX	= Stage.weaponX();
				int weapon	= Stage.selectedWeapon();
				int destY = Stage.weaponY();

				switch( weapon )
				{
					case 0:
						if( Stage.muzzleTimer > 0 )
						{
							g.drawImage(images[ 41 ], Stage.lastShotX[ 0 ] - 6, Stage.lastShotY[ 0 ] - 5, Graphics.TOP | Graphics.LEFT, 0 );
						}
						g.drawImage(images[ 33 ], destX, destY, Graphics.TOP | Graphics.LEFT, 0 );
						break;

					case 1:
						if( Stage.muzzleTimer > 0 )
						{
							g.drawImage(images[ 42 ], Stage.lastShotX[ 1 ] - 4, Stage.lastShotY[ 1 ] - 4, Graphics.TOP | Graphics.LEFT, 0 );
						}
						g.drawImage(images[ 34 ], destX, destY, Graphics.TOP | Graphics.LEFT, 0 );

						break;

					case 2:

						g.drawImage(images[ 35 ], destX, destY, Graphics.TOP | Graphics.LEFT, 0 );
						if( Stage.muzzleTimer > 0 )
						{
							g.drawImage(images[ 43 ], Stage.lastShotX[ 2 ] - 3, Stage.lastShotY[ 2 ] - 3, Graphics.TOP | Graphics.LEFT, 0 );
						}

						break;
					case 3:

						g.drawImage(images[ 36 ], destX, destY, Graphics.TOP | Graphics.LEFT, 0 );

						break;
					case 4: // twin weapon, second copy mirrored

						g.drawImage(images[ 37 ], destX, destY, Graphics.TOP | Graphics.LEFT, 0 );
						// 8192 is the library's FLIP_HORIZONTAL; the copy's x mirrors the first
						// copy across the 168-wide view.
						g.drawImage(images[ 37 ], 168 - destX - Item.widths[ 37 ], destY, Graphics.TOP | Graphics.LEFT, 8192 );

						break;

					default:
						break;
				}

				graphics.drawImage(images[ 0 ], -4, 136, Graphics.TOP | Graphics.LEFT );

				// collected keys
				if( ( keyFlags & 1 ) != 0 )
				{
					graphics.drawImage(images[ 25 ], 59, 147, Graphics.TOP | Graphics.LEFT );
				}

				if( ( keyFlags & 2 ) != 0 )
				{
					graphics.drawImage(images[ 29 ], 59, 147 + 11, Graphics.TOP | Graphics.LEFT );
				}

				if( ( keyFlags & 8 ) != 0 )
				{
					graphics.drawImage(images[ 27 ], 59 + 7, 147, Graphics.TOP | Graphics.LEFT );
				}

				if( ( keyFlags & 4 ) != 0 )
				{
					graphics.drawImage(images[ 31 ], 59 + 7, 147 + 11, Graphics.TOP | Graphics.LEFT );
				}

				graphics.setColor( 0 );

				// Each gauge bar is 10 pixels wide, and the black rectangle covers the part beyond
				// amount * 10 / max. Gauge 2 at 300 of 600 gives 5, so columns 128 to 132 are
				// blacked out.
				int amount = gauges[ 0 ][ 0 ];

				if( amount > 0 )
				{
					graphics.drawImage(images[ 11 ], 82, 148, Graphics.TOP | Graphics.LEFT );
				}

				amount	= ( amount * 10 ) / ( 100 );
				graphics.fillRect( 83 + amount, 163, 10 - amount, 1 );

				amount	= gauges[ 1 ][ 0 ];

				if( amount > 0 )
				{
					graphics.drawImage(images[ 23 ], 103, 149, Graphics.TOP | Graphics.LEFT );
				}

				amount	= ( amount * 10 ) / ( 200 );
				graphics.fillRect( 103 + amount, 163, 10 - amount, 1 );

				amount	= gauges[ 2 ][ 0 ];

				if( amount > 0 )
				{
					graphics.drawImage(images[ 12 ], 124, 148, Graphics.TOP | Graphics.LEFT );
				}

				amount	= ( amount * 10 ) / ( 600 );
				graphics.fillRect( 123 + amount, 163, 10 - amount, 1 );

				amount	= gauges[ 3 ][ 0 ];

				if( amount > 0 )
				{
					graphics.drawImage(images[ 13 ], 143, 150, Graphics.TOP | Graphics.LEFT );
				}

				amount	= ( amount * 10 ) / ( 600 );
				graphics.fillRect( 143 + amount, 163, 10 - amount, 1 );

				{
					// Ammo bars are 18 pixels wide, scaled by Stage.ammoMax, whose entries must be
					// nonzero.
					amount	= Stage.ammo[ 0 ][ 1 ];

					if( Stage.ammo[ 0 ][ 0 ] > 0 )
					{

						graphics.drawImage(images[ 64 ], 58, 172, Graphics.TOP | Graphics.LEFT );
					}

					amount	= ( amount * 18 ) / ( Stage.ammoMax[ 0 ][ 0 ] );
					graphics.fillRect( 58 + amount - 1, 184, 18 - amount, 1 );

					amount	= Stage.ammo[ 1 ][ 1 ];

					if( Stage.ammo[ 1 ][ 0 ] > 0 )
					{
						graphics.drawImage(images[ 65 ], 78, 174, Graphics.TOP | Graphics.LEFT );
					}

					amount	= ( amount * 18 ) / ( Stage.ammoMax[ 1 ][ 0 ] );
					graphics.fillRect( 78 + amount, 184, 18 - amount, 1 );


					amount	= Stage.ammo[ 2 ][ 1 ];

					if( Stage.ammo[ 2 ][ 0 ] > 0 )
					{
						graphics.drawImage(images[ 66 ], 100, 170, Graphics.TOP | Graphics.LEFT );
					}

					amount	= ( amount * 18 ) / ( Stage.ammoMax[ 2 ][ 0 ] );
					graphics.fillRect( 100 + amount, 184, 18 - amount, 1 );

					amount	= Stage.ammo[ 3 ][ 1 ];

					if( Stage.ammo[ 3 ][ 0 ] > 0 )
					{

						graphics.drawImage(images[ 67 ], 119, 172, Graphics.TOP | Graphics.LEFT );
					}

					amount	= ( amount * 18 ) / ( Stage.ammoMax[ 3 ][ 0 ] );
					graphics.fillRect( 119 + 2 + amount, 184, 18 - amount, 1 );

					amount	= Stage.ammo[ 4 ][ 1 ];

					if( Stage.ammo[ 4 ][ 0 ] > 0 )
					{
						graphics.drawImage(images[ 68 ], 142, 172, Graphics.TOP | Graphics.LEFT );
					}

					amount	= ( amount * 18 ) / ( Stage.ammoMax[ 4 ][ 0 ] );
					graphics.fillRect( 142 + amount, 184, 18 - amount, 1 );

				}

				// Three digits each: health on one row and the selected weapon's ammo count below
				// it.
				drawNumber( graphics, 136 + 15, health, 44 );

				drawNumber( graphics, 136 + 40, Stage.ammoCount( Stage.selectedWeapon() ), 54 );

				// The red overlay lasts exactly one paint, because it clears the flag.
				if( hurtFlash )
				{
					g.setARGBColor( 0x7fff0000 );
					g.fillPolygon( new int[]
							{ 0, 168, 168, 0 }, 0, new int[]
							{ 0, 0, 136, 136 }, 0, 4, 0x77ff0000 );
					hurtFlash = false;
				}

			}
			break;
			case 2: // level completed, view closes
			{
				graphics.setColor( 0 );
				graphics.fillRect( 0, 0, 168, 136 );
				if( stateTimer <= 16 )
				{
					final int CURTAIN_STEP = 4;

					g.drawPixels( frameBuffer, true, 0, 136, 0, 0, 136, 168, 16474, 4444 );
					// At stateTimer 16 the top band covers all 68 rows, because 4 × 16 = 64 would
					// leave a gap; the bottom band then starts at row 64.
					if( stateTimer != 16 )
					{
						graphics.fillRect( 0, 0, 168, CURTAIN_STEP * stateTimer );
					}
					else
					{
						graphics.fillRect( 0, 0, 168, 68 );
					}
					graphics.fillRect( 0, 68 + CURTAIN_STEP * ( 15 - stateTimer ), 168, 68 - CURTAIN_STEP * ( 15 - stateTimer ) );
					graphics.drawImage(images[ 0 ], -4, 136, Graphics.TOP | Graphics.LEFT );
				}

			}
			break;

			case 3: // game over, view fades to red
			{
				if( stateTimer < 16 )
				{
					graphics.fillRect( 0, 0, 168, 136 );
					g.drawPixels( frameBuffer, true, 0, 136, 0, 0, 136, 168, 16474, 4444 );
					// Both alpha nibbles equal stateTimer, so the alpha byte is stateTimer × 17:
					// at 8 it is 136, and at 15 it is 255.
					g.setARGBColor(
					( ( stateTimer ) << 24 ) | ( ( stateTimer ) << 28 ) | ( 0x00ff0000 ) );
					graphics.fillRect( 0, 0, 168, 136 );
					graphics.drawImage(images[ 0 ], -4, 136, Graphics.TOP | Graphics.LEFT );
				}

			}
			break;

			default:
				break;
		}
		// Set before drawMessage, which spaces lines by this font's height.
		graphics.setFont( hudFont );

		drawMessage( graphics );

		// Restores the origin so the frame images around the view use screen coordinates.
		graphics.translate( -4, -6 );

		graphics.drawImage(images[ 69 ], 0, 0, Graphics.TOP | Graphics.LEFT );
		graphics.drawImage(images[ 70 ], 0, 4, Graphics.TOP | Graphics.LEFT );
		graphics.drawImage(images[ 71 ], 172, 4, Graphics.TOP | Graphics.LEFT );

		graphics.setColor( 0 );
		graphics.fillRect( 0, 206, 176, 2 );
	}

	/**
	 * Called once per paint: it ticks messageTimer, so a message from showMessage lasts 20 paints,
	 * and draws the lines centred in the view. With a font height of 12, lines are 17 pixels apart
	 * and three lines start at (136 - 51) / 2 = 42.
	 */
	public static final void drawMessage( Graphics g )
	{
		messageTimer--;
		if( messageTimer <= 0 )
		{
			messageLines	= null;
			messageTimer	= 0;
		}

		if( messageLines == null ) return;

		int lines	= messageLines.length;
		int lineH	= g.getFont().getHeight() + 5;
		int offsetY	= ( 136 - ( lines * lineH ) ) / 2;

		g.setColor( messageColor );
		for( int i = 0; i < lines; i++ )
		{
			g.drawString( messageLines[ i ], 168 / 2, offsetY + lineH * i, Graphics.HCENTER | Graphics.TOP );
		}
	}

	/**
	 * Consumes the active gauges and switches them off when they run out.
	 */
	public static void processGaugeDrain()
	{
		// Heals by the smallest of the health missing, the rate and the amount left: at health 90
		// with 100 in store, 5 moves across. The gauge switches off when its store is empty.
		if( gauges[ 0 ][ 1 ] == 1 )
		{
			int tmp = Math.min( Math.min( 100 - health, gauges[ 0 ][ 2 ] ), gauges[ 0 ][ 0 ] );
			gauges[ 0 ][ 0 ] -= tmp;
			health += tmp;
			if( gauges[ 0 ][ 0 ] == 0 )
			{
				toggleGauge( 0 );
			}
		}
		if( gauges[ 1 ][ 1 ] == 1 )
		{
			// The other gauges lose their rate each frame while active and switch themselves off
			// at zero or below.
			gauges[ 1 ][ 0 ] -= gauges[ 1 ][ 2 ];
			if( gauges[ 1 ][ 0 ] <= 0 )
			{
				gauges[ 1 ][ 0 ]	= 0;
				toggleGauge( 1 );
			}
		}
		if( gauges[ 2 ][ 1 ] == 1 )
		{
			gauges[ 2 ][ 0 ] -= gauges[ 2 ][ 2 ];
			if( gauges[ 2 ][ 0 ] <= 0 )
			{
				gauges[ 2 ][ 0 ]	= 0;
				toggleGauge( 2 );
			}
		}

		if( gauges[ 3 ][ 1 ] == 1 )
		{
			gauges[ 3 ][ 0 ] -= gauges[ 3 ][ 2 ];
			if( gauges[ 3 ][ 0 ] <= 0 )
			{
				gauges[ 3 ][ 0 ]	= 0;
				toggleGauge( 3 );
			}
		}
	}

	/**
	 * Rotates the 8x8 grid of cell corners around the player for the automap.
	 */
	public static void renderMap()
	{
		int[][] aY	= viewY;
		int[][] aX	= viewX;

		for( int col = 0; col < 8; col++ )
		{
			for( int row = 0; row < 8; row++ )
			{
				// Corner col lies col - 3 cells from the player's cell, measured from the player's
				// exact position inside it.
				long ddx	= ( col - 4 + 1 ) * 49152 - posX % 49152;
				long ddy	= ( row - 4 + 1 ) * 49152 - posY % 49152;

				// Rotating with the tables (1.0 = 16384), shifting by 10 and dividing by 49152
				// gives 16 pixels per cell. At heading 0, a corner one cell straight ahead gives
				// viewY 16 and viewX 0.
				aY[ col ][ row ]	= ( int ) ( SIN[ heading ] * ddy + COS[ heading ] * ddx >> 10 ) / 49152;
				aX[ col ][ row ]	= ( int ) ( COS[ heading ] * ddy - SIN[ heading ] * ddx >> 10 ) / 49152;
			}
		}
	}

	/**
	 * Draws the walls of the 7x7 cells around the player using the corners renderMap built, so
	 * renderMap must have run for the current pose. The origin moves to the view centre and y is
	 * negated, so forward points up.
	 */
	public static void renderMapOverlay( Graphics g )
	{
		int[][] aY	= viewY;
		int[][] aX	= viewX;

		// The window starts three cells before the player's cell on each axis, and the limits keep
		// lookups inside the map.
		int cellX = posX / 49152 - 3;
		int cellY = posY / 49152 - 3;
		int minX	= Math.max( -1, -cellX );
		int maxX	= Math.min( 7, mapWidth - cellX );
		int minY	= Math.max( -1, -cellY );
		int maxY	= Math.min( 7, mapHeight - cellY );

		g.translate( 84, 67 );
		DirectUtils.getDirectGraphics( g );

		g.setColor( 0xFFCC33 );
		for( int normalizedY = 0; normalizedY < 8; normalizedY++ )
		{
			for( int normalizedX = 0; normalizedX < 8; normalizedX++ )
			{
				if( normalizedY >= minY && normalizedY < maxY && normalizedX >= minX && normalizedX < maxX )
				{
					int cellFlag	= cellFlags[ normalizedX + cellX ][ normalizedY + cellY ];

					// A side is drawn only when both its wall bit and its paired bit in 20 to 23
					// are set; the -X side joins corners (x, y) and (x, y + 1).
					if( ( cellFlag & 0x00100008 ) == 0x00100008 )
					{
						g.drawLine( aX[ normalizedX ][ normalizedY ], -aY[ normalizedX ][ normalizedY ], aX[ normalizedX ][ normalizedY + 1 ], -aY[ normalizedX ][ normalizedY + 1 ] );
					}

					if( ( cellFlag & 0x00400002 ) == 0x00400002 )
					{
						g.drawLine( aX[ normalizedX + 1 ][ normalizedY ], -aY[ normalizedX + 1 ][ normalizedY ], aX[ normalizedX + 1 ][ normalizedY + 1 ],
								-aY[ normalizedX + 1 ][ normalizedY + 1 ] );
					}

					if( ( cellFlag & 0x00200004 ) == 0x00200004 )
					{
						g.drawLine( aX[ normalizedX ][ normalizedY ], -aY[ normalizedX ][ normalizedY ], aX[ normalizedX + 1 ][ normalizedY ], -aY[ normalizedX + 1 ][ normalizedY ] );
					}

					if( ( cellFlag & 0x00800001 ) == 0x00800001 )
					{
						g.drawLine( aX[ normalizedX ][ normalizedY + 1 ], -aY[ normalizedX ][ normalizedY + 1 ], aX[ normalizedX + 1 ][ normalizedY + 1 ],
								-aY[ normalizedX + 1 ][ normalizedY + 1 ] );
					}
				}
			}
		}
		g.translate( -84, -67 );
	}

	/**
	 * Draws the last three decimal digits from images base + digit. 1234 shows as 234, 87 as 087,
	 * and a negative value as 000; drawNumber is called with base 44 and base 54.
	 */
	public static void drawNumber( Graphics g, int yb, int num, int base )
	{
		num	= ( num < 0 ) ? 0 : num;

		int ones = num % 10;
		int tens	= ( ( num % 100 ) - ones ) / 10;
		int hundreds	= ( ( num % 1000 ) - tens * 10 - ones ) / 100;
		g.drawImage(images[ base + ones ], 34, yb, Graphics.TOP | Graphics.LEFT );
		g.drawImage(images[ base + tens ], 25, yb, Graphics.TOP | Graphics.LEFT );
		g.drawImage(images[ base + hundreds ], 16, yb, Graphics.TOP | Graphics.LEFT );
	}


	/**
	 * Updates the entities bound to the cells around the player,
	 * then the sprites that were drawn large enough this frame.
	 */
	public static void updateVisibleSprites()
	{
		// The window runs from five cells before the player to four cells after on each axis,
		// clipped to the map.
		int	px	= posX / 49152;
		int	py = posY / 49152;

		int minX	= Math.max( px - 5, 0 );
		int maxX	= Math.min( px + 5, mapWidth );
		int minZ	= Math.max( py - 5, 0 );
		int maxZ	= Math.min( py + 5, mapHeight );

		int cz, cx;

		for( cx = minX; cx < maxX; cx++ )
		{
			for( cz = minZ; cz < maxZ; cz++ )
			{
				byte tagB	= cellTagB[ cx ][ cz ];
				if( tagB >= 0 )
				{
					stage.entityAt( tagB ).update();
				}
				byte tagC	= cellTagC[ cx ][ cz ];
				if( tagC >= 0 )
				{
					stage.entityAt( tagC ).update();
				}
			}
		}


		// Ticks in reverse order of recording.
		for( int i = spriteCount - 1; i >= 0; i-- )
		{
			highlightedSprites[ i ].tick();
		}

	}

	/**
	 * Fires the selected weapon while the key is held and Stage allows it. Slot data[6] chooses an
	 * instant hit (0) or a traced shot, [7] is the damage, [8] the effect and [9] the sound. A
	 * traced shot runs toward a point 7 cells ahead, or to the wall under the centre column, and
	 * weapon 4 traces twice, with last argument 1 and then 0.
	 */
	public static void fireWeapon()
	{
		if( fireHeld && Stage.canFire() )
		{
			int data[]	= Stage.slotInfo( Stage.selectedWeapon() );

			playSound( data[ 9 ] );

			stage.clearSelection();

			if( data[ 6 ] == 0 )
			{
				// instant hit on the sprite under the crosshair
				if( targetIndex != -1 )
				{
					stage.applyShot( targetIndex, data[ 7 ] );
				}
			}
			else
			{
				int damage	= data[ 7 ];
				int effect	= data[ 8 ];
				// Seven cells along the heading: at heading 0 that is posX + 344064.
				int projX	= ( int ) ( posX + 7L * COS[ heading ] * 49152L / 16384L );
				int projZ	= ( int ) ( posY + 7L * SIN[ heading ] * 49152L / 16384L );

				// the center column hit a wall: stop the shot at that wall
				if( columnDepth[ 84 ] < 16384 )
				{
					// Decodes renderView's key: bits 8 to 15 are the cell x, bits 0 to 7 the cell
					// y, and the part above bit 16 is the side bit 1, 2, 4 or 8.
					int cellStartX	= ( ( columnFlags[ 84 ] >> 8 ) & 0xFF ) * 49152;
					int cellStartZ	= ( ( columnFlags[ 84 ] ) & 0xFF ) * 49152;
					switch( columnFlags[ 84 ] >>> 16 )
					{
						case 1:
							// For the +Y face, the end point sits on the face at cellStartZ + 49152,
							// pulled back by up to 10000 units scaled by the heading's Y
							// component; X then follows the heading line to that Y.
							projZ	= cellStartZ + 49152 - 10000 * Math.abs( SIN[ heading ] ) / 16384;
							projX	= ( int ) ( posX + ( long ) COS[ heading ] * ( projZ - posY ) / SIN[ heading ] );
							break;
						case 2:
							projX	= cellStartX + 49152 - 10000 * Math.abs( COS[ heading ] ) / 16384;
							projZ	= ( int ) ( posY + ( long ) SIN[ heading ] * ( projX - posX ) / COS[ heading ] );
							break;
						case 4:
							projZ	= cellStartZ + 10000 * Math.abs( SIN[ heading ] ) / 16384;
							projX	= ( int ) ( posX + ( long ) COS[ heading ] * ( projZ - posY ) / SIN[ heading ] );
							break;
						case 8:
							projX	= cellStartX + 10000 * Math.abs( COS[ heading ] ) / 16384;
							projZ	= ( int ) ( posY + ( long ) SIN[ heading ] * ( projX - posX ) / COS[ heading ] );
							break;
						default:
							break;
					}
				}

				// Only positive offsets are capped at seven cells.
				long deltaX	= projX - posX, deltaY = projZ - posY;
				if( deltaX > ( 7 * 49152 ) )
				{
					deltaX	= 7 * 49152;
				}
				if( deltaY > ( 7 * 49152 ) )
				{
					deltaY	= 7 * 49152;
				}

				// 2415919104 is 49152 squared, so range is the squared distance in cells,
				// truncated: a full 7-cell shot gives 49, and 3.5 cells gives 12.
				int range	= ( int ) ( ( deltaX * deltaX + deltaY * deltaY ) / 2415919104L );

				if( Stage.selectedWeapon() == 4 )
				{
					stage.trace( posX, posY, projX, projZ, range, damage, effect, heading, 1 );
					stage.trace( posX, posY, projX, projZ, range, damage, effect, heading, 0 );
				}
				else
				{
					stage.trace( posX, posY, projX, projZ, range, damage, effect, heading, 0 );
				}
			}
		}
	}

	/**
	 * Clips a move against the walls of the cells it touches.
	 * The allowed step is left in stepX / stepZ; returns true when it was shortened.
	 */
	public static boolean clipMovement( int srcX, int srcZ, int heading, int dx, int dz, int margin )
	{
		// Cells of the start and the target position; the corner cases compare them to find which
		// axis, if any, crosses into a new cell.
		int srcCellX	= srcX / 49152;
		int srcCellY	= srcZ / 49152;
		int tarCellX	= ( srcX + dx ) / 49152;
		int tarCellZ	= ( srcZ + dz ) / 49152;

		// Both offsets are those of the source position inside its cell;
		// each clipped step is computed from them so the mover ends exactly at the allowed
		// distance from the wall.
		int srcOffsetX	= srcX % 49152;
		int srcOffsetY	= srcZ % 49152;

		// 1: z+ border, 2: x+ border, 4: z- border, 8: x- border
		int pos	= 0;

		// Bits come from the target position's offset inside its cell; the heading branches only
		// reorder two independent tests, so both give the same bits.
		if( heading >= 12 && heading <= 36 )
		{
			if( ( srcX + dx ) % 49152 < margin )
			{
				pos |= 0x8;
			}
			if( ( srcX + dx ) % 49152 >= 49152 - margin )
			{
				pos |= 0x2;
			}
		}
		else
		{
			if( ( srcX + dx ) % 49152 >= 49152 - margin )
			{
				pos |= 0x2;
			}
			if( ( srcX + dx ) % 49152 < margin )
			{
				pos |= 0x8;
			}
		}
		if( heading < 24 )
		{
			if( ( srcZ + dz ) % 49152 >= 49152 - margin )
			{
				pos |= 0x1;
			}
			if( ( srcZ + dz ) % 49152 < margin )
			{
				pos |= 0x4;
			}
		}
		else
		{
			if( ( srcZ + dz ) % 49152 < margin )
			{
				pos |= 0x4;
			}
			if( ( srcZ + dz ) % 49152 >= 49152 - margin )
			{
				pos |= 0x1;
			}
		}

		int moveX	= dx;
		int moveZ	= dz;

		switch( pos )
		{
			// The target lies near a +Y wall of its cell, so the step changes so the mover ends at
			// offset 49152 - margin - 1. With margin 20000 and a source offset of
			// 30000 the step becomes -849, landing at 29151.
			case 0x1:
			{
				if( ( cellFlags[ tarCellX ][ tarCellZ ] & 0x1 ) != 0 )
				{
					moveZ	= 49152 - margin - 1 - srcOffsetY;
				}
			}
			break;

			case 0x2:
			{
				if( ( cellFlags[ tarCellX ][ tarCellZ ] & 0x2 ) != 0 )
				{
					moveX	= 49152 - margin - 1 - srcOffsetX;
				}
			}
			break;

			// Near both the +X and +Y borders: staying in one cell whose own walls there are
			// absent, the neighbours' walls that meet at the corner decide, and the heading band
			// picks which axis to clip; otherwise the cell's own walls clip each axis separately.
			case 0x3: // corner: decide by heading
			{
				if( srcCellX == tarCellX && srcCellY == tarCellZ )
				{
					if( ( cellFlags[ srcCellX ][ srcCellY ] & 0x2 ) == 0 && ( cellFlags[ srcCellX ][ srcCellY ] & 0x1 ) == 0 )
					{
						if( ( cellFlags[ srcCellX ][ srcCellY + 1 ] & 0x2 ) == 0 && ( cellFlags[ srcCellX + 1 ][ srcCellY ] & 0x1 ) == 0 )
						{
							// No wall meets at that corner, so the move passes unchanged.
							break;
						}
						if( heading >= 0 && heading <= 12 )
						{
							// Compares how far the mover sits along X and along Y after the move
							// to pick which of the two walls it reaches first.
							if( srcOffsetX + dx - srcOffsetY - dz >= 0 )
							{
								if( ( cellFlags[ srcCellX + 1 ][ srcCellY ] & 0x1 ) != 0 )
								{
									moveZ	= 49152 - margin - 1 - srcOffsetY;
								}
							}
							else if( ( cellFlags[ srcCellX ][ srcCellY + 1 ] & 0x2 ) != 0 )
							{
								moveX	= 49152 - margin - 1 - srcOffsetX;
							}
						}
						else if( heading <= 48 && heading >= 36 )
						{
							if( ( cellFlags[ srcCellX ][ srcCellY + 1 ] & 0x2 ) != 0 )
							{
								moveX	= 49152 - margin - 1 - srcOffsetX;
							}
						}
						else if( heading >= 12 && heading <= 24 && ( cellFlags[ srcCellX + 1 ][ srcCellY ] & 0x1 ) != 0 )
						{
							moveZ	= 49152 - margin - 1 - srcOffsetY;
						}
					}
					else
					{
						if( ( cellFlags[ srcCellX ][ srcCellY ] & 0x2 ) != 0 )
						{
							moveX	= 49152 - margin - 1 - srcOffsetX;
						}
						if( ( cellFlags[ srcCellX ][ srcCellY ] & 0x1 ) != 0 )
						{
							moveZ	= 49152 - margin - 1 - srcOffsetY;
						}
					}
				}
				else if( srcCellX == tarCellX && srcCellY != tarCellZ )
				{
					if( ( cellFlags[ srcCellX ][ srcCellY ] & 0x2 ) != 0 || ( cellFlags[ srcCellX ][ srcCellY - 1 ] & 0x2 ) != 0 )
					{
						moveX	= 49152 - margin - 1 - srcOffsetX;
					}
				}
				else if( srcCellX != tarCellX && srcCellY == tarCellZ )
				{
					if( ( cellFlags[ srcCellX ][ srcCellY ] & 0x1 ) != 0 || ( cellFlags[ srcCellX - 1 ][ srcCellY ] & 0x1 ) != 0 )
					{
						moveZ	= 49152 - margin - 1 - srcOffsetY;
					}
				}
			}
			break;

			// Near a -Y wall, the mover ends at offset margin: from offset 15000 with
			// margin 20000 the step becomes +5000.
			case 0x4:
			{
				if( ( cellFlags[ tarCellX ][ tarCellZ ] & 0x4 ) != 0 )
				{
					moveZ	= margin - srcOffsetY;
				}
			}
			break;

			// Same corner logic for +X and -Y, with the neighbouring cell taken at y - 1.
			case 0x6:
			{
				if( srcCellX == tarCellX && srcCellY == tarCellZ )
				{
					if( ( cellFlags[ srcCellX ][ srcCellY ] & 0x2 ) == 0 && ( cellFlags[ srcCellX ][ srcCellY ] & 0x4 ) == 0 )
					{
						if( ( cellFlags[ srcCellX ][ srcCellY - 1 ] & 0x2 ) == 0 && ( cellFlags[ srcCellX + 1 ][ srcCellY ] & 0x4 ) == 0 )
						{
							break;
						}
						if( heading >= 36 && heading <= 48 )
						{
							if( srcOffsetY + dz + srcOffsetX + dx <= 49152 )
							{
								if( ( cellFlags[ srcCellX ][ srcCellY - 1 ] & 0x2 ) != 0 )
								{
									moveX	= 49152 - margin - 1 - srcOffsetX;
								}
							}
							else if( ( cellFlags[ srcCellX + 1 ][ srcCellY ] & 0x4 ) != 0 )
							{
								moveZ	= margin - srcOffsetY;
							}
						}
						else if( heading >= 24 && heading <= 36 )
						{
							if( ( cellFlags[ srcCellX + 1 ][ srcCellY ] & 0x4 ) != 0 )
							{
								moveZ	= margin - srcOffsetY;
							}
						}
						else if( heading >= 0 && heading <= 12 && ( cellFlags[ srcCellX ][ srcCellY - 1 ] & 0x2 ) != 0 )
						{
							moveX	= 49152 - margin - 1 - srcOffsetX;
						}
					}
					else
					{
						if( ( cellFlags[ srcCellX ][ srcCellY ] & 0x2 ) != 0 )
						{
							moveX	= 49152 - margin - 1 - srcOffsetX;
						}
						if( ( cellFlags[ srcCellX ][ srcCellY ] & 0x4 ) != 0 )
						{
							moveZ	= margin - srcOffsetY;
						}
					}
				}
				else if( srcCellX == tarCellX && srcCellY != tarCellZ )
				{
					if( ( cellFlags[ srcCellX ][ srcCellY ] & 0x2 ) != 0 || ( cellFlags[ srcCellX ][ srcCellY + 1 ] & 0x2 ) != 0 )
					{
						moveX	= 49152 - margin - 1 - srcOffsetX;
					}
				}
				else if( srcCellX != tarCellX && srcCellY == tarCellZ )
				{
					if( ( cellFlags[ srcCellX ][ srcCellY ] & 0x4 ) != 0 || ( cellFlags[ srcCellX - 1 ][ srcCellY ] & 0x4 ) != 0 )
					{
						moveZ	= margin - srcOffsetY;
					}
				}
			}
			break;

			// Near a -X wall, the mover ends at x offset margin.
			case 0x8:
			{
				if( ( cellFlags[ tarCellX ][ tarCellZ ] & 0x8 ) != 0 )
				{
					moveX	= margin - srcOffsetX;
				}
			}
			break;

			// Same corner logic for -X and +Y, with the neighbouring cell taken at x - 1.
			case 0x9:
			{
				if( srcCellX == tarCellX && srcCellY == tarCellZ )
				{
					if( ( cellFlags[ srcCellX ][ srcCellY ] & 0x8 ) == 0 && ( cellFlags[ srcCellX ][ srcCellY ] & 0x1 ) == 0 )
					{
						if( ( cellFlags[ srcCellX ][ srcCellY + 1 ] & 0x8 ) == 0 && ( cellFlags[ srcCellX - 1 ][ srcCellY ] & 0x1 ) == 0 )
						{
							break;
						}
						if( heading >= 12 && heading <= 24 )
						{
							if( srcOffsetX + dx + srcOffsetY + dz <= 49152 )
							{
								if( ( cellFlags[ srcCellX - 1 ][ srcCellY ] & 0x1 ) != 0 )
								{
									moveZ	= 49152 - margin - 1 - srcOffsetY;
								}
							}
							else if( ( cellFlags[ srcCellX ][ srcCellY + 1 ] & 0x8 ) != 0 )
							{
								moveX	= margin - srcOffsetX;
							}
						}
						else if( heading >= 0 && heading <= 12 )
						{
							if( ( cellFlags[ srcCellX - 1 ][ srcCellY ] & 0x1 ) != 0 )
							{
								moveZ	= 49152 - margin - 1 - srcOffsetY;
							}
						}
						else if( heading >= 24 && heading <= 36 && ( cellFlags[ srcCellX ][ srcCellY + 1 ] & 0x8 ) != 0 )
						{
							moveX	= margin - srcOffsetX;
						}
					}
					else
					{
						if( ( cellFlags[ srcCellX ][ srcCellY ] & 0x8 ) != 0 )
						{
							moveX	= margin - srcOffsetX;
						}
						if( ( cellFlags[ srcCellX ][ srcCellY ] & 0x1 ) != 0 )
						{
							moveZ	= 49152 - margin - 1 - srcOffsetY;
						}
					}
				}
				else if( srcCellX == tarCellX && srcCellY != tarCellZ )
				{
					if( ( cellFlags[ srcCellX ][ srcCellY ] & 0x8 ) != 0 || ( cellFlags[ srcCellX ][ srcCellY - 1 ] & 0x8 ) != 0 )
					{
						moveX	= margin - srcOffsetX;
					}
				}
				else if( srcCellX != tarCellX && srcCellY == tarCellZ )
				{
					if( ( cellFlags[ srcCellX ][ srcCellY ] & 0x1 ) != 0 || ( cellFlags[ srcCellX + 1 ][ srcCellY ] & 0x1 ) != 0 )
					{
						moveZ	= 49152 - margin - 1 - srcOffsetY;
					}
				}
			}
			break;

			// Same corner logic for -X and -Y, with neighbours at x - 1 and y - 1.
			case 0xC:
			{
				if( srcCellX == tarCellX && srcCellY == tarCellZ )
				{
					if( ( cellFlags[ srcCellX ][ srcCellY ] & 0x8 ) == 0 && ( cellFlags[ srcCellX ][ srcCellY ] & 0x4 ) == 0 )
					{
						if( ( cellFlags[ srcCellX ][ srcCellY - 1 ] & 0x8 ) == 0 && ( cellFlags[ srcCellX - 1 ][ srcCellY ] & 0x4 ) == 0 )
						{
							break;
						}
						if( heading >= 24 && heading <= 36 )
						{
							if( srcOffsetX + dx - srcOffsetY - dz >= 0 )
							{
								if( ( cellFlags[ srcCellX ][ srcCellY - 1 ] & 0x8 ) != 0 )
								{
									moveX	= margin - srcOffsetX;
								}
							}
							else if( ( cellFlags[ srcCellX - 1 ][ srcCellY ] & 0x4 ) != 0 )
							{
								moveZ	= margin - srcOffsetY;
							}
						}
						else if( heading >= 12 && heading <= 24 )
						{
							if( ( cellFlags[ srcCellX ][ srcCellY - 1 ] & 0x8 ) != 0 )
							{
								moveX	= margin - srcOffsetX;
							}
						}
						else if( heading >= 36 && heading <= 48 && ( cellFlags[ srcCellX - 1 ][ srcCellY ] & 0x4 ) != 0 )
						{
							moveZ	= margin - srcOffsetY;
						}
					}
					else
					{
						if( ( cellFlags[ srcCellX ][ srcCellY ] & 0x8 ) != 0 )
						{
							moveX	= margin - srcOffsetX;
						}
						if( ( cellFlags[ srcCellX ][ srcCellY ] & 0x4 ) != 0 )
						{
							moveZ	= margin - srcOffsetY;
						}
					}
				}
				else if( srcCellX == tarCellX && srcCellY != tarCellZ )
				{
					if( ( cellFlags[ srcCellX ][ srcCellY ] & 0x8 ) != 0 || ( cellFlags[ srcCellX ][ srcCellY + 1 ] & 0x8 ) != 0 )
					{
						moveX	= margin - srcOffsetX;
					}
				}
				else if( srcCellX != tarCellX && srcCellY == tarCellZ )
				{
					if( ( cellFlags[ srcCellX ][ srcCellY ] & 0x4 ) != 0 || ( cellFlags[ srcCellX + 1 ][ srcCellY ] & 0x4 ) != 0 )
					{
						moveZ	= margin - srcOffsetY;
					}
				}
			}
			break;

			// No near border, or any other combination of bits: the move stays unchanged.
			default:
				break;
		}

		stepX	= moveX;
		stepZ	= moveZ;

		// True when either axis was shortened.
		return dx != moveX || dz != moveZ;
	}

	/**
	 * Applies turning, the use key and one step of movement from the held flags. Forward wins over
	 * back, back over left and left over right, so only one direction moves per frame; the move is
	 * clipped against walls, then the new cell is checked for a collectible.
	 */
	public static void movePlayer()
	{
		if( turnLeft )
		{
			// Wrapping snaps to the end rather than taking a modulo: with turnStep 2, heading 0
			// becomes 47, not 46.
			heading -= turnStep;
			if( heading < 0 )
			{
				heading	= 47;
			}
		}
		if( turnRight )
		{
			heading += turnStep;
			if( heading > 47 )
			{
				heading	= 0;
			}
		}
		if( interact )
		{
			interact	= false;
			touchCell( posX / 49152, posY / 49152, heading );
		}

		int dir	= heading;
		if( moveForward )
		{
			dir	= ( dir + 0 ) % 48;
		}
		else if( moveBack )
		{
			dir	= ( dir + 24 ) % 48;
		}
		else if( moveLeft )
		{
			dir	= ( dir + 36 ) % 48;
		}
		else
		{
			if( !moveRight )
			{
				return;
			}
			dir	= ( dir + 12 ) % 48;
		}
		// Keeps the position at least 20000 units from any closed side; at heading 0 with divisor
		// 3 the requested step is (5461, 0).
		clipMovement( posX, posY, dir, COS[ dir ] / speedDivisor, SIN[ dir ] / speedDivisor, 20000 );
		posX += stepX;
		posY += stepZ;
		// Checks the cell the player now stands in, so a collectible is taken on entering its
		// cell.
		if( pickupItemAt( posX / 49152, posY / 49152 ) )
		{
			score += 50;
			playSound( 8 );
			showMessage( new String[] { Engine3D.text( 40 ) }, 0xFFFFFF );
		}
	}

	public static boolean pickupItemAt( int cellX, int cellY )
	{
		// Takes the first matching slot only, nulls it and decrements itemsLeft.
		for( int i = 0; i < itemPositions.length; i++ )
		{
			if( itemPositions[ i ] != null && itemPositions[ i ][ 0 ] == cellX && itemPositions[ i ][ 1 ] == cellY )
			{
				itemPositions[ i ]	= null;
				itemsLeft--;
				return true;
			}
		}
		return false;
	}

	/**
	 * Projects the visible walls into the column buffers and builds the frame.
	 */
	public static void renderView()
	{
		int[][] lateral	= lateralOffset;
		int[][] persp	= perspectiveScale;
		int[] cos	= COS;
		int[] sin	= SIN;
		for( int row = 0; row < 8; row++ )
		{
			for( int col = 0; col < 8; col++ )
			{
				// Vector from the player to grid corner (col, row) in world units.
				long dz	= ( row + gridOriginY ) * 49152 - posY;
				long dx	= ( col + gridOriginX ) * 49152 - posX;
				// Depth along the heading and sideways offset, both in world units, because the
				// tables scale by 16384 and the shift removes it.
				long depth	= sin[ heading ] * dz + cos[ heading ] * dx >> 14;
				long side	= cos[ heading ] * dz - sin[ heading ] * dx >> 14;
				// A depth of 49152 (one cell) gives 12288, and the sideways offset is then scaled
				// to a quarter. Negative depths map into the range -16384 to 0, so corners behind
				// the player stay negative and projectWall skips faces with both ends behind.
				if( depth >= 0L )
				{
					persp[ row ][ col ]	= ( int ) ( ( depth << 14 ) / ( 16384L + depth ) );
				}
				else
				{
					persp[ row ][ col ]	= ( int ) ( ( depth << 14 ) / ( 16384L - depth ) );
				}
				lateral[ row ][ col ]	= ( int ) ( side * ( 16384 - persp[ row ][ col ] ) >> 14 );
			}
		}
		// Resets every column's depth to 16384, the no-wall value, before faces are projected.
		System.arraycopy( columnScale, 0, columnDepth, 0, 168 );
		byte[][][] walls	= wallDefs;
		for( int col = 0; col < 7; col++ )
		{
			for( int row = 0; row < 7; row++ )
			{
				int cellX	= col + gridOriginX;
				int cellY	= row + gridOriginY;
				if( cellX >= 0 && cellY >= 0 && cellY < mapHeight && cellX < mapWidth )
				{
					int cell	= cellFlags[ cellX ][ cellY ];
					// Heading bands choose the faces. The face that looks the same way as the
					// player is always tried, each side face only when its projected ends run the
					// right way (the sign of the lateral difference), and the face toward the
					// player is skipped. At heading 24, facing -X, the -X face (texture bits 16 to
					// 19, side 3) is drawn without the check.
					if( heading > 6 && heading < 42 )
					{
						if( heading >= 18 && heading <= 30 )
						{
							{
								int texture	= ( cell & 0xf0000 ) >> 16;
								if( texture != 0 )
								{
									// Key for cell (3, 5) on its -X face: 0x80305.
									int key	= cellX << 8 | cellY | 0x80000;
									// The top byte names the door definition; that side's byte 4
									// becomes the displacement passed as shift.
									int wallId	= ( cell & ~0xffffff ) >>> 24;
									byte shift;
									if( wallId != 0 && walls[ wallId ][ 3 ] != null )
									{
										shift	= walls[ wallId ][ 3 ][ 4 ];
									}
									else
									{
										shift	= 0;
									}
									projectWall( lateral[ row + 1 ][ col ], lateral[ row ][ col ], persp[ row + 1 ][ col ], persp[ row ][ col ], texture, shift, key, false );
								}
							}
							{
								int texture	= ( cell & 0xf000 ) >> 12;
								if( texture != 0 && lateral[ row ][ col + 1 ] - lateral[ row ][ col ] > 0 )
								{
									int key	= cellX << 8 | cellY | 0x40000;
									int wallId	= ( cell & ~0xffffff ) >>> 24;
									byte shift;
									if( wallId != 0 && walls[ wallId ][ 2 ] != null )
									{
										shift	= walls[ wallId ][ 2 ][ 4 ];
									}
									else
									{
										shift	= 0;
									}
									projectWallReversed( lateral[ row ][ col ], lateral[ row ][ col + 1 ], persp[ row ][ col ], persp[ row ][ col + 1 ], texture, shift, key, true );
								}
							}
							{
								int texture	= ( cell & 0xf0 ) >> 4;
								if( texture != 0 && lateral[ row + 1 ][ col + 1 ] - lateral[ row + 1 ][ col ] < 0 )
								{
									int key	= cellX << 8 | cellY | 0x10000;
									int wallId	= ( cell & ~0xffffff ) >>> 24;
									byte shift;
									if( wallId != 0 && walls[ wallId ][ 0 ] != null )
									{
										shift	= walls[ wallId ][ 0 ][ 4 ];
									}
									else
									{
										shift	= 0;
									}
									projectWall( lateral[ row + 1 ][ col + 1 ], lateral[ row + 1 ][ col ], persp[ row + 1 ][ col + 1 ], persp[ row + 1 ][ col ], texture,
											shift, key, true );
								}
							}
						}
						else if( heading > 30 && heading < 42 )
						{
							{
								int texture	= ( cell & 0xf000 ) >> 12;
								if( texture != 0 )
								{
									int key	= cellX << 8 | cellY | 0x40000;
									int wallId	= ( cell & ~0xffffff ) >>> 24;
									byte shift;
									if( wallId != 0 && walls[ wallId ][ 2 ] != null )
									{
										shift	= walls[ wallId ][ 2 ][ 4 ];
									}
									else
									{
										shift	= 0;
									}
									projectWall( lateral[ row ][ col ], lateral[ row ][ col + 1 ], persp[ row ][ col ], persp[ row ][ col + 1 ], texture, shift, key, false );
								}
							}
							{
								int texture	= ( cell & 0xf00 ) >> 8;
								if( texture != 0 && lateral[ row + 1 ][ col + 1 ] - lateral[ row ][ col + 1 ] > 0 )
								{
									int key	= cellX << 8 | cellY | 0x20000;
									int wallId	= ( cell & ~0xffffff ) >>> 24;
									byte shift;
									if( wallId != 0 && walls[ wallId ][ 1 ] != null )
									{
										shift	= walls[ wallId ][ 1 ][ 4 ];
									}
									else
									{
										shift	= 0;
									}
									projectWallReversed( lateral[ row ][ col + 1 ], lateral[ row + 1 ][ col + 1 ], persp[ row ][ col + 1 ], persp[ row + 1 ][ col + 1 ], texture,
											shift, key, false );
								}
							}
							{
								int texture	= ( cell & 0xf0000 ) >> 16;
								if( texture != 0 && lateral[ row + 1 ][ col ] - lateral[ row ][ col ] < 0 )
								{
									int key	= cellX << 8 | cellY | 0x80000;
									int wallId	= ( cell & ~0xffffff ) >>> 24;
									byte shift;
									if( wallId != 0 && walls[ wallId ][ 3 ] != null )
									{
										shift	= walls[ wallId ][ 3 ][ 4 ];
									}
									else
									{
										shift	= 0;
									}
									projectWall( lateral[ row + 1 ][ col ], lateral[ row ][ col ], persp[ row + 1 ][ col ], persp[ row ][ col ], texture, shift, key, false );
								}
							}
						}
						else if( heading > 6 && heading < 18 )
						{
							{
								int texture	= ( cell & 0xf0 ) >> 4;
								if( texture != 0 )
								{
									int key	= cellX << 8 | cellY | 0x10000;
									int wallId	= ( cell & ~0xffffff ) >>> 24;
									byte shift;
									if( wallId != 0 && walls[ wallId ][ 0 ] != null )
									{
										shift	= walls[ wallId ][ 0 ][ 4 ];
									}
									else
									{
										shift	= 0;
									}
									projectWall( lateral[ row + 1 ][ col + 1 ], lateral[ row + 1 ][ col ], persp[ row + 1 ][ col + 1 ], persp[ row + 1 ][ col ], texture,
											shift, key, true );
								}
							}
							{
								int texture	= ( cell & 0xf00 ) >> 8;
								if( texture != 0 && lateral[ row + 1 ][ col + 1 ] - lateral[ row ][ col + 1 ] > 0 )
								{
									int key	= cellX << 8 | cellY | 0x20000;
									int wallId	= ( cell & ~0xffffff ) >>> 24;
									byte shift;
									if( wallId != 0 && walls[ wallId ][ 1 ] != null )
									{
										shift	= walls[ wallId ][ 1 ][ 4 ];
									}
									else
									{
										shift	= 0;
									}
									projectWall( lateral[ row ][ col + 1 ], lateral[ row + 1 ][ col + 1 ], persp[ row ][ col + 1 ], persp[ row + 1 ][ col + 1 ], texture,
											shift, key, true );
								}
							}
							{
								int texture	= ( cell & 0xf0000 ) >> 16;
								if( texture != 0 && lateral[ row + 1 ][ col ] - lateral[ row ][ col ] < 0 )
								{
									int key	= cellX << 8 | cellY | 0x80000;
									int wallId	= ( cell & ~0xffffff ) >>> 24;
									byte shift;
									if( wallId != 0 && walls[ wallId ][ 3 ] != null )
									{
										shift	= walls[ wallId ][ 3 ][ 4 ];
									}
									else
									{
										shift	= 0;
									}
									projectWallReversed( lateral[ row + 1 ][ col ], lateral[ row ][ col ], persp[ row + 1 ][ col ], persp[ row ][ col ], texture, shift, key, true );
								}
							}
						}
					}
					else
					{
						{
							int texture	= ( cell & 0xf00 ) >> 8;
							if( texture != 0 )
							{
								int key	= cellX << 8 | cellY | 0x20000;
								int wallId	= ( cell & ~0xffffff ) >>> 24;
								byte shift;
								if( wallId != 0 && walls[ wallId ][ 1 ] != null )
								{
									shift	= walls[ wallId ][ 1 ][ 4 ];
								}
								else
								{
									shift	= 0;
								}
								projectWall( lateral[ row ][ col + 1 ], lateral[ row + 1 ][ col + 1 ], persp[ row ][ col + 1 ], persp[ row + 1 ][ col + 1 ], texture, shift,
										key, true );
							}
						}
						{
							int texture	= ( cell & 0xf000 ) >> 12;
							if( texture != 0 && lateral[ row ][ col + 1 ] - lateral[ row ][ col ] > 0 )
							{
								int key	= cellX << 8 | cellY | 0x40000;
								int wallId	= ( cell & ~0xffffff ) >>> 24;
								byte shift;
								if( wallId != 0 && walls[ wallId ][ 2 ] != null )
								{
									shift	= walls[ wallId ][ 2 ][ 4 ];
								}
								else
								{
									shift	= 0;
								}
								projectWall( lateral[ row ][ col ], lateral[ row ][ col + 1 ], persp[ row ][ col ], persp[ row ][ col + 1 ], texture, shift, key, false );
							}
						}
						{
							int texture	= ( cell & 0xf0 ) >> 4;
							if( texture != 0 && lateral[ row + 1 ][ col + 1 ] - lateral[ row + 1 ][ col ] < 0 )
							{
								int key	= cellX << 8 | cellY | 0x10000;
								int wallId	= ( cell & ~0xffffff ) >>> 24;
								byte shift;
								if( wallId != 0 && walls[ wallId ][ 0 ] != null )
								{
									shift	= walls[ wallId ][ 0 ][ 4 ];
								}
								else
								{
									shift	= 0;
								}
								projectWallReversed( lateral[ row + 1 ][ col + 1 ], lateral[ row + 1 ][ col ], persp[ row + 1 ][ col + 1 ], persp[ row + 1 ][ col ], texture, shift,
										key, false );
							}
						}
					}
				}
			}
		}
		short[] buffer	= frameBuffer;
		short[] sky	= skyRow;
		// Eight copies of 2856 pixels fill 22848 = 136 × 168, the whole buffer.
		System.arraycopy( sky, 0, buffer, 0, 2856 );
		System.arraycopy( sky, 0, buffer, 2856, 2856 );
		System.arraycopy( sky, 0, buffer, 5712, 2856 );
		System.arraycopy( sky, 0, buffer, 8568, 2856 );
		System.arraycopy( sky, 0, buffer, 11424, 2856 );
		System.arraycopy( sky, 0, buffer, 14280, 2856 );
		System.arraycopy( sky, 0, buffer, 17136, 2856 );
		System.arraycopy( sky, 0, buffer, 19992, 2856 );
		if( Engine3D.lowDetail == 0 )
		{
			for( int col = 0; col < 168; col++ )
			{
				// Half-height in pixels from depth: depth 12288 gives 32, a depth near 16384 gives
				// 0, and anything above 68 is clamped.
				int height	= 128 - ( columnDepth[ col ] >> 7 );
				// With t stepping by 1024, t / scale runs through 32 texels over the unclamped
				// height: at height 16, every second texel. A very near wall at height 100 keeps
				// scale 3200 but draws only 68 rows, reaching texel 21, so only the middle of the
				// texture shows.
				int scale	= height << 5;
				int texX	= columnOffset[ col ] << 5;
				short[] left	= wallTexLeft[ columnTexture[ col ] ];
				short[] right	= wallTexRight[ columnTexture[ col ] ];
				if( height > 68 )
				{
					height	= 68;
				}
				if( height < 0 )
				{
					height	= 0;
				}
				// Half-height 68 picks entry 22, the last one.
				int mask	= shadeMasks[ height / 3 ] | 0xfff;
				int limit	= height << 10;
				// Starts at the column's middle: the left table fills rows 67 down to 0, and the
				// right table fills rows 68 up to 135.
				int up	= col * 136 + 68;
				int down	= up - 1;
				for( int t = 0; t < limit; t += 1024 )
				{
					int index	= texX + t / scale;
					up--;
					down++;
					buffer[ up ]	= ( short ) ( left[ index ] & mask );
					buffer[ down ]	= ( short ) ( right[ index ] & mask );
				}
			}
		}
		else
		{
			// low detail: every second column, drawn twice
			for( int col = 0; col < 168; col += 2 )
			{
				int height	= 128 - ( columnDepth[ col ] >> 7 );
				int scale	= height << 5;
				int texX	= columnOffset[ col ] << 5;
				short[] left	= wallTexLeft[ columnTexture[ col ] ];
				short[] right	= wallTexRight[ columnTexture[ col ] ];
				if( height > 68 )
				{
					height	= 68;
				}
				if( height < 0 )
				{
					height	= 0;
				}
				int mask	= shadeMasks[ height / 3 ] | 0xfff;
				int limit	= height << 10;
				int up	= col * 136 + 68;
				// The same texels also go into the next column.
				int upNext	= up + 136;
				int down	= up - 1;
				int downNext	= upNext - 1;
				for( int t = 0; t < limit; t += 1024 )
				{
					int index	= texX + t / scale;
					up--;
					upNext--;
					down++;
					downNext++;
					buffer[ up ]	= buffer[ upNext ]	= ( short ) ( left[ index ] & mask );
					buffer[ down ]	= buffer[ downNext ]	= ( short ) ( right[ index ] & mask );
				}
			}
		}
		// Sprites are drawn after the walls so they can depth-test against columnDepth.
		spriteCount	= 0;
		Entity[] entities	= stage.getEntities();
		int count	= stage.getEntityCount();
		targetIndex	= -1;
		for( int i = 0; i < count; i++ )
		{
			Entity entity	= entities[ i ];
			// Kinds 2 and 3 go through drawProjectile; every other kind goes through drawSprite.
			if( entity.getKind() != 3 && entity.getKind() != 2 )
			{
				drawSprite( entity );
			}
			else
			{
				drawProjectile( entity );
			}
		}
	}

	/**
	 * Advances the doors that are opening or closing.
	 */
	public static void updateEffects()
	{
		byte[][][] walls	= wallDefs;
		byte[][] effects	= activeEffects;
		for( int i = 0; i < activeEffectCountValue; i++ )
		{
			byte[] effect	= effects[ i ];
			// The partner face on the other side, found through bytes 2 and 1, moves in step with
			// this one.
			byte[] linked	= walls[ effect[ 2 ] ][ effect[ 1 ] ];
			byte displacement	= effect[ 4 ];
			// A direction of 0 means the entry is still and is skipped.
			if( effect[ 5 ] != 0 )
			{
				if( displacement == 23 )
				{
					// closing again: restore the walls and push the player out
					byte x	= effect[ 6 ];
					byte y	= effect[ 7 ];
					// Puts the blocking bits of byte 0 back into both cells before the door starts
					// closing.
					cellFlags[ x ][ y ]	= cellFlags[ x ][ y ] | effect[ 0 ];
					byte linkedX	= linked[ 6 ];
					byte linkedY	= linked[ 7 ];
					cellFlags[ linkedX ][ linkedY ]	= cellFlags[ linkedX ][ linkedY ] | linked[ 0 ];
					// A zero step with the restored walls pushes the player out to 20000 units
					// from them.
					clipMovement( posX, posY, heading, 0, 0, 20000 );
					posX += stepX;
					posY += stepZ;
				}
				// Both entries share the new displacement, so both faces draw with the same shift.
				byte next	= ( byte ) ( displacement + effect[ 5 ] );
				effect[ 4 ]	= next;
				linked[ 4 ]	= next;
				// Fully closed: the entry is swap-removed from the active list, and i is stepped
				// back so that the entry moved into slot i is processed this frame.
				if( next == 0 )
				{
					effect[ 5 ]	= 0;
					activeEffectCountValue--;
					effects[ i ]	= effects[ activeEffectCountValue ];
					effects[ activeEffectCountValue ]	= null;
					i--;
				}
				else if( next == 23 )
				{
					effect[ 5 ]	= 0;
					byte x	= effect[ 6 ];
					byte y	= effect[ 7 ];
					cellFlags[ x ][ y ]	= ( cellFlags[ x ][ y ] | effect[ 0 ] ) & ~effect[ 0 ];
					byte linkedX	= linked[ 6 ];
					byte linkedY	= linked[ 7 ];
					cellFlags[ linkedX ][ linkedY ]	= cellFlags[ linkedX ][ linkedY ] & ~linked[ 0 ];
					activeEffectCountValue--;
					effects[ i ]	= effects[ activeEffectCountValue ];
					effects[ activeEffectCountValue ]	= null;
					i--;
				}
			}
		}
	}

	/**
	 * Handles the use key on a cell: level exit, or the door on the side faced.
	 */
	public static void touchCell( int cellX, int cellY, int ang )
	{
		// Standing in the exit cell ends the level: health is added to the score and the summary
		// message shows; stateTimer restarts for the closing animation.
		if( cellX == exitX && cellY == exitY )
		{
			gameState	= 2;

			score += health;
			showMessage( new String[]
						 {
							 Engine3D.text( 32 ),
							 "", Engine3D.text( 48 )
							 + Integer.toString( score ), Engine3D.text( 49 )
							 + Integer.toString( pickupCount ), Engine3D.text( 50 )
							 + Integer.toString( itemPositions.length - itemsLeft ) + "/"
							 + Integer.toString( itemPositions.length )
						 }, 0xFFCC33 );
			stateTimer	= 0;
			return;
		}

		byte [][][] walls = wallDefs;
		// Cells without a door definition ignore the use key.
		int wallId	= ( cellFlags[ cellX ][ cellY ] & ~0xffffff ) >>> 24;
		if( wallId == 0 ) return;

		byte[] result = null;

		// Uses the same heading bands as renderView, so the door affected is the face the player
		// is looking at.
		if( ang > 6 && ang < 42 )
		{
			if( ang >= 18 && ang <= 30 )
			{
				result	= walls[ wallId ][ 3 ];
			}
			else if( ang > 30 && ang < 42 )
			{
				result	= walls[ wallId ][ 2 ];
			}
			else if( ang > 6 && ang < 18 )
			{
				result	= walls[ wallId ][ 0 ];
			}
		}
		else
		{
			result	= walls[ wallId ][ 1 ];
		}

		if( result != null )
		{
			// Only a closed door (0) or a fully open one (23) responds; a moving door ignores the
			// key.
			byte data	= result[ 4 ];

			if( data == 0 )
			{
				// A door with key bits needs at least one matching bit in keyFlags. For byte 3 =
				// 4, flagToIndex gives 2, so text 38 and colour flagColors[2] are used.
				if( result[ 3 ] != 0 && ( result[ 3 ] & keyFlags ) == 0 )
				{
					playSound( 5 );
					showMessage(
					new String[]
					{
						Engine3D.text( 34 ),
						Engine3D.text( 35 ),
						Engine3D.text( 36 + flagToIndex[ result[ 3 ] ] )
					}, flagColors[ flagToIndex[ result[ 3 ] ] ] );
				}
				else
				{
					playSound( 7 );
					// Starts opening and registers the entry with updateEffects.
					result[ 5 ]	= 1;
					activeEffects[ activeEffectCountValue++ ]	= result;
				}
			}
			else if( data == 23 )
			{
				playSound( 6 );
				// Starts closing from fully open.
				result[ 5 ]	= -1;
				activeEffects[ activeEffectCountValue++ ]	= result;
			}

		}
	}

	/**
	 * Draws an entity of kind 2 or 3 as a flat sprite, depth-tested per column.
	 */
	public static void drawProjectile( Entity entity )
	{
		// Endpoints are already projected: x in lateral units (128 per column from the centre) and
		// z in the perspective depth that columnDepth holds.
		int x1	= entity.startPoint[ 0 ];
		int x2	= entity.endPoint[ 0 ];
		int z1	= entity.startPoint[ 1 ];
		int z2	= entity.endPoint[ 1 ];
		int texW	= entity.getTextureWidth();
		int texH	= entity.getTextureHeight();
		if( z1 < 0 && z2 < 0 )
		{
			return;
		}
		int dx	= x1 - x2;
		int dz	= z1 - z2;
		long slope	= 0L;
		if( dx != 0 )
		{
			// Depth change per 128 lateral units, scaled by 16384, so that depth can be
			// interpolated per column from z1.
			slope	= ( dz << 14 ) / dx;
		}
		int left	= x1 >> 7;
		int right	= x2 >> 7;
		int step	= 0;
		if( left > 84 )
		{
			return;
		}
		// 128 times the number of columns per texel; the texel column is (step - 1) × 128 /
		// colsPerTexel.
		int colsPerTexel	= ( right - left << 7 ) / texW;
		// Pixel height follows the on-screen width and the entity's height-to-width ratio.
		int height	= ( right - left ) * entity.getHeight() / entity.getWidth();
		if( right > 84 )
		{
			right	= 84;
		}
		if( left < -84 )
		{
			// Columns cut off on the left still count in step, so the texture and depth stay
			// aligned: for left = -100, the first drawn column gets step 16.
			step	= -left - 85;
			left	= -84;
		}
		short[] pixels	= entity.getPixels();
		short[] buffer	= frameBuffer;
		// Low detail, except for kind 2: every fourth column is computed and written into four
		// neighbouring columns.
		if( Engine3D.lowDetail != 0 && entity.getKind() != 2 )
		{
			right -= 3;
			for( int col = left; col < right; col += 4 )
			{
				step += 4;
				int depth	= ( int ) ( z1 + ( slope * step >> 7 ) );
				if( depth > 0 && depth < columnDepth[ col + 84 ] )
				{
					// Kind 2 sits 5 rows above its base and the other kinds 5 rows below, a 10-row
					// difference between kinds.
					int top	= 128 - ( depth >> 7 ) + 5;
					int extra;
					if( top > 68 )
					{
						// When the base falls past the view, the overflow is kept so the visible
						// part still lines up with the texture.
						extra	= top - 68;
						top	= 68;
					}
					else
					{
						extra	= 0;
					}
					int texX	= ( step - 1 << 7 ) / colsPerTexel;
					if( height > 67 + top + extra )
					{
						height	= 67 + top + extra;
					}
					int start	= top - height + extra;
					int end	= ( top - start ) * texH;
					// 11491 = 84 × 136 + 67, so p0 starts at row 67 + start of buffer column col +
					// 84.
					int p0	= 11491 + start + col * 136;
					int p1	= p0 + 136;
					int p2	= p1 + 136;
					int p3	= p2 + 136;
					for( int t = 0; t < end; t += texH )
					{
						// Rows step through the texture in proportion: row t / height of texH, and
						// texel 0 is transparent.
						short pixel	= pixels[ texX + t / height * texW ];
						if( pixel != 0 )
						{
							buffer[ p3 ]	= pixel;
							buffer[ p2 ]	= pixel;
							buffer[ p1 ]	= pixel;
							buffer[ p0 ]	= pixel;
						}
						p0++;
						p1++;
						p2++;
						p3++;
					}
				}
			}
			return;
		}
		for( int col = left; col < right; col++ )
		{
			step++;
			int depth	= ( int ) ( z1 + ( slope * step >> 7 ) );
			if( depth > 0 && depth < columnDepth[ col + 84 ] )
			{
				int top;
				if( entity.getKind() == 2 )
				{
					top	= 128 - ( depth >> 7 ) - 5;
				}
				else
				{
					top	= 128 - ( depth >> 7 ) + 5;
				}
				int extra;
				if( top > 68 )
				{
					extra	= top - 68;
					top	= 68;
				}
				else
				{
					extra	= 0;
				}
				int texX	= ( step - 1 << 7 ) / colsPerTexel;
				if( height > 67 + top + extra )
				{
					height	= 67 + top + extra;
				}
				int start	= top - height + extra;
				int end	= ( top - start ) * texH;
				int p0	= 11491 + start + col * 136;
				for( int t = 0; t < end; t += texH )
				{
					short pixel	= pixels[ texX + t / height * texW ];
					if( pixel != 0 )
					{
						buffer[ p0 ]	= pixel;
					}
					p0++;
				}
			}
		}
	}

	/**
	 * Draws a standing sprite, picks the weapon target and records the
	 * billboards that cover more than one column past their middle.
	 */
	public static void drawSprite( Entity entity )
	{
		int hits	= 0;
		int x1	= entity.startPoint[ 0 ];
		int x2	= entity.endPoint[ 0 ];
		int z1	= entity.startPoint[ 1 ];
		int z2	= entity.endPoint[ 1 ];
		int texW	= entity.getTextureWidth();
		int texH	= entity.getTextureHeight();
		if( z1 < 0 && z2 < 0 )
		{
			return;
		}
		int dx	= x1 - x2;
		int dz	= z1 - z2;
		long slope	= 0L;
		if( dx != 0 )
		{
			slope	= ( dz << 14 ) / dx;
		}
		int left	= x1 >> 7;
		int right	= x2 >> 7;
		int step	= 0;
		if( left > 84 )
		{
			return;
		}
		int colsPerTexel	= ( right - left << 7 ) / texW;
		int height	= ( right - left ) * entity.getHeight() / entity.getWidth();
		if( right > 84 )
		{
			right	= 84;
		}
		if( left < -84 )
		{
			step	= -left - 85;
			left	= -84;
		}
		short[] pixels	= entity.getPixels();
		short[] buffer	= frameBuffer;
		// slot[2] and slot[3] give the column range from -84 to 83 over which a kind-1 sprite
		// becomes the weapon target.
		int[] slot	= Stage.slotInfo( Stage.selectedWeapon() );
		// Low detail, except for kind 0: every second column is computed and drawn twice.
		if( Engine3D.lowDetail != 0 && entity.getKind() != 0 )
		{
			right--;
			int middle	= left + ( right - left ) / 2;
			for( int col = left; col < right; col += 2 )
			{
				step += 2;
				int depth	= ( int ) ( z1 + ( slope * step >> 7 ) );
				if( depth > 0 && depth < columnDepth[ col + 84 ] )
				{
					if( col >= middle )
					{
						hits++;
					}
					if( col >= slot[ 2 ] && col < slot[ 3 ] && entity.getKind() == 1 )
					{
						targetIndex	= entity.getId();
					}
					int top	= 128 - ( depth >> 7 );
					int extra;
					if( top > 68 )
					{
						extra	= top - 68;
						top	= 68;
					}
					else
					{
						extra	= 0;
					}
					int texX	= ( step - 1 << 7 ) / colsPerTexel;
					if( height > 68 + top - 1 + extra )
					{
						height	= 68 + top - 1 + extra;
					}
					int start	= top - height + extra;
					int end	= ( top - start ) * texH;
					int p0	= 11491 + start + col * 136;
					int p1	= p0 + 136;
					if( lampOn )
					{
						for( int t = 0; t < end; t += texH )
						{
							// ORing 0xf00 turns a transparent texel 0 into 3840, so that value is
							// the one skipped.
							short pixel	= ( short ) ( pixels[ texX + t / height * texW ] | 0xf00 );
							if( pixel != 3840 )
							{
								buffer[ p1 ]	= pixel;
								buffer[ p0 ]	= pixel;
							}
							p0++;
							p1++;
						}
						continue;
					}
					for( int t = 0; t < end; t += texH )
					{
						short pixel	= pixels[ texX + t / height * texW ];
						if( pixel != 0 )
						{
							buffer[ p1 ]	= pixel;
							buffer[ p0 ]	= pixel;
						}
						p0++;
						p1++;
					}
				}
			}
		}
		else
		{
			int middle	= left + ( right - left ) / 2;
			for( int col = left; col < right; col++ )
			{
				step++;
				int depth	= ( int ) ( z1 + ( slope * step >> 7 ) );
				if( depth > 0 && depth < columnDepth[ col + 84 ] )
				{
					// Counts visible columns at or past the sprite's middle; only kind-1 sprites
					// are counted here.
					if( col >= middle && entity.getKind() == 1 )
					{
						hits++;
					}
					if( col >= slot[ 2 ] && col < slot[ 3 ] && entity.getKind() == 1 )
					{
						targetIndex	= entity.getId();
					}
					int top	= 128 - ( depth >> 7 );
					int extra;
					if( top > 68 )
					{
						extra	= top - 68;
						top	= 68;
					}
					else
					{
						extra	= 0;
					}
					int texX	= ( step - 1 << 7 ) / colsPerTexel;
					if( height > 68 + top - 1 + extra )
					{
						height	= 68 + top - 1 + extra;
					}
					int start	= top - height + extra;
					int end	= ( top - start ) * texH;
					int p0	= 11491 + start + col * 136;
					// far sprites are darkened
					int mask	= 45055;
					// A half-height of 42 or more (a depth below 11136) draws texels unchanged;
					// farther ones are ANDed with 45055, which is 0xAFFF.
					if( top >= 42 )
					{
						for( int t = 0; t < end; t += texH )
						{
							short pixel	= pixels[ texX + t / height * texW ];
							if( pixel != 0 )
							{
								buffer[ p0 ]	= pixel;
							}
							p0++;
						}
						continue;
					}
					for( int t = 0; t < end; t += texH )
					{
						short pixel	= ( short ) ( pixels[ texX + t / height * texW ] & mask );
						if( pixel != 0 )
						{
							buffer[ p0 ]	= pixel;
						}
						p0++;
					}
				}
			}
		}
		// Two or more visible columns past the middle record the billboard, up to the 8 slots.
		if( hits > 1 && entity.getKind() == 1 && spriteCount < 8 )
		{
			highlightedSprites[ spriteCount++ ]	= ( Billboard ) entity;
		}
	}

	/**
	 * Projects a wall segment into the column buffers, left to right.
	 */
	public static void projectWall( int x1, int x2, int z1, int z2, int texture, int shift, int key, boolean fromLeft )
	{
		if( z1 < 0 && z2 < 0 )
		{
			return;
		}
		// A shift of 24 hides the whole face.
		if( shift == 24 )
		{
			return;
		}
		int step	= 0;
		int dx	= x1 - x2;
		int dz	= z1 - z2;
		long slope	= 0L;
		if( dx != 0 )
		{
			slope	= ( dz << 14 ) / dx;
		}
		int left	= x1 >> 7;
		int right	= x2 >> 7;
		if( left <= 84 && right - left >= 1 )
		{
			// Columns hidden by the door: a 48-column face with shift 12 loses 24, cut from the
			// left when fromLeft is true and from the right otherwise.
			int hidden	= ( right - left ) * shift / 24;
			// Maps the face's span onto 64 texel columns: for a 32-column span texScale is 64, and
			// texStep 16 gives texel 32.
			int texScale	= ( right - left << 7 ) / 64;
			if( fromLeft )
			{
				left += hidden;
			}
			else
			{
				right -= hidden;
			}
			if( right > 84 )
			{
				right	= 84;
			}
			if( left < -84 )
			{
				// Columns cut off on the left still advance step: for left = -100 the first drawn
				// column gets step 16.
				step	= -left - 85;
				left	= -84;
			}
			// When cutting from the left, the hidden count goes into the depth step so depth stays
			// true; otherwise it goes into the texel step, so the texture slides with the door.
			int texStep	= step + 1;
			if( fromLeft )
			{
				step += hidden;
			}
			else
			{
				texStep += hidden;
			}
			// Includes the right column unless it is 84, which lies past buffer column 167.
			int end	= right < 84 ? right + 1 : right;
			for( int col = left; col < end; col++ )
			{
				step++;
				texStep++;
				long depth	= z1 + ( slope * step >> 7 );
				// Writes only where the face is in front of the player and nearer than the stored
				// value.
				if( depth > 0L && depth < columnDepth[ col + 84 ] )
				{
					int index	= col + 84;
					columnDepth[ index ]	= ( int ) depth;
					columnTexture[ index ]	= texture;
					columnOffset[ index ]	= ( texStep << 7 ) / texScale % 64;
					columnFlags[ index ]	= key;
				}
			}
		}
	}

	/**
	 * Projects a wall segment into the column buffers, right to left.
	 */
	public static void projectWallReversed( int x1, int x2, int z1, int z2, int texture, int shift, int key, boolean fromRight )
	{
		if( z2 < 0 && z1 < 0 )
		{
			return;
		}
		if( shift == 24 )
		{
			return;
		}
		int texPos	= 0;
		int dx	= x2 - x1;
		int dz	= z2 - z1;
		long slope	= 0L;
		if( dx != 0 )
		{
			slope	= ( dz << 14 ) / dx;
		}
		int right	= x2 >> 7;
		int left	= x1 >> 7;
		// Skips faces that lie wholly left of the view or span less than one column.
		if( right >= -85 && right - left >= 1 )
		{
			int hidden	= ( right - left ) * shift / 24;
			int texScale	= ( right - left << 7 ) / 64;
			if( fromRight )
			{
				right -= hidden;
			}
			else
			{
				left += hidden;
			}
			if( left < -85 )
			{
				left	= -85;
			}
			// Columns beyond 83 are not drawn but still advance texPos, so the texture stays
			// aligned.
			if( right > 83 )
			{
				texPos	= right - 83;
				right	= 83;
			}
			// The left column is included only when left is positive.
			int end	= left > 0 ? left - 1 : left;
			int step;
			if( fromRight )
			{
				step	= texPos + hidden;
			}
			else
			{
				step	= texPos;
				texPos += hidden;
			}
			for( int col = right; col > end; col-- )
			{
				step++;
				// Interpolates back from z2, the right end, one column per step.
				long depth	= z2 - ( slope * step >> 7 );
				if( depth > 0L && depth < columnDepth[ col + 84 ] )
				{
					int index	= col + 84;
					columnDepth[ index ]	= ( int ) depth;
					// Texels are mirrored (63 - offset) so this face reads the same way round as
					// one drawn left to right.
					columnOffset[ index ]	= 63 - ( texPos << 7 ) / texScale % 64;
					columnTexture[ index ]	= texture;
					columnFlags[ index ]	= key;
				}
				texPos++;
			}
		}
	}

	/**
	 * Picks the first cell of the 7x7 window drawn in front of the player.
	 */
	public static void computeGridOrigin()
	{
		int offsetY	= 0;
		int offsetX	= 0;
		if( heading < 46 && heading > 1 )
		{
			if( heading >= 2 && heading <= 5 )
			{
				offsetY	= -2;
				offsetX	= -1;
			}
			else if( heading >= 6 && heading <= 9 )
			{
				offsetY	= -1;
				offsetX	= -2;
			}
			else if( heading >= 10 && heading <= 13 )
			{
				offsetY	= 0;
				offsetX	= -3;
			}
			else if( heading >= 14 && heading <= 17 )
			{
				offsetY	= -1;
				offsetX	= -4;
			}
			else if( heading >= 18 && heading <= 21 )
			{
				offsetY	= -2;
				offsetX	= -5;
			}
			else if( heading >= 22 && heading <= 25 )
			{
				offsetY	= -3;
				offsetX	= -6;
			}
			else if( heading >= 26 && heading <= 29 )
			{
				offsetY	= -4;
				offsetX	= -5;
			}
			else if( heading >= 30 && heading <= 33 )
			{
				offsetY	= -5;
				offsetX	= -4;
			}
			else if( heading >= 34 && heading <= 37 )
			{
				offsetY	= -6;
				offsetX	= -3;
			}
			else if( heading >= 38 && heading <= 41 )
			{
				offsetY	= -5;
				offsetX	= -2;
			}
			else if( heading >= 42 && heading <= 45 )
			{
				offsetY	= -4;
				offsetX	= -1;
			}
		}
		else
		{
			offsetY	= -3;
			offsetX	= 0;
		}
		gridOriginY	= posY / 49152 + offsetY;
		gridOriginX	= posX / 49152 + offsetX;
	}

	/**
	 * Flips a gauge's active flag and applies its side effect; switching on needs a positive
	 * amount, while switching off always works. Gauge 2 on sets speedDivisor 2 and turnStep 2, and
	 * off restores 3 and 1; gauge 3 drives lampOn.
	 */
	public static void toggleGauge( int index )
	{
		if( gauges[ index ][ 1 ] == 1 )
		{
			gauges[ index ][ 1 ]	= 0;
			if( index == 2 )
			{
				speedDivisor	= 3;
				turnStep	= 1;
			}
			else if( index == 3 )
			{
				lampOn	= false;
			}
		}
		else if( hasGauge( index ) )
		{
			gauges[ index ][ 1 ]	= 1;
			if( index == 2 )
			{
				speedDivisor	= 2;
				turnStep	= 2;
			}
			else if( index == 3 )
			{
				lampOn	= true;
			}
		}
	}

	public static boolean hasGauge( int index )
	{
		return gauges[ index ][ 0 ] > 0;
	}

	/**
	 * Applies a picked up item; returns false when it is of no use now.
	 */
	public static boolean applyPickup( Item item )
	{
		switch( item.getType() )
		{
			case 0:
				// Full health refuses the item; otherwise +25, capped: 90 becomes 100.
				if( health == 100 )
				{
					return false;
				}
				health += 25;
				health	= Math.min( health, 100 );
				return true;
			case 1:
				// Gauge items refill to the cap and are refused when already full.
				if( gauges[ 0 ][ 0 ] == 100 )
				{
					return false;
				}
				gauges[ 0 ][ 0 ]	= 100;
				return true;
			case 2:
				if( gauges[ 2 ][ 0 ] == 600 )
				{
					return false;
				}
				gauges[ 2 ][ 0 ]	= 600;
				return true;
			case 3:
				if( gauges[ 3 ][ 0 ] == 600 )
				{
					return false;
				}
				gauges[ 3 ][ 0 ]	= 600;
				return true;
			case 4:
				// Adds to the store, capped at 200: 150 plus 100 gives 200.
				if( gauges[ 1 ][ 0 ] == 200 )
				{
					return false;
				}
				gauges[ 1 ][ 0 ] += 100;
				gauges[ 1 ][ 0 ]	= Math.min( gauges[ 1 ][ 0 ], 200 );
				return true;
			case 5:
				if( gauges[ 1 ][ 0 ] == 200 )
				{
					return false;
				}
				gauges[ 1 ][ 0 ] += 200;
				gauges[ 1 ][ 0 ]	= Math.min( gauges[ 1 ][ 0 ], 200 );
				return true;
			case 6:
				return Stage.giveWeapon( 0 );
			case 7:
				return Stage.giveWeapon( 1 );
			case 8:
				return Stage.giveWeapon( 2 );
			case 9:
				return Stage.giveWeapon( 3 );
			case 10:
				return Stage.giveWeapon( 4 );
			case 11:
				return Stage.giveAmmo( 0 );
			case 12:
				return Stage.giveAmmo( 1 );
			case 13:
				return Stage.giveAmmo( 2 );
			case 14:
				return Stage.giveAmmo( 3 );
			case 15:
				return Stage.giveAmmo( 4 );
			case 16:
				// A key already held is refused so that the item stays in place.
				if( ( keyFlags & 1 ) != 0 )
				{
					return false;
				}
				keyFlags |= 1;
				return true;
			case 17:
				if( ( keyFlags & 2 ) != 0 )
				{
					return false;
				}
				keyFlags |= 2;
				return true;
			case 18:
				if( ( keyFlags & 4 ) != 0 )
				{
					return false;
				}
				keyFlags |= 4;
				return true;
			case 19:
				if( ( keyFlags & 8 ) != 0 )
				{
					return false;
				}
				keyFlags |= 8;
				return true;
			case 20:
				// Score items scale with the level group and the difficulty: level 4 at difficulty
				// 1 gives 250 × 2 × 2 = 1000.
				score += 250 * ( level / 3 + 1 ) * ( difficulty + 1 );
				pickupCount++;
				return true;
			case 21:
				score += 500 * ( level / 3 + 1 ) * ( difficulty + 1 );
				pickupCount++;
				return true;
			case 22:
				score += 1000 * ( level / 3 + 1 ) * ( difficulty + 1 );
				pickupCount++;
				return true;
			// Unknown types are accepted.
			default:
				return true;
		}
	}

	/**
	 * Positive damage flashes the view and, unless invulnerable, costs that much score, floored at
	 * 0. Then gauge 1 halves the damage (15 becomes 7) and health drops, and reaching zero starts
	 * game over. A negative amount skips the flash and the score and raises health instead, with
	 * no cap here.
	 */
	public static void takeDamage( int amount )
	{
		if( amount > 0 )
		{
			hurtFlash	= true;
			if( invulnerable )
			{
				return;
			}
			score -= amount;
			if( score < 0 )
			{
				score	= 0;
			}
		}
		if( gauges[ 1 ][ 1 ] == 1 )
		{
			amount /= 2;
		}
		health -= amount;
		if( health <= 0 )
		{
			health	= 0;
			gameState	= 3;
			stateTimer	= 0;
			showMessage( new String[] { Engine3D.text( 31 ) }, 0xFFFFFF );
		}
	}

	/**
	 * Drops the level and view data; renderView and the level methods need a new canvas and a
	 * fresh level load afterwards.
	 */
	public static final void releaseResources()
	{
		cellFlags	= null;
		wallDefs	= null;
		cellTagB	= null;
		cellTagC	= null;
		cellTagA	= null;
		stage	= null;
		stage	= null;
		skyRow	= null;
		columnOffset	= null;
		frameBuffer	= null;
		columnTexture	= null;
		columnScale	= null;
		columnFlags	= null;
		columnDepth	= null;
		spriteFrames	= null;
		wallTexRight	= null;
		wallTexLeft	= null;
	}

	public static final void showMessage( String[] lines, int color )
	{
		// Twenty paints, since drawMessage counts down once per paint.
		messageTimer	= 20;
		messageColor	= color;
		messageLines	= lines;
	}

	public static final void playSound( int index )
	{
		// Plays only when the engine's sound setting is on.
		if( Engine3D.soundEnabled )
		{
			sounds[ index ].play( 1 );
		}
	}

}
