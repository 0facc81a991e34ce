/*
 * Runs a level of a first-person tile-maze shooter on a 128x128 full-screen canvas, with its state
 * held in static fields. newGame or loadGame builds the canvas, fills the map arrays (mapFlags,
 * wallDefs, pickupCells) and the texture and sprite tables from resources, and hands the world to
 * a Level. Each tick advances a small state machine; in play it moves the player through
 * resolveMove, steps moving walls, updates the Level, and renderView projects nearby cell corners
 * into per-column depth buffers, fills renderBuffer and draws units over it. paint then draws
 * renderBuffer, the HUD and messages, and saveGame writes fields in the exact order loadGame reads
 * them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
 * The key handlers only set static flags that tick reads on its next frame; this object's monitor
 * is used by tick to sleep between frames and by keyPressed to wake it during the level-end state.
 */
public class GameData extends Canvas
    implements CommandListener
{

    /**
     * Handles the back command added in the constructor and acts only while play is running (state
     * 1); keyPressed also routes both soft keys here with a null command.
     */
    public void commandAction(Command cmd, Displayable d)
    {
        if(state == 1)
            engine.setState(2);
    }

    /**
     * Reads the HUD and unit sprite set from /i and derives world widths and heights from each sprite's
     * width and height. Read errors are swallowed and leave the arrays partly filled.
     */
    public static void loadSprites()
    {
        DataInputStream dis = null;
        try
        {
            dis = Engine3D.openResource("/i");
            int size = dis.readUnsignedByte();
            image = new int[size][];
            UnitStats.frameWidths = new int[size];
            UnitStats.frameHeights = new int[size];
            UnitStats.worldWidths = new int[size];
            UnitStats.worldHeights = new int[size];
            readSpriteData(dis, image, UnitStats.frameWidths, UnitStats.frameHeights);
            for(int i = 0; i < size; i++)
            {
                // Example: a frame 10 pixels wide gets a world width of 4200.
                UnitStats.worldWidths[i] = UnitStats.frameWidths[i] * 420;
                UnitStats.worldHeights[i] = UnitStats.frameHeights[i] * 420;
            }

        }
        catch(IOException _ex) { }
        finally
        {
            Engine3D.closeInput(dis);
        }
    }

    /**
     * newGame and loadGame construct first, because the Level built during loading receives this
     * instance and play uses the buffers allocated here; all of them are static, so a second
     * GameData replaces the arrays of the first.
     */
    public GameData(Engine3D engine2)
    {
        setFullScreenMode(true);
        // Without platform double buffering, paint draws into this 128x128 offscreen image and
        // copies it to the screen in one call.
        if(!isDoubleBuffered())
            backBuffer = Image.createImage(128, 128);
        engine = engine2;
        addCommand(new Command(Engine3D.getString(14), Command.BACK, 0));
        setCommandListener(this);
        // One entry per screen column, indexed as column + 64 for columns -64..63; renderView
        // refills them from wall faces every frame.
        columnDepth = new int[128];
        columnTexture = new int[128];
        columnOffset = new int[128];
        // The 3D view is 128x96 pixels (12288 ints); the HUD strip below it starts at y 96.
        renderBuffer = new int[128 * 96];
        backgroundBuffer = new int[128 * 96];
        columnTile = new int[128];
        timedTiles = new byte[6][8];
        // Mirrors skyColors around the horizon: rows y and 95 - y both get skyColors[47 - y], so
        // rows 0 and 95 take the last, lightest entry and rows 47 and 48 the first, darkest one.
        for(int y = 0; y < 48; y++)
        {
            for(int x = 0; x < 128; x++)
            {
                backgroundBuffer[y * 128 + x] = skyColors[48 - y - 1];
                backgroundBuffer[(96 - y - 1) * 128 + x] = skyColors[48 - y - 1];
            }

        }

        // 0x4000 is the depth scale of a point infinitely far ahead; renderView copies this array
        // into columnDepth each frame, so any wall face with a smaller positive depth takes the
        // column.
        columnDefaultDepth = new int[128];
        for(int i = 0; i < 128; i++)
            columnDefaultDepth[i] = 0x4000;

        // 8x8 corner grids: cornerX and cornerScale feed the 3D view, gridScreenX and gridScreenY
        // the overhead map.
        cornerX = new int[8][8];
        cornerScale = new int[8][8];
        gridScreenY = new int[8][8];
        gridScreenX = new int[8][8];
        billboards = new Obstacle[32];
        // 1536 half-transparent red pixels make one 16x96 tile; paint draws it eight times across
        // the 128-pixel view when damageFlash is set.
        int buffer[] = new int[256 * 6];
        for(int i = 0; i < buffer.length; i++)
            buffer[i] = 0x7fff0000;

        flashImage = Image.createRGBImage(buffer, 16, 96, true);
        messageLines = null;
        messageTimer = 0;
        godMode = false;
        damageFlash = false;
        // Creates one tone player per toneSequences entry so playTone can start any of them by
        // index; if any step throws, both arrays are set to null and playTone and setVolume then
        // do nothing.
        try
        {
            tonePlayers = new Player[toneSequences.length];
            toneVolumes = new VolumeControl[toneSequences.length];
            for(int i = 0; i < toneSequences.length; i++)
            {
                tonePlayers[i] = Manager.createPlayer("device://tone");
                tonePlayers[i].realize();
                ToneControl tc = (ToneControl)tonePlayers[i].getControl("ToneControl");
                tc.setSequence(toneSequences[i]);
                toneVolumes[i] = (VolumeControl)tonePlayers[i].getControl("VolumeControl");
                toneVolumes[i].setMute(false);
                toneVolumes[i].setLevel(Engine3D.volume);
            }

        }
        catch(Exception _ex)
        {
            tonePlayers = null;
            toneVolumes = null;
        }
    }

    /**
     * Resets the player's stats to their start values and reads record number level of /m into the
     * static map fields, creating a new Level for gameData. An IOException stops reading silently
     * and keeps whatever was filled so far; Level.resetWeapons runs either way.
     */
    public static void loadLevel(GameData gameData, int level, int difficulty2)
    {
        levelIndex = level;
        difficulty = difficulty2;
        stateTimer = 0;
        state = 0;
        heading = 0;
        speedDivisor = 3;
        turnStep = 1;
        health = 100;
        itemFlags = 0;
        killCount = 0;
        score = 0;
        alarmOn = false;
        selectPending = false;
        godMode = false;
        timedTileCount = 0;
        // Each inventory row is {amount, active flag, amount used per tick}; all four start empty
        // and inactive, with row 0 using 5 per tick and the others 1.
        inventory = (new int[][] {
            new int[3], new int[3], new int[3], new int[3]
        });
        inventory[0][0] = 0;
        inventory[0][1] = 0;
        inventory[0][2] = 5;
        inventory[1][0] = 0;
        inventory[1][1] = 0;
        inventory[1][2] = 1;
        inventory[2][0] = 0;
        inventory[2][1] = 0;
        inventory[2][2] = 1;
        inventory[3][0] = 0;
        inventory[3][1] = 0;
        inventory[3][2] = 1;
        DataInputStream dis = null;
        try
        {
            dis = Engine3D.openResource("/m");
            // Each record is preceded by its length as a short. For level 2 the loop skips record
            // 0, reads the length of record 1, skips it, reads the length of record 2 and stops,
            // so parsing starts right after that length.
            short skip = dis.readShort();
            int skipped = 0;
            do
            {
                if(skipped >= level)
                    break;
                dis.skip(skip);
                skip = dis.readShort();
                skipped++;
            } while(true);
            // Height is stored before width; the arrays below are indexed [x][y] and filled
            // x-major.
            byte mapHeight2 = dis.readByte();
            byte mapWidth2 = dis.readByte();
            // Cell to world units at the cell centre: cell 3 gives 3 * 49152 + 24576 = 172032.
            posX = dis.readByte() * 49152 + 24576;
            posY = dis.readByte() * 49152 + 24576;
            exitX = dis.readByte();
            exitY = dis.readByte();
            mapHeight = mapHeight2;
            mapWidth = mapWidth2;
            // tileSpriteSlot, tileSpriteA and tileSpriteB start at -1 in every cell, meaning no
            // entry; updateBillboards skips negative ids.
            mapFlags = new int[mapWidth][mapHeight];
            tileSpriteSlot = new byte[mapWidth][mapHeight];
            tileSpriteA = new byte[mapWidth][mapHeight];
            tileSpriteB = new byte[mapWidth][mapHeight];
            for(int x = 0; x < mapWidth; x++)
            {
                for(int y = 0; y < mapHeight; y++)
                {
                    mapFlags[x][y] = dis.readInt();
                    tileSpriteSlot[x][y] = -1;
                    tileSpriteA[x][y] = -1;
                    tileSpriteB[x][y] = -1;
                }

            }

            byte wallCount = dis.readByte();
            // Slot 0 stays empty because id 0 in a cell's top byte means no def. Each side is null
            // (stored as -1) or 8 bytes: [0] a mask of mapFlags bits, [1] and [2] the side and id
            // of a linked def, [3] required itemFlags bits, [4] progress and [5] direction (both 0
            // here), [6] and [7] the cell whose flags [0] changes.
            wallDefs = new byte[wallCount + 1][4][];
            for(int i = 1; i < wallCount + 1; i++)
            {
                for(int side = 0; side < 4; side++)
                {
                    byte type = dis.readByte();
                    if(type == -1)
                        wallDefs[i][side] = null;
                    else
                        wallDefs[i][side] = (new byte[] {
                            type, dis.readByte(), dis.readByte(), dis.readByte(), 0, 0, dis.readByte(), dis.readByte()
                        });
                }

            }

            // The Level must exist before pickups and enemies are added; every position is a cell
            // converted to its centre in world units.
            world = new Level(gameData);
            byte obstacleCount = dis.readByte();
            for(int i = 0; i < obstacleCount; i++)
            {
                int obstacleX = dis.readByte() * 49152 + 24576;
                int obstacleY = dis.readByte() * 49152 + 24576;
                byte obstacleType = dis.readByte();
                world.addPickup(obstacleType, obstacleX, obstacleY);
            }

            byte unitCount = dis.readByte();
            for(int i = 0; i < unitCount; i++)
            {
                int unitX = dis.readByte() * 49152 + 24576;
                int unitY = dis.readByte() * 49152 + 24576;
                byte unitType = dis.readByte();
                byte ai = dis.readByte();
                byte unitHealth = dis.readByte();
                byte speed = dis.readByte();
                world.addEnemy(unitType, unitX, unitY, speed, unitHealth, ai);
            }

            // pickupsLeft starts equal to the number of pickup cells; collectPickup nulls a cell
            // and decrements it, so length - pickupsLeft counts what was collected.
            pickupsLeft = dis.readByte();
            pickupCells = new byte[pickupsLeft][2];
            for(int i = 0; i < pickupsLeft; i++)
            {
                pickupCells[i][0] = dis.readByte();
                pickupCells[i][1] = dis.readByte();
            }

        }
        catch(IOException _ex) { }
        finally
        {
            Engine3D.closeInput(dis);
        }
        // Runs even when reading failed part way.
        Level.resetWeapons();
    }

    /**
     * Loads the wall textures and the sprite table shared by each group of three levels: level / 3
     * picks /a with /d for levels 0..2, /b with /e for 3..5 and /c with /f for 6..8. Each half
     * ends silently on IOException and leaves its fields as far as they got.
     */
    public static void loadTextures(int level)
    {
        DataInputStream textureStream = null;
        try
        {
            textureStream = Engine3D.openResource(levelDataPaths[level / 3]);
            int size = textureStream.readUnsignedByte();
            int textures[][] = new int[size][];
            int sizes[] = new int[size];
            // The first half of the textures become floorTextures[1..] and the second half
            // ceilingTextures[1..]; index 0 stays null because texture 0 marks a column with no
            // wall, whose depth 0x4000 gives zero rows in renderView, so it is never read. sizes
            // receives both widths and heights, so it ends holding heights and is then dropped.
            floorTextures = new int[size / 2 + 1][];
            ceilingTextures = new int[size / 2 + 1][];
            readSpriteData(textureStream, textures, sizes, sizes);
            for(int i = 0; i < size / 2; i++)
            {
                floorTextures[i + 1] = textures[i];
                ceilingTextures[i + 1] = textures[i + size / 2];
            }

        }
        catch(IOException _ex) { }
        finally
        {
            Engine3D.closeInput(textureStream);
        }
        DataInputStream dis = null;
        try
        {
            dis = Engine3D.openResource(levelTablePaths[level / 3]);
            int gridWidth = dis.readUnsignedByte();
            int gridHeight = dis.readUnsignedByte();
            // A byte per grid cell, stored on Obstacle for its own use.
            Obstacle.frameIndices = new byte[gridWidth][gridHeight];
            for(int x = 0; x < gridWidth; x++)
            {
                for(int y = 0; y < gridHeight; y++)
                    Obstacle.frameIndices[x][y] = dis.readByte();

            }

            int spriteCount = dis.readUnsignedByte();
            enemySprites = new int[spriteCount][];
            Obstacle.frameWidths = new int[spriteCount];
            Obstacle.frameHeights = new int[spriteCount];
            Obstacle.worldWidths = new int[spriteCount];
            Obstacle.worldHeights = new int[spriteCount];
            readSpriteData(dis, enemySprites, Obstacle.frameWidths, Obstacle.frameHeights);
            for(int i = 0; i < spriteCount; i++)
            {
                // A 100-pixel frame spans 49152 world units, one cell; a width of 50 gives 24576.
                Obstacle.worldWidths[i] = (int)((1L * (long)Obstacle.frameWidths[i] * 49152L) / 100L);
                Obstacle.worldHeights[i] = (int)((1L * (long)Obstacle.frameHeights[i] * 49152L) / 100L);
            }

        }
        catch(IOException _ex) { }
        finally
        {
            Engine3D.closeInput(dis);
        }
    }

    /**
     * Textures load before the level, and loadLevel resets every per-level field from the /m
     * record.
     */
    public static GameData newGame(Engine3D engine2, int level)
    {
        GameData gameData = new GameData(engine2);
        loadTextures(level);
        loadLevel(gameData, level, Engine3D.difficulty);
        return gameData;
    }

    /**
     * Reads fields in exactly the order saveGame writes them, so both methods must change
     * together. Unlike loadLevel it rebuilds the map from the save rather than /m, keeps each wall
     * def's progress and direction bytes, and loads textures last once levelIndex is known. An
     * IOException propagates and may leave the statics partly replaced.
     */
    public static GameData loadGame(Engine3D engine2, DataInputStream reader)
        throws IOException
    {
        GameData gameData = new GameData(engine2);
        levelIndex = reader.readByte();
        state = reader.readByte();
        difficulty = reader.readInt();
        score = reader.readInt();
        posX = reader.readInt();
        posY = reader.readInt();
        heading = reader.readByte();
        speedDivisor = reader.readByte();
        turnStep = reader.readByte();
        mapVersion = reader.readByte();
        mapVisible = reader.readBoolean();
        bonus = reader.readByte();
        health = reader.readInt();
        itemFlags = reader.readInt();
        alarmOn = reader.readBoolean();
        byte inventoryCount = reader.readByte();
        inventory = new int[inventoryCount][3];
        for(int i = 0; i < inventoryCount; i++)
        {
            inventory[i][0] = reader.readInt();
            inventory[i][1] = reader.readInt();
            inventory[i][2] = reader.readInt();
        }

        mapHeight = reader.readByte();
        mapWidth = reader.readByte();
        exitX = reader.readByte();
        exitY = reader.readByte();
        mapFlags = new int[mapWidth][mapHeight];
        tileSpriteSlot = new byte[mapWidth][mapHeight];
        tileSpriteA = new byte[mapWidth][mapHeight];
        tileSpriteB = new byte[mapWidth][mapHeight];
        for(int x = 0; x < mapWidth; x++)
        {
            for(int y = 0; y < mapHeight; y++)
            {
                mapFlags[x][y] = reader.readInt();
                tileSpriteSlot[x][y] = -1;
                tileSpriteA[x][y] = -1;
                tileSpriteB[x][y] = -1;
            }

        }

        byte wallCount = reader.readByte();
        wallDefs = new byte[wallCount + 1][4][];
        for(int i = 1; i < wallCount + 1; i++)
        {
            for(int side = 0; side < 4; side++)
            {
                byte type = reader.readByte();
                if(type == -1)
                {
                    wallDefs[i][side] = null;
                    continue;
                }
                wallDefs[i][side] = new byte[8];
                wallDefs[i][side][0] = type;
                wallDefs[i][side][1] = reader.readByte();
                wallDefs[i][side][2] = reader.readByte();
                wallDefs[i][side][3] = reader.readByte();
                wallDefs[i][side][4] = reader.readByte();
                wallDefs[i][side][5] = reader.readByte();
                wallDefs[i][side][6] = reader.readByte();
                wallDefs[i][side][7] = reader.readByte();
            }

        }

        // Moving walls are stored as a (wall-def id, side) pair and resolved back into references
        // to the wallDefs arrays just read, so progress changes land in the map's own defs.
        timedTileCount = reader.readInt();
        for(int i = 0; i < timedTileCount; i++)
        {
            byte s1 = reader.readByte();
            byte s2 = reader.readByte();
            timedTiles[i] = wallDefs[s1][s2];
        }

        // A false flag marks a collected pickup; its slot is kept as null so pickupCells.length
        // still counts every pickup.
        pickupsLeft = reader.readByte();
        byte pickupCount = reader.readByte();
        pickupCells = new byte[pickupCount][2];
        for(int i = 0; i < pickupCount; i++)
        {
            if(reader.readBoolean())
            {
                pickupCells[i][0] = reader.readByte();
                pickupCells[i][1] = reader.readByte();
            } else
            {
                pickupCells[i] = null;
            }
        }

        // Level.load reads the rest of the stream, which must be positioned right after the pickup
        // list.
        world = Level.load(gameData, reader);
        loadTextures(levelIndex);
        return gameData;
    }

    /**
     * Bytes written with writeByte keep only their low 8 bits and readByte sign-extends them, so
     * fields such as mapWidth, exitX or heading must stay within -128..127 to read back unchanged.
     */
    public synchronized void saveGame(DataOutputStream writer)
        throws IOException
    {
        writer.writeByte(levelIndex);
        writer.writeByte(state);
        writer.writeInt(difficulty);
        writer.writeInt(score);
        writer.writeInt(posX);
        writer.writeInt(posY);
        writer.writeByte(heading);
        writer.writeByte(speedDivisor);
        writer.writeByte(turnStep);
        writer.writeByte(mapVersion);
        writer.writeBoolean(mapVisible);
        writer.writeByte(bonus);
        writer.writeInt(health);
        writer.writeInt(itemFlags);
        writer.writeBoolean(alarmOn);
        int inventoryCount = inventory.length;
        writer.writeByte(inventoryCount);
        for(int i = 0; i < inventoryCount; i++)
        {
            writer.writeInt(inventory[i][0]);
            writer.writeInt(inventory[i][1]);
            writer.writeInt(inventory[i][2]);
        }

        writer.writeByte(mapHeight);
        writer.writeByte(mapWidth);
        writer.writeByte(exitX);
        writer.writeByte(exitY);
        for(int x = 0; x < mapWidth; x++)
        {
            for(int y = 0; y < mapHeight; y++)
                writer.writeInt(mapFlags[x][y]);

        }

        // Slot 0 is not written; loadGame recreates it empty from wallCount + 1.
        int wallCount = wallDefs.length - 1;
        writer.writeByte(wallCount);
        for(int i = 1; i < wallDefs.length; i++)
        {
            for(int side = 0; side < 4; side++)
                if(wallDefs[i][side] == null)
                {
                    writer.writeByte(-1);
                } else
                {
                    writer.writeByte(wallDefs[i][side][0]);
                    writer.writeByte(wallDefs[i][side][1]);
                    writer.writeByte(wallDefs[i][side][2]);
                    writer.writeByte(wallDefs[i][side][3]);
                    writer.writeByte(wallDefs[i][side][4]);
                    writer.writeByte(wallDefs[i][side][5]);
                    writer.writeByte(wallDefs[i][side][6]);
                    writer.writeByte(wallDefs[i][side][7]);
                }

        }

        // Each moving entry is written as bytes [2] then [1] of the def it links to; loadGame
        // looks it up as wallDefs[s1][s2], which names the entry itself when the two defs link to
        // each other.
        writer.writeInt(timedTileCount);
        for(int i = 0; i < timedTileCount; i++)
        {
            byte s1 = wallDefs[timedTiles[i][2]][timedTiles[i][1]][2];
            byte s2 = wallDefs[timedTiles[i][2]][timedTiles[i][1]][1];
            writer.writeByte(s1);
            writer.writeByte(s2);
        }

        writer.writeByte(pickupsLeft);
        // The count covers every pickup, collected ones included as false flags.
        writer.writeByte(pickupCells.length);
        for(int i = 0; i < pickupCells.length; i++)
            if(pickupCells[i] == null)
            {
                writer.writeBoolean(false);
            } else
            {
                writer.writeBoolean(true);
                writer.writeByte(pickupCells[i][0]);
                writer.writeByte(pickupCells[i][1]);
            }

        world.save(writer);
    }

    /**
     * Reads image.length images in sequence: width and height as shorts, a palette of 0..255
     * packed 16-bit colours, then width * height palette indices as unsigned bytes. The arrays
     * passed in must be at least image.length long.
     */
    public static void readSpriteData(DataInputStream dis, int image[][], int widths[], 
            int heights[])
        throws IOException
    {
        int size = image.length;
        for(int i = 0; i < size; i++)
        {
            short width = dis.readShort();
            short height = dis.readShort();
            widths[i] = width;
            heights[i] = height;
            int colorCount = dis.readUnsignedByte();
            int colors[] = new int[colorCount];
            for(int j = 0; j < colorCount; j++)
            {
                colors[j] = dis.readShort();
                // expand each 4-bit channel of the packed colour to 8 bits
                int r = (colors[j] & 0xf) >>> 0;
                int g = (colors[j] & 0xf0) >>> 4;
                int b = (colors[j] & 0xf00) >>> 8;
                int a = (colors[j] & 0xf000) >>> 12;
                // Example: 0x8421 becomes 0x88442211; nibble 3 fills the top byte and nibble 0 the
                // lowest.
                colors[j] = r << 0 | (r << 4 | g << 8 | g << 12) | (b << 16 | b << 20) | (a << 24 | a << 28);
            }

            // Pixels are row-major, matching the scanlength of width that paint passes to drawRGB;
            // renderView reads wall textures as columns of 32 texels instead.
            image[i] = new int[width * height];
            for(int j = 0; j < image[i].length; j++)
                image[i][j] = colors[dis.readUnsignedByte()];

        }

    }

    /**
     * Uses prefix keys: * and # set menuHeld or selectPending and return early so the flag
     * survives to the next key; every other path reaches the reset at the end, so a prefix applies
     * only to the key right after it. Arrow and fire game actions are first rewritten to the
     * number keys 2, 4, 6, 8 and 5.
     */
    public void keyPressed(int keyCode)
    {
        // During the level end tick waits on this monitor for up to 10 s; any key wakes it.
        if(state == 2)
            synchronized(this)
            {
                notify();
            }
        // MicroEmulator hands a full-screen canvas its soft keys as key codes, not as commands.
        if(keyCode == -6 || keyCode == -7)
            commandAction(null, this);
        // After this rewrite the arrow keys behave exactly like 2, 4, 6, 8 and 5, including as
        // weapon or item choices after a prefix.
        switch(getGameAction(keyCode))
        {
        case UP:
            keyCode = KEY_NUM2;
            break;

        case LEFT:
            keyCode = KEY_NUM4;
            break;

        case RIGHT:
            keyCode = KEY_NUM6;
            break;

        case DOWN:
            keyCode = KEY_NUM8;
            break;

        case FIRE:
            keyCode = KEY_NUM5;
            break;
        }

        switch(keyCode)
        {
        // Codes 1, 2, 5 and 6 equal the Canvas game-action constants UP, LEFT, RIGHT and DOWN, so
        // a device that reports those values as raw key codes still moves.
        case 1:
            moveForwardHeld = true;
            break;

        case 2:
            turnLeftHeld = true;
            break;

        case 5:
            turnRightHeld = true;
            break;

        case 6:
            moveBackHeld = true;
            break;

        // A second * in a row calls Level.switchWeapon and clears the prefix; the first only arms
        // menuHeld.
        case KEY_STAR:
            if(menuHeld)
            {
                Level.switchWeapon();
                break;
            }
            menuHeld = true;
            return;

        case KEY_NUM0:
            useHeld = true;
            break;

        // After *, keys 1..5 pick weapons 0..4; after #, keys 1..4 toggle items 0..3; with no
        // prefix, key 1 toggles the overhead map.
        case KEY_NUM1:
            if(menuHeld)
                Level.trySelectWeapon(0);
            else
            if(selectPending)
                toggleItem(0);
            else
                mapVisible = !mapVisible;
            break;

        case KEY_NUM2:
            if(menuHeld)
                Level.trySelectWeapon(1);
            else
            if(selectPending)
                toggleItem(1);
            else
                moveForwardHeld = true;
            break;

        // Without a prefix, key 3 only cancels any pending prefix.
        case KEY_NUM3:
            if(menuHeld)
                Level.trySelectWeapon(2);
            else
            if(selectPending)
                toggleItem(2);
            break;

        case KEY_NUM4:
            if(menuHeld)
                Level.trySelectWeapon(3);
            else
            if(selectPending)
                toggleItem(3);
            else
                turnLeftHeld = true;
            break;

        case KEY_NUM5:
            if(menuHeld)
                Level.trySelectWeapon(4);
            else
                fireHeld = true;
            break;

        case KEY_NUM6:
            turnRightHeld = true;
            break;

        case KEY_NUM7:
            strafeLeftHeld = true;
            break;

        case KEY_NUM8:
            moveBackHeld = true;
            break;

        case KEY_NUM9:
            strafeRightHeld = true;
            break;

        // # arms selectPending and returns so the next key can read it.
        case KEY_POUND:
            selectPending = true;
            return;
        }
        // Any non-prefix key cancels both prefixes, even keys such as 6 that never read them.
        selectPending = false;
        menuHeld = false;
    }

    /**
     * Clears only the continuous movement and fire flags; useHeld is consumed by updateMovement
     * and the prefix flags by keyPressed.
     */
    public void keyReleased(int keyCode)
    {
        switch(getGameAction(keyCode))
        {
        case UP:
            keyCode = KEY_NUM2;
            break;

        case LEFT:
            keyCode = KEY_NUM4;
            break;

        case RIGHT:
            keyCode = KEY_NUM6;
            break;

        case DOWN:
            keyCode = KEY_NUM8;
            break;

        case FIRE:
            keyCode = KEY_NUM5;
            break;
        }
        switch(keyCode)
        {
        case 1:
        case KEY_NUM2:
            moveForwardHeld = false;
            break;

        case 2:
        case KEY_NUM4:
            turnLeftHeld = false;
            break;

        case 5:
        case KEY_NUM6:
            turnRightHeld = false;
            break;

        case 6:
        case KEY_NUM8:
            moveBackHeld = false;
            break;

        case KEY_NUM5:
            fireHeld = false;
            break;

        case KEY_NUM7:
            strafeLeftHeld = false;
            break;

        case KEY_NUM9:
            strafeRightHeld = false;
            break;
        }
    }

    /**
     * Advances one frame: state 0 runs the opening for about 16 frames, 1 is play, 2 the closing
     * after the exit is used and 3 the death fade. It then repaints synchronously and waits so a
     * play frame lasts at least 90 ms and any other frame at least 50 ms.
     */
    public void tick()
    {
        long start = System.currentTimeMillis();
        switch(state)
        {
        case 0:
            stateTimer++;
            if(stateTimer > 15)
            {
                state = 1;
            } else
            {
                computeCellBounds();
                renderView();
            }
            break;

        // Order matters: moving walls first so their flags hold for this move, cell bounds after
        // the move so the view follows it, and renderView before updateBillboards and fireWeapon
        // because it refills billboards, pendingSprite and the centre column they read.
        case 1:
            updateTimedTiles();
            updateMovement();
            computeCellBounds();
            world.update();
            renderView();
            updateBillboards();
            fireWeapon();
            tickItems();
            // The overhead-map grid is recomputed only while shown; paint reads it through
            // drawWallLines.
            if(mapVisible)
                computeGrid();
            break;

        case 2:
            stateTimer++;
            if(stateTimer > 16)
            {
                // The collected count passed on is pickupCells.length - pickupsLeft.
                Engine3D.updateScore(difficulty, levelIndex, score, killCount, pickupCells.length - pickupsLeft);
                // Finishing level index 8 leads to engine state 16; any other level leads to state
                // 14 with the next level index.
                if(levelIndex == 8)
                    engine.setState(16);
                else
                {
                    // Engine3D.levelReached never decreases here.
                    Engine3D.levelReached = Math.max(levelIndex + 1, Engine3D.levelReached);
                    engine.level = levelIndex + 1;
                    engine.setState(14);
                }
                // Blocks the calling thread for up to 10 s, or until keyPressed calls notify while
                // state is 2.
                try
                {
                    synchronized(this)
                    {
                        wait(10000L);
                    }
                }
                catch(InterruptedException _ex) { }
            } else
            {
                computeCellBounds();
                renderView();
            }
            break;

        // After 16 frames of fading, engine state 15 takes over.
        case 3:
            stateTimer++;
            if(stateTimer > 15)
                engine.setState(15);
            else
            {
                computeCellBounds();
                renderView();
            }
            break;
        }
        // serviceRepaints makes paint finish before the frame time is measured.
        repaint();
        serviceRepaints();
        long elapsed;
        // Example: 30 ms of work during play leaves a 60 ms wait.
        frameTimeMillis = elapsed = System.currentTimeMillis() - start;
        try
        {
            synchronized(this)
            {
                if(state == 1)
                {
                    if(elapsed < 90L)
                        wait(90L - elapsed);
                } else
                if(elapsed < 50L)
                    wait(50L - elapsed);
            }
        }
        catch(InterruptedException _ex) { }
    }

    /**
     * Draws the frame prepared by tick: the 3D view in the top 128x96, the HUD strip from y 96 and
     * any message. It draws nothing while engine.stopRequested is set.
     */
    public void paint(Graphics g)
    {
        Graphics screenGraphics = g;
        if(backBuffer != null)
            g = backBuffer.getGraphics();
        int sprites[][] = image;
        int heights[] = UnitStats.frameHeights;
        int widths[] = UnitStats.frameWidths;
        if(engine.stopRequested)
            return;
        switch(state)
        {
        case 1:
            // renderBuffer pixels carry depth-dependent alpha, so this fill shows through distant
            // walls: black normally, green while alarmOn.
            if(alarmOn)
                g.setColor(65280);
            else
                g.setColor(0);
            g.fillRect(0, 0, 128, 96);
            g.drawRGB(renderBuffer, 0, 128, 0, 0, 128, 96, true);
            // With the map shown, an arrow marks the player at the map centre; otherwise a
            // crosshair is drawn around (64, 48).
            if(mapVisible)
            {
                drawWallLines(g);
                g.setColor(0x7f00ff00);
                g.drawLine(64, 45, 64, 51);
                g.drawLine(64, 45, 67, 48);
                g.drawLine(64, 45, 61, 48);
            } else
            {
                g.setColor(0x66ffff00);
                g.drawLine(59, 48, 61, 48);
                g.drawLine(67, 48, 69, 48);
                g.drawLine(64, 43, 64, 45);
                g.drawLine(64, 51, 64, 53);
            }
            // Flash sprites 42..44 are drawn only while Level.flashTimer is positive, beneath the
            // weapon sprite; weapon 4 draws sprite 37 and sprite 38 mirrored across the centre at
            // 128 - gunX - width.
            int gunX = Level.getWeaponIcon();
            int weaponType = Level.getCurrentWeapon();
            int gunY = Level.getWeaponY();
            switch(weaponType)
            {
            case 0:
                if(Level.flashTimer > 0)
                    g.drawRGB(sprites[42], 0, widths[42], Level.weaponIconIndex[0] - 3, Level.weaponBaseY[0] - 2, widths[42], heights[42], true);
                g.drawRGB(sprites[33], 0, widths[33], gunX, gunY, widths[33], heights[33], true);
                break;

            case 1:
                if(Level.flashTimer > 0)
                    g.drawRGB(sprites[43], 0, widths[43], Level.weaponIconIndex[1] - 2, Level.weaponBaseY[1] - 3, widths[43], heights[43], true);
                g.drawRGB(sprites[34], 0, widths[34], gunX, gunY, widths[34], heights[34], true);
                break;

            case 2:
                if(Level.flashTimer > 0)
                    g.drawRGB(sprites[44], 0, widths[44], gunX - 2, gunY - 3, widths[44], heights[44], true);
                g.drawRGB(sprites[35], 0, widths[35], gunX, gunY, widths[35], heights[35], true);
                break;

            case 3:
                g.drawRGB(sprites[36], 0, widths[36], gunX, gunY, widths[36], heights[36], true);
                break;

            case 4:
                g.drawRGB(sprites[37], 0, widths[37], gunX, gunY, widths[37], heights[37], true);
                g.drawRGB(sprites[38], 0, widths[38], 128 - gunX - widths[38], gunY, widths[38], heights[38], true);
                break;
            }
            // Sprite 0 is the HUD panel at y 96, drawn without alpha; icons for itemFlags bits 1,
            // 2, 8 and 4 sit at fixed spots on it.
            g.drawRGB(sprites[0], 0, widths[0], 0, 96, widths[0], heights[0], false);
            if((itemFlags & 1) != 0)
                g.drawRGB(sprites[25], 0, widths[25], 38, 102, widths[25], heights[25], false);
            if((itemFlags & 2) != 0)
                g.drawRGB(sprites[29], 0, widths[29], 38, 113, widths[29], heights[29], false);
            if((itemFlags & 8) != 0)
                g.drawRGB(sprites[27], 0, widths[27], 45, 102, widths[27], heights[27], false);
            if((itemFlags & 4) != 0)
                g.drawRGB(sprites[31], 0, widths[31], 45, 113, widths[31], heights[31], false);
            g.setColor(0);
            // Each bar is 10 pixels, blacked out from the filled length on: amounts up to 100,
            // 200, 600 and 600 scale to 0..10, so inventory[0][0] = 50 gives a = 5 and a black run
            // of 5 pixels from x 60.
            int a = inventory[0][0];
            if(a > 0)
                g.drawRGB(sprites[11], 0, widths[11], 54, 105, widths[11], heights[11], true);
            a = a * 10 / 100;
            g.fillRect(55 + a, 121, 10 - a, 1);
            a = inventory[1][0];
            if(a > 0)
                g.drawRGB(sprites[23], 0, widths[23], 73, 105, widths[23], heights[23], true);
            a = a * 10 / 200;
            g.fillRect(73 + a, 121, 10 - a, 1);
            a = inventory[2][0];
            if(a > 0)
                g.drawRGB(sprites[12], 0, widths[12], 91, 105, widths[12], heights[12], true);
            a = a * 10 / 600;
            g.fillRect(91 + a, 121, 10 - a, 1);
            a = inventory[3][0];
            if(a > 0)
                g.drawRGB(sprites[13], 0, widths[13], 108, 107, widths[13], heights[13], true);
            a = a * 10 / 600;
            g.fillRect(109 + a, 121, 10 - a, 1);
            // Health uses digit sprites 45..54 at y 101 and the current weapon's ammo uses 55..64
            // at y 114.
            drawNumber(g, 101, health, 45);
            drawNumber(g, 114, Level.getAmmo(Level.getCurrentWeapon()), 55);
            // The flash is cleared once drawn, so each damage call shows it for one painted frame.
            if(damageFlash)
            {
                g.drawImage(flashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(flashImage, 16, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(flashImage, 32, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(flashImage, 48, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(flashImage, 64, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(flashImage, 80, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(flashImage, 96, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(flashImage, 112, 0, Graphics.TOP | Graphics.LEFT);
                damageFlash = false;
            }
            break;

        // Black bars grow from top and bottom by 3 rows per frame until stateTimer 16 covers all
        // 96 rows; at stateTimer 5 rows 0..14 and 78..95 are black.
        case 2:
            g.setColor(0);
            g.fillRect(0, 0, 128, 96);
            if(stateTimer <= 16)
            {
                int offset = 3;
                g.drawRGB(renderBuffer, 0, 128, 0, 0, 128, 96, true);
                if(stateTimer != 16)
                    g.fillRect(0, 0, 128, offset * stateTimer);
                else
                    g.fillRect(0, 0, 128, 48);
                g.fillRect(0, 48 + offset * (15 - stateTimer), 128, 48 - offset * (15 - stateTimer));
                g.drawRGB(sprites[0], 0, widths[0], 0, 96, widths[0], heights[0], false);
            }
            break;

        // stateTimer << 20 puts the timer into the red byte, so 15 gives 0xf00000.
        case 3:
            if(stateTimer < 16)
            {
                int color = stateTimer << 20;
                g.setColor(color);
                g.fillRect(0, 0, 128, 96);
            }
            break;

        // The opening reverses the closing: at stateTimer 0 only rows 45..47 show, and the gap
        // widens by 3 rows each way per frame.
        case 0:
            g.setColor(0);
            g.fillRect(0, 0, 128, 96);
            int step = 3;
            g.drawRGB(renderBuffer, 0, 128, 0, 0, 128, 96, true);
            g.fillRect(0, 0, 128, step * (15 - stateTimer));
            g.fillRect(0, 48 + step * stateTimer, 128, 48 - step * stateTimer);
            g.drawRGB(sprites[0], 0, widths[0], 0, 96, widths[0], heights[0], false);
            break;
        }
        // Messages are drawn over every state.
        g.setFont(hudFont);
        drawMessage(g);
        // Copies the offscreen image to the screen only when the constructor created one.
        if(backBuffer != null)
            screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Counts messageTimer down once per paint and drops the message at 0, so showMessage's 20
     * keeps it up for 19 paints. Lines are centred at x 64 and the block is centred in the 96-row
     * view using the font height plus 5 pixels per line.
     */
    public static final void drawMessage(Graphics g)
    {
        messageTimer--;
        if(messageTimer <= 0)
        {
            messageLines = null;
            messageTimer = 0;
        }
        if(messageLines == null)
            return;
        int length = messageLines.length;
        int lineHeight = g.getFont().getHeight() + 5;
        int y = (96 - length * lineHeight) / 2;
        g.setColor(messageColor);
        for(int i = 0; i < length; i++)
            g.drawString(messageLines[i], 64, y + i * lineHeight, Graphics.TOP | Graphics.HCENTER);

    }

    /**
     * Runs once per play frame. Active item 0 moves up to inventory[0][2] from its stock into
     * health without passing 100: health 90 with stock 30 and rate 5 gives health 95 and stock 25.
     * Items 1..3 drain their rate each frame and switch off through toggleItem at 0, which also
     * undoes their effect.
     */
    public static void tickItems()
    {
        if(inventory[0][1] == 1)
        {
            int a = Math.min(100 - health, inventory[0][2]);
            a = Math.min(a, inventory[0][0]);
            inventory[0][0] -= a;
            health += a;
            if(inventory[0][0] == 0)
                toggleItem(0);
        }
        if(inventory[1][1] == 1)
        {
            inventory[1][0] -= inventory[1][2];
            if(inventory[1][0] <= 0)
            {
                inventory[1][0] = 0;
                toggleItem(1);
            }
        }
        if(inventory[2][1] == 1)
        {
            inventory[2][0] -= inventory[2][2];
            if(inventory[2][0] <= 0)
            {
                inventory[2][0] = 0;
                toggleItem(2);
            }
        }
        if(inventory[3][1] == 1)
        {
            inventory[3][0] -= inventory[3][2];
            if(inventory[3][0] <= 0)
            {
                inventory[3][0] = 0;
                toggleItem(3);
            }
        }
    }

    /**
     * Fills the 8x8 map corners, corner u lying u - 3 cells from the player's cell start, rotated
     * so rotatedY runs along the heading, at 16 pixels per cell. At heading 0 with posX on a cell
     * boundary, u = 4 gives offsetX 49152, rotatedY 16384 * 49152 >> 10 = 786432 and gridScreenY
     * 16.
     */
    public static void computeGrid()
    {
        int gridY[][] = gridScreenY;
        int gridX[][] = gridScreenX;
        for(int v = 0; v < 8; v++)
        {
            for(int u = 0; u < 8; u++)
            {
                long offsetX = ((u - 4) + 1) * 49152 - posX % 49152;
                long offsetY = ((v - 4) + 1) * 49152 - posY % 49152;
                long rotatedY = cosTable[heading] * offsetX + sinTable[heading] * offsetY >> 10;
                long rotatedX = cosTable[heading] * offsetY - sinTable[heading] * offsetX >> 10;
                gridY[u][v] = (int)rotatedY / 49152;
                gridX[u][v] = (int)rotatedX / 49152;
            }

        }

    }

    /**
     * Draws the 7x7 cells starting 3 cells before the player's cell on each axis, using the
     * computeGrid corners around (64, 47) with the forward axis negated so it points up. The
     * bounds skip cells outside the map, and an edge is drawn only when both bits of its mask are
     * set, such as 0x100000 with wall bit 8.
     */
    public static void drawWallLines(Graphics g)
    {
        int gridY[][] = gridScreenY;
        int gridX[][] = gridScreenX;
        int gridStartX = posX / 49152 - 3;
        int gridStartY = posY / 49152 - 3;
        int minX = Math.max(-1, -gridStartX);
        int maxX = Math.min(7, mapWidth - gridStartX);
        int minY = Math.max(-1, -gridStartY);
        int maxY = Math.min(7, mapHeight - gridStartY);
        // The translation is undone at the end so later HUD drawing keeps its coordinates.
        g.translate(64, 47);
        g.setColor(0x7fffcc33);
        for(int z = 0; z < 8; z++)
        {
            for(int x = 0; x < 8; x++)
            {
                if(z < minY || z >= maxY || x < minX || x >= maxX)
                    continue;
                int tile = mapFlags[x + gridStartX][z + gridStartY];
                if((tile & 0x100008) == 0x100008)
                    g.drawLine(gridX[x][z], -gridY[x][z], gridX[x][z + 1], -gridY[x][z + 1]);
                if((tile & 0x400002) == 0x400002)
                    g.drawLine(gridX[x + 1][z], -gridY[x + 1][z], gridX[x + 1][z + 1], -gridY[x + 1][z + 1]);
                if((tile & 0x200004) == 0x200004)
                    g.drawLine(gridX[x][z], -gridY[x][z], gridX[x + 1][z], -gridY[x + 1][z]);
                if((tile & 0x800001) == 0x800001)
                    g.drawLine(gridX[x][z + 1], -gridY[x][z + 1], gridX[x + 1][z + 1], -gridY[x + 1][z + 1]);
            }

        }

        g.translate(-64, -47);
    }

    /**
     * Draws the last three decimal digits with 6x8 digit sprites startSprite..startSprite + 9 at x
     * 14, 20 and 26, leading zeros included; negatives show as 000. Example: 137 gives ones 7,
     * tens (37 - 7) / 10 = 3 and hundreds (137 - 30 - 7) / 100 = 1, and 1234 shows as 234.
     */
    public static void drawNumber(Graphics g, int y, int number, int startSprite)
    {
        if(number < 0)
            number = 0;
        int ones = number % 10;
        int tens = (number % 100 - ones) / 10;
        int hundreds = (number % 1000 - tens * 10 - ones) / 100;
        g.drawRGB(image[startSprite + ones], 0, 6, 26, y, 6, 8, true);
        g.drawRGB(image[startSprite + tens], 0, 6, 20, y, 6, 8, true);
        g.drawRGB(image[startSprite + hundreds], 0, 6, 14, y, 6, 8, true);
    }

    /**
     * First lets each Obstacle that renderView collected this frame call considerAttack, newest
     * first, then updates the enemies listed in tileSpriteA and tileSpriteB for cells from 5
     * before to 4 after the player's cell on each axis, clamped to the map.
     */
    public static void updateBillboards()
    {
        for(int i = billboardCount - 1; i >= 0; i--)
            billboards[i].considerAttack();

        int minX = Math.max(posX / 49152 - 5, 0);
        int maxX = Math.min(posX / 49152 + 5, mapWidth);
        int minY = Math.max(posY / 49152 - 5, 0);
        int maxY = Math.min(posY / 49152 + 5, mapHeight);
        for(int x = minX; x < maxX; x++)
        {
            for(int y = minY; y < maxY; y++)
            {
                byte id = tileSpriteA[x][y];
                if(id >= 0)
                    world.getEnemy(id).update();
                id = tileSpriteB[x][y];
                if(id >= 0)
                    world.getEnemy(id).update();
            }

        }

    }

    /**
     * Fires when fire is held and Level.canFire allows it. Weapon stats [9] pick the tone; [6] ==
     * 0 means an instant hit on pendingSprite, the unit renderView found under the aim columns,
     * for [7] damage; otherwise one projectile, or two for weapon 4, flies toward a target point
     * with damage range [7]..[8].
     */
    public static void fireWeapon()
    {
        if(fireHeld && Level.canFire())
        {
            int weaponData[] = Level.getWeaponStats(Level.getCurrentWeapon());
            playTone(weaponData[9]);
            world.shoot();
            if(weaponData[6] == 0)
            {
                if(pendingSprite != -1)
                    world.damageEnemy(pendingSprite, weaponData[7]);
            } else
            {
                int minDmg = weaponData[7];
                int maxDmg = weaponData[8];
                // The default target is 7 cells ahead: at heading 0, 7 * 16384 * 49152 / 16384 =
                // 344064 units.
                int targetX = (int)((long)posX + (7L * (long)cosTable[heading] * 49152L) / 16384L);
                int targetY = (int)((long)posY + (7L * (long)sinTable[heading] * 49152L) / 16384L);
                // If the centre column shows a wall, the target moves onto that face:
                // columnTile[64] holds the cell in bits 8..15 and 0..7 and the face bit above bit
                // 16. The target sits in front of the face by 8192 * |sin| / 16384, at most a
                // sixth of a cell, and the other coordinate follows the heading line.
                if(columnDepth[64] < 0x4000)
                {
                    int cellX = (columnTile[64] >> 8 & 0xff) * 49152;
                    int cellY = (columnTile[64] & 0xff) * 49152;
                    switch(columnTile[64] >>> 16)
                    {
                    case 1:
                        targetY = cellY + 49152 - 8192 * Math.abs(sinTable[heading]) / 16384;
                        targetX = (int)(posX + ((long)cosTable[heading] * (targetY - posY)) / sinTable[heading]);
                        break;

                    case 2:
                        targetX = cellX + 49152 - 8192 * Math.abs(cosTable[heading]) / 16384;
                        targetY = (int)(posY + ((long)sinTable[heading] * (targetX - posX)) / cosTable[heading]);
                        break;

                    case 4:
                        targetY = cellY + 8192 * Math.abs(sinTable[heading]) / 16384;
                        targetX = (int)(posX + ((long)cosTable[heading] * (targetY - posY)) / sinTable[heading]);
                        break;

                    case 8:
                        targetX = cellX + 8192 * Math.abs(cosTable[heading]) / 16384;
                        targetY = (int)(posY + ((long)sinTable[heading] * (targetX - posX)) / cosTable[heading]);
                        break;
                    }
                }
                // Each axis is capped from above at 0x54000, which is 7 * 49152, and the sum of
                // squares is divided by 0x90000000, which is 49152 squared, so distance is the
                // squared length in whole cells: 7 cells straight ahead gives 49.
                long distanceX = targetX - posX;
                long distanceY = targetY - posY;
                if(distanceX > 0x54000L)
                    distanceX = 0x54000L;
                if(distanceY > 0x54000L)
                    distanceY = 0x54000L;
                int distance = (int)((distanceX * distanceX + distanceY * distanceY) / 0x90000000L);
                // Weapon 4 launches two projectiles that differ only in the last argument.
                if(Level.getCurrentWeapon() == 4)
                {
                    world.addProjectileDetailed(posX, posY, targetX, targetY, distance, minDmg, maxDmg, heading, 1);
                    world.addProjectileDetailed(posX, posY, targetX, targetY, distance, minDmg, maxDmg, heading, 0);
                } else
                {
                    world.addProjectileDetailed(posX, posY, targetX, targetY, distance, minDmg, maxDmg, heading, 0);
                }
            }
        }
    }

    // Clips a move of (stepX, stepY) against the walls of the map; one cell is 49152 units.
    // The clipped step is left in moveDx/moveDy; returns true when the step was changed.
    public static boolean resolveMove(int playerX, int playerY, int angleSteps, int stepX, int stepY, int radius)
    {
        int prevX = moveDx;
        int prevY = moveDy;
        int playerCellX = playerX / 49152;
        int playerCellY = playerY / 49152;
        int nextCellX = (playerX + stepX) / 49152;
        int nextCellY = (playerY + stepY) / 49152;
        // Position inside the current cell, 0..49151 for non-negative coordinates.
        int offsetX = playerX % 49152;
        int offsetY = playerY % 49152;
        int mapFlags2[][] = mapFlags;
        int direction = 0;
        // Sets a bit for each cell edge the moved point comes within radius of: 8 low X, 2 high X,
        // 4 low Y, 1 high Y. With radius 0x4000 an offset cannot be both below 16384 and at least
        // 32768, so at most one bit per axis is set and the test order makes no difference.
        if(angleSteps >= 12 && angleSteps <= 36)
        {
            if((playerX + stepX) % 49152 < radius)
                direction |= 8;
            if((playerX + stepX) % 49152 >= 49152 - radius)
                direction |= 2;
        } else
        {
            if((playerX + stepX) % 49152 >= 49152 - radius)
                direction |= 2;
            if((playerX + stepX) % 49152 < radius)
                direction |= 8;
        }
        if(angleSteps < 24)
        {
            if((playerY + stepY) % 49152 >= 49152 - radius)
                direction |= 1;
            if((playerY + stepY) % 49152 < radius)
                direction |= 4;
        } else
        {
            if((playerY + stepY) % 49152 < radius)
                direction |= 4;
            if((playerY + stepY) % 49152 >= 49152 - radius)
                direction |= 1;
        }
        // Clamping to 49152 - radius - 1 - offset leaves the player at the last offset outside the
        // band on the high side. radius - offset leaves it at the first offset on the low side.
        // With radius 0x4000 the allowed offsets are 16384..32767.
        int newStepX = stepX;
        int newStepY = stepY;
        // Single-edge cases test that wall bit of the destination cell. Corner cases 3, 6, 9 and
        // 12 test the player's own cell or, when it has neither wall, the walls of neighbouring
        // cells meeting at that corner, choosing the axis to clamp from the angle or from which
        // edge the moved point is nearer. Other values leave the step unchanged.
        switch(direction)
        {
        case 1:
            if((mapFlags2[nextCellX][nextCellY] & 1) != 0)
                newStepY = 49152 - radius - 1 - offsetY;
            break;

        case 2:
            if((mapFlags2[nextCellX][nextCellY] & 2) != 0)
                newStepX = 49152 - radius - 1 - offsetX;
            break;

        case 3:
            // Staying in one cell checks that cell and its corner neighbours; crossing a boundary
            // on one axis checks the other axis's wall in the old cell and its neighbour.
            if(playerCellX == nextCellX && playerCellY == nextCellY)
            {
                if((mapFlags2[playerCellX][playerCellY] & 2) == 0 && (mapFlags2[playerCellX][playerCellY] & 1) == 0)
                {
                    if((mapFlags2[playerCellX][playerCellY + 1] & 2) == 0 && (mapFlags2[playerCellX + 1][playerCellY] & 1) == 0)
                        break;
                    if(angleSteps >= 0 && angleSteps <= 12)
                    {
                        // When the moved x offset is at least the moved y offset, the high-Y wall
                        // of the cell at x + 1 clamps Y; otherwise the high-X wall of the cell at
                        // y + 1 clamps X.
                        if(offsetX + stepX - offsetY - stepY >= 0)
                        {
                            if((mapFlags2[playerCellX + 1][playerCellY] & 1) != 0)
                                newStepY = 49152 - radius - 1 - offsetY;
                        } else
                        if((mapFlags2[playerCellX][playerCellY + 1] & 2) != 0)
                            newStepX = 49152 - radius - 1 - offsetX;
                    } else
                    if(angleSteps <= 48 && angleSteps >= 36)
                    {
                        if((mapFlags2[playerCellX][playerCellY + 1] & 2) != 0)
                            newStepX = 49152 - radius - 1 - offsetX;
                    } else
                    if(angleSteps >= 12 && angleSteps <= 24 && (mapFlags2[playerCellX + 1][playerCellY] & 1) != 0)
                        newStepY = 49152 - radius - 1 - offsetY;
                    break;
                }
                if((mapFlags2[playerCellX][playerCellY] & 2) != 0)
                    newStepX = 49152 - radius - 1 - offsetX;
                if((mapFlags2[playerCellX][playerCellY] & 1) != 0)
                    newStepY = 49152 - radius - 1 - offsetY;
            } else
            if(playerCellX == nextCellX && playerCellY != nextCellY)
            {
                if((mapFlags2[playerCellX][playerCellY] & 2) != 0 || (mapFlags2[playerCellX][playerCellY - 1] & 2) != 0)
                    newStepX = 49152 - radius - 1 - offsetX;
            } else
            if(playerCellX != nextCellX && playerCellY == nextCellY && ((mapFlags2[playerCellX][playerCellY] & 1) != 0 || (mapFlags2[playerCellX - 1][playerCellY] & 1) != 0))
                newStepY = 49152 - radius - 1 - offsetY;
            break;

        case 4:
            if((mapFlags2[nextCellX][nextCellY] & 4) != 0)
                newStepY = radius - offsetY;
            break;

        case 6:
            if(playerCellX == nextCellX && playerCellY == nextCellY)
            {
                if((mapFlags2[playerCellX][playerCellY] & 2) == 0 && (mapFlags2[playerCellX][playerCellY] & 4) == 0)
                {
                    if((mapFlags2[playerCellX][playerCellY - 1] & 2) == 0 && (mapFlags2[playerCellX + 1][playerCellY] & 4) == 0)
                        break;
                    if(angleSteps >= 36 && angleSteps <= 48)
                    {
                        if(offsetY + stepY + offsetX + stepX <= 49152)
                        {
                            if((mapFlags2[playerCellX][playerCellY - 1] & 2) != 0)
                                newStepX = 49152 - radius - 1 - offsetX;
                        } else
                        if((mapFlags2[playerCellX + 1][playerCellY] & 4) != 0)
                            newStepY = radius - offsetY;
                    } else
                    if(angleSteps >= 24 && angleSteps <= 36)
                    {
                        if((mapFlags2[playerCellX + 1][playerCellY] & 4) != 0)
                            newStepY = radius - offsetY;
                    } else
                    if(angleSteps >= 0 && angleSteps <= 12 && (mapFlags2[playerCellX][playerCellY - 1] & 2) != 0)
                        newStepX = 49152 - radius - 1 - offsetX;
                    break;
                }
                if((mapFlags2[playerCellX][playerCellY] & 2) != 0)
                    newStepX = 49152 - radius - 1 - offsetX;
                if((mapFlags2[playerCellX][playerCellY] & 4) != 0)
                    newStepY = radius - offsetY;
            } else
            if(playerCellX == nextCellX && playerCellY != nextCellY)
            {
                if((mapFlags2[playerCellX][playerCellY] & 2) != 0 || (mapFlags2[playerCellX][playerCellY + 1] & 2) != 0)
                    newStepX = 49152 - radius - 1 - offsetX;
            } else
            if(playerCellX != nextCellX && playerCellY == nextCellY && ((mapFlags2[playerCellX][playerCellY] & 4) != 0 || (mapFlags2[playerCellX - 1][playerCellY] & 4) != 0))
                newStepY = radius - offsetY;
            break;

        case 8:
            if((mapFlags2[nextCellX][nextCellY] & 8) != 0)
                newStepX = radius - offsetX;
            break;

        case 9:
            if(playerCellX == nextCellX && playerCellY == nextCellY)
            {
                if((mapFlags2[playerCellX][playerCellY] & 8) == 0 && (mapFlags2[playerCellX][playerCellY] & 1) == 0)
                {
                    if((mapFlags2[playerCellX][playerCellY + 1] & 8) == 0 && (mapFlags2[playerCellX - 1][playerCellY] & 1) == 0)
                        break;
                    if(angleSteps >= 12 && angleSteps <= 24)
                    {
                        if(offsetX + stepX + offsetY + stepY <= 49152)
                        {
                            if((mapFlags2[playerCellX - 1][playerCellY] & 1) != 0)
                                newStepY = 49152 - radius - 1 - offsetY;
                        } else
                        if((mapFlags2[playerCellX][playerCellY + 1] & 8) != 0)
                            newStepX = radius - offsetX;
                    } else
                    if(angleSteps >= 0 && angleSteps <= 12)
                    {
                        if((mapFlags2[playerCellX - 1][playerCellY] & 1) != 0)
                            newStepY = 49152 - radius - 1 - offsetY;
                    } else
                    if(angleSteps >= 24 && angleSteps <= 36 && (mapFlags2[playerCellX][playerCellY + 1] & 8) != 0)
                        newStepX = radius - offsetX;
                    break;
                }
                if((mapFlags2[playerCellX][playerCellY] & 8) != 0)
                    newStepX = radius - offsetX;
                if((mapFlags2[playerCellX][playerCellY] & 1) != 0)
                    newStepY = 49152 - radius - 1 - offsetY;
            } else
            if(playerCellX == nextCellX && playerCellY != nextCellY)
            {
                if((mapFlags2[playerCellX][playerCellY] & 8) != 0 || (mapFlags2[playerCellX][playerCellY - 1] & 8) != 0)
                    newStepX = radius - offsetX;
            } else
            if(playerCellX != nextCellX && playerCellY == nextCellY && ((mapFlags2[playerCellX][playerCellY] & 1) != 0 || (mapFlags2[playerCellX + 1][playerCellY] & 1) != 0))
                newStepY = 49152 - radius - 1 - offsetY;
            break;

        case 12:
            if(playerCellX == nextCellX && playerCellY == nextCellY)
            {
                if((mapFlags2[playerCellX][playerCellY] & 8) == 0 && (mapFlags2[playerCellX][playerCellY] & 4) == 0)
                {
                    if((mapFlags2[playerCellX][playerCellY - 1] & 8) == 0 && (mapFlags2[playerCellX - 1][playerCellY] & 4) == 0)
                        break;
                    if(angleSteps >= 24 && angleSteps <= 36)
                    {
                        if(offsetX + stepX - offsetY - stepY >= 0)
                        {
                            if((mapFlags2[playerCellX][playerCellY - 1] & 8) != 0)
                                newStepX = radius - offsetX;
                        } else
                        if((mapFlags2[playerCellX - 1][playerCellY] & 4) != 0)
                            newStepY = radius - offsetY;
                    } else
                    if(angleSteps >= 12 && angleSteps <= 24)
                    {
                        if((mapFlags2[playerCellX][playerCellY - 1] & 8) != 0)
                            newStepX = radius - offsetX;
                    } else
                    if(angleSteps >= 36 && angleSteps <= 48 && (mapFlags2[playerCellX - 1][playerCellY] & 4) != 0)
                        newStepY = radius - offsetY;
                    break;
                }
                if((mapFlags2[playerCellX][playerCellY] & 8) != 0)
                    newStepX = radius - offsetX;
                if((mapFlags2[playerCellX][playerCellY] & 4) != 0)
                    newStepY = radius - offsetY;
            } else
            if(playerCellX == nextCellX && playerCellY != nextCellY)
            {
                if((mapFlags2[playerCellX][playerCellY] & 8) != 0 || (mapFlags2[playerCellX][playerCellY + 1] & 8) != 0)
                    newStepX = radius - offsetX;
            } else
            if(playerCellX != nextCellX && playerCellY == nextCellY && ((mapFlags2[playerCellX][playerCellY] & 4) != 0 || (mapFlags2[playerCellX + 1][playerCellY] & 4) != 0))
                newStepY = radius - offsetY;
            break;
        }
        // The result is left in moveDx and moveDy; callers add it to the position themselves.
        moveDx = newStepX;
        moveDy = newStepY;
        return stepX != newStepX || stepY != newStepY;
    }

    /**
     * Applies turning, a pending use, then at most one move chosen in the order forward, back,
     * strafe left, strafe right, so holding two keys moves only by the first. The step is a table
     * entry divided by speedDivisor, e.g. 16384 / 3 = 5461 units at normal speed, about a ninth of
     * a cell.
     */
    public static void updateMovement()
    {
        if(turnLeftHeld)
        {
            // Headings run 0..47 at 7.5 degrees each, matching the 48-entry tables; going below 0
            // sets 47 and going above 47 sets 0.
            heading -= turnStep;
            if(heading < 0)
                heading = 47;
        }
        if(turnRightHeld)
        {
            heading += turnStep;
            if(heading > 47)
                heading = 0;
        }
        // useHeld is consumed once per press and acts on the player's current cell with the
        // current heading.
        if(useHeld)
        {
            useHeld = false;
            onEnterCell(posX / 49152, posY / 49152, heading);
        }
        int movementDirection;
        if(moveForwardHeld)
            movementDirection = (heading + 0) % 48;
        else
        if(moveBackHeld)
            movementDirection = (heading + 24) % 48;
        else
        if(strafeLeftHeld)
            movementDirection = (heading + 36) % 48;
        else
        if(strafeRightHeld)
            movementDirection = (heading + 12) % 48;
        else
            return;
        int stepX = cosTable[movementDirection] / speedDivisor;
        int stepY = sinTable[movementDirection] / speedDivisor;
        // Radius 0x4000 keeps the player a third of a cell away from any blocking wall.
        resolveMove(posX, posY, movementDirection, stepX, stepY, 0x4000);
        posX += moveDx;
        posY += moveDy;
        // Entering a pickup cell collects it for 50 points, tone 8 and message string 40.
        if(collectPickup(posX / 49152, posY / 49152))
        {
            score += 50;
            playTone(8);
            String lines[] = new String[1];
            lines[0] = Engine3D.getString(40);
            showMessage(lines, 0xffffff);
        }
    }

    /**
     * Clears the first uncollected pickup on the cell and returns true; returns false when none
     * matches, so each pickup counts only once.
     */
    public static boolean collectPickup(int cellX, int cellY)
    {
        for(int i = 0; i < pickupCells.length; i++)
        {
            if(pickupCells[i] == null || pickupCells[i][0] != cellX || pickupCells[i][1] != cellY)
                continue;
            pickupCells[i] = null;
            pickupsLeft--;
            return true;
        }

        return false;
    }

    /**
     * Renders in three passes. Each corner of the 8x8 window from computeCellBounds becomes a
     * forward distance x and sideways offset z, with depth scale x * 16384 / (16384 + |x|) and
     * screen offset z * 16384 / (16384 + x). The 7x7 cells' faces then claim the nearest face per
     * column, renderBuffer is filled column by column, and visible units are drawn over it against
     * columnDepth.
     */
    public static void renderView()
    {
        int gridX[][] = cornerX;
        int gridScale[][] = cornerScale;
        int cosMap[] = cosTable;
        int sinMap[] = sinTable;
        for(int v = 0; v < 8; v++)
        {
            for(int u = 0; u < 8; u++)
            {
                long offsetY = (long)((v + cellY) * 49152) - (long)posY;
                long offsetX = (long)((u + cellX) * 49152) - (long)posX;
                long x = (long)(sinMap[heading] * offsetY + cosMap[heading] * offsetX >> 14);
                long z = (long)(cosMap[heading] * offsetY - sinMap[heading] * offsetX >> 14);
                // Example: a corner 16384 units straight ahead gives scale 16384 * 16384 / 32768 =
                // 8192 and half its sideways offset; corners behind the player get negative
                // scales, which the strip drawers skip wherever the interpolated depth is not
                // positive.
                if(x >= 0L)
                    gridScale[v][u] = (int)((x << 14) / (0x4000L + x));
                else
                    gridScale[v][u] = (int)((x << 14) / (0x4000L - x));
                gridX[v][u] = (int)((z * (long)(0x4000 - gridScale[v][u])) >> 14);
            }

        }

        System.arraycopy(columnDefaultDepth, 0, columnDepth, 0, 128);
        byte defs[][][] = wallDefs;
        // The window is indexed as x = v + cellX and z = u + cellY, so cornerX[u][v] is the low
        // corner of cell (x, z), [u + 1][v] is (x, z + 1) and [u][v + 1] is (x + 1, z).
        for(int v = 0; v < 7; v++)
        {
            for(int u = 0; u < 7; u++)
            {
                int x = v + cellX;
                int z = u + cellY;
                if(x < 0 || z < 0 || z >= mapHeight || x >= mapWidth)
                    continue;
                // Cell word layout used below: bits 4..7, 8..11, 12..15 and 16..19 are face
                // textures with tile keys 0x10000, 0x20000, 0x40000 and 0x80000 and wall-def sides
                // 0, 1, 2 and 3; the top byte is the wall-def id whose progress byte [4] opens the
                // face.
                int tile = mapFlags[x][z];
                // The heading decides which three faces can face the viewer and whether each is
                // drawn forward or mirrored through drawWallStripBack; faces whose projected edge
                // runs the wrong way fail the corner-difference tests. Headings 42..47 and 0..6
                // fall through to the block after this one.
                if(heading > 6 && heading < 42)
                {
                    if(heading >= 18 && heading <= 30)
                    {
                        int texA = (tile & 0xf0000) >> 16;
                        if(texA != 0)
                        {
                            int key = x << 8 | z | 0x80000;
                            int id = (tile & 0xff000000) >>> 24;
                            byte progress = 0;
                            if(id != 0 && defs[id][3] != null)
                                progress = defs[id][3][4];
                            drawWallStrip(gridX[u + 1][v], gridX[u][v], gridScale[u + 1][v], gridScale[u][v], texA, progress, key, false);
                        }
                        int texB = (tile & 0xf000) >> 12;
                        if(texB != 0 && gridX[u][v + 1] - gridX[u][v] > 0)
                        {
                            int key = x << 8 | z | 0x40000;
                            int id = (tile & 0xff000000) >>> 24;
                            byte progress = 0;
                            if(id != 0 && defs[id][2] != null)
                                progress = defs[id][2][4];
                            drawWallStripBack(gridX[u][v], gridX[u][v + 1], gridScale[u][v], gridScale[u][v + 1], texB, progress, key, true);
                        }
                        int texC = (tile & 0xf0) >> 4;
                        if(texC != 0 && gridX[u + 1][v + 1] - gridX[u + 1][v] < 0)
                        {
                            int key = x << 8 | z | 0x10000;
                            int id = (tile & 0xff000000) >>> 24;
                            byte progress = 0;
                            if(id != 0 && defs[id][0] != null)
                                progress = defs[id][0][4];
                            drawWallStrip(gridX[u + 1][v + 1], gridX[u + 1][v], gridScale[u + 1][v + 1], gridScale[u + 1][v], texC, progress, key, true);
                        }
                    } else
                    if(heading > 30 && heading < 42)
                    {
                        int texA = (tile & 0xf000) >> 12;
                        if(texA != 0)
                        {
                            int key = x << 8 | z | 0x40000;
                            int id = (tile & 0xff000000) >>> 24;
                            byte progress = 0;
                            if(id != 0 && defs[id][2] != null)
                                progress = defs[id][2][4];
                            drawWallStrip(gridX[u][v], gridX[u][v + 1], gridScale[u][v], gridScale[u][v + 1], texA, progress, key, false);
                        }
                        int texB = (tile & 0xf00) >> 8;
                        if(texB != 0 && gridX[u + 1][v + 1] - gridX[u][v + 1] > 0)
                        {
                            int key = x << 8 | z | 0x20000;
                            int id = (tile & 0xff000000) >>> 24;
                            byte progress = 0;
                            if(id != 0 && defs[id][1] != null)
                                progress = defs[id][1][4];
                            drawWallStripBack(gridX[u][v + 1], gridX[u + 1][v + 1], gridScale[u][v + 1], gridScale[u + 1][v + 1], texB, progress, key, false);
                        }
                        int texC = (tile & 0xf0000) >> 16;
                        if(texC != 0 && gridX[u + 1][v] - gridX[u][v] < 0)
                        {
                            int key = x << 8 | z | 0x80000;
                            int id = (tile & 0xff000000) >>> 24;
                            byte progress = 0;
                            if(id != 0 && defs[id][3] != null)
                                progress = defs[id][3][4];
                            drawWallStrip(gridX[u + 1][v], gridX[u][v], gridScale[u + 1][v], gridScale[u][v], texC, progress, key, false);
                        }
                    } else
                    if(heading > 6 && heading < 18)
                    {
                        int texA = (tile & 0xf0) >> 4;
                        if(texA != 0)
                        {
                            int key = x << 8 | z | 0x10000;
                            int id = (tile & 0xff000000) >>> 24;
                            byte progress = 0;
                            if(id != 0 && defs[id][0] != null)
                                progress = defs[id][0][4];
                            drawWallStrip(gridX[u + 1][v + 1], gridX[u + 1][v], gridScale[u + 1][v + 1], gridScale[u + 1][v], texA, progress, key, true);
                        }
                        int texB = (tile & 0xf00) >> 8;
                        if(texB != 0 && gridX[u + 1][v + 1] - gridX[u][v + 1] > 0)
                        {
                            int key = x << 8 | z | 0x20000;
                            int id = (tile & 0xff000000) >>> 24;
                            byte progress = 0;
                            if(id != 0 && defs[id][1] != null)
                                progress = defs[id][1][4];
                            drawWallStrip(gridX[u][v + 1], gridX[u + 1][v + 1], gridScale[u][v + 1], gridScale[u + 1][v + 1], texB, progress, key, true);
                        }
                        int texC = (tile & 0xf0000) >> 16;
                        if(texC != 0 && gridX[u + 1][v] - gridX[u][v] < 0)
                        {
                            int key = x << 8 | z | 0x80000;
                            int id = (tile & 0xff000000) >>> 24;
                            byte progress = 0;
                            if(id != 0 && defs[id][3] != null)
                                progress = defs[id][3][4];
                            drawWallStripBack(gridX[u + 1][v], gridX[u][v], gridScale[u + 1][v], gridScale[u][v], texC, progress, key, true);
                        }
                    }
                    continue;
                }
                int texA = (tile & 0xf00) >> 8;
                if(texA != 0)
                {
                    int key = x << 8 | z | 0x20000;
                    int id = (tile & 0xff000000) >>> 24;
                    byte progress = 0;
                    if(id != 0 && defs[id][1] != null)
                        progress = defs[id][1][4];
                    drawWallStrip(gridX[u][v + 1], gridX[u + 1][v + 1], gridScale[u][v + 1], gridScale[u + 1][v + 1], texA, progress, key, true);
                }
                int texB = (tile & 0xf000) >> 12;
                if(texB != 0 && gridX[u][v + 1] - gridX[u][v] > 0)
                {
                    int key = x << 8 | z | 0x40000;
                    int id = (tile & 0xff000000) >>> 24;
                    byte progress = 0;
                    if(id != 0 && defs[id][2] != null)
                        progress = defs[id][2][4];
                    drawWallStrip(gridX[u][v], gridX[u][v + 1], gridScale[u][v], gridScale[u][v + 1], texB, progress, key, false);
                }
                int texC = (tile & 0xf0) >> 4;
                if(texC != 0 && gridX[u + 1][v + 1] - gridX[u + 1][v] < 0)
                {
                    int key = x << 8 | z | 0x10000;
                    int id = (tile & 0xff000000) >>> 24;
                    byte progress = 0;
                    if(id != 0 && defs[id][0] != null)
                        progress = defs[id][0][4];
                    drawWallStripBack(gridX[u + 1][v + 1], gridX[u + 1][v], gridScale[u + 1][v + 1], gridScale[u + 1][v], texC, progress, key, false);
                }
            }

        }

        int buffer[] = renderBuffer;
        // Starts from the background gradient; each column then overwrites rows above and below
        // the horizon.
        System.arraycopy(backgroundBuffer, 0, buffer, 0, 12288);
        // Detail 0 gives full resolution. Otherwise only even columns are computed, and
        // each is written to two pixels.
        if(Engine3D.detail == 0)
        {
            for(int x = 0; x < 128; x++)
            {
                // Rows per half: scale 0x4000 gives 0 rows, 12288 gives 32 and 8192 gives 64,
                // clamped to 48. Texels 0..31 span the unclamped height, so a wall cut at 48 rows
                // shows only the texels nearest the horizon.
                int depth = 128 - (columnDepth[x] >> 7);
                int height = depth << 5;
                int textureRow = columnOffset[x] << 5;
                int floor[] = floorTextures[columnTexture[x]];
                int ceiling[] = ceilingTextures[columnTexture[x]];
                if(depth > 48)
                    depth = 48;
                if(depth < 0)
                    depth = 0;
                // depth / 3 picks an alpha limit from 0x10 for the farthest faces to 0xf0 at 48
                // rows, so distant walls let more of paint's background fill show through.
                int mask = shadeMasks[depth / 3];
                int shade = 0xffffff | mask;
                int pointer = x + 48 * 128;
                int ceilingPointer = pointer - 128;
                // y counts rows in units of 1024, so y / height equals row * 32 / rows.
                depth <<= 10;
                for(int y = 0; y < depth; y += 1024)
                {
                    // The floorTextures half goes upward from row 47 and the ceilingTextures half
                    // downward from row 48, both starting at the horizon.
                    int textureOffset = textureRow + y / height;
                    pointer -= 128;
                    ceilingPointer += 128;
                    buffer[pointer] = floor[textureOffset] & shade;
                    buffer[ceilingPointer] = ceiling[textureOffset] & shade;
                }

            }

        } else
        {
            for(int x = 0; x < 128; x += 2)
            {
                int depth = 128 - (columnDepth[x] >> 7);
                int height = depth << 5;
                int textureRow = columnOffset[x] << 5;
                int floor[] = floorTextures[columnTexture[x]];
                int ceiling[] = ceilingTextures[columnTexture[x]];
                if(depth > 48)
                    depth = 48;
                if(depth < 0)
                    depth = 0;
                int mask = shadeMasks[depth / 3];
                int shade = 0xffffff | mask;
                int pointer = x + 48 * 128;
                int pointer2 = pointer + 1;
                int ceilingPointer = pointer - 128;
                int ceilingPointer2 = ceilingPointer + 1;
                depth <<= 10;
                for(int y = 0; y < depth; y += 1024)
                {
                    int textureOffset = textureRow + y / height;
                    pointer -= 128;
                    pointer2 -= 128;
                    ceilingPointer += 128;
                    ceilingPointer2 += 128;
                    buffer[pointer] = buffer[pointer2] = floor[textureOffset] & shade;
                    buffer[ceilingPointer] = buffer[ceilingPointer2] = ceiling[textureOffset] & shade;
                }

            }

        }
        // billboards and pendingSprite are rebuilt here each frame by drawWallSprite; kinds 2 and
        // 3 go to drawSprite, which touches neither.
        billboardCount = 0;
        UnitBase units[] = world.collectVisible();
        int unitCount = world.getVisibleCount();
        pendingSprite = -1;
        for(int i = 0; i < unitCount; i++)
        {
            UnitBase unit = units[i];
            if(unit.getKind() == 3 || unit.getKind() == 2)
                drawSprite(unit);
            else
                drawWallSprite(unit);
        }

    }

    /**
     * Steps each moving wall def by its direction [5] every play frame and copies progress [4] to
     * the linked def. Opening (+1) runs 0 to 23, where the [0] bits are cleared from both defs'
     * cells and the entry stops. Closing (-1) starts at 23: that first step sets the bits again
     * and pushes the player out, then it runs down to 0. Removal moves the last entry into slot i
     * and repeats i.
     */
    public static void updateTimedTiles()
    {
        byte defs[][][] = wallDefs;
        byte timers[][] = timedTiles;
        for(int i = 0; i < timedTileCount; i++)
        {
            byte timer[] = timers[i];
            byte tile[] = defs[timer[2]][timer[1]];
            byte progress = timer[4];
            // Direction 0 entries are skipped; only the removal branches below set it.
            if(timer[5] == 0)
                continue;
            if(progress == 23)
            {
                byte cellX = timer[6];
                byte cellY = timer[7];
                int flags = mapFlags[cellX][cellY];
                flags |= timer[0];
                mapFlags[cellX][cellY] = flags;
                cellX = tile[6];
                cellY = tile[7];
                flags = mapFlags[cellX][cellY];
                flags |= tile[0];
                mapFlags[cellX][cellY] = flags;
                // A zero-length step still clamps, moving the player to the edge of the band
                // around any wall just restored.
                resolveMove(posX, posY, heading, 0, 0, 0x4000);
                posX += moveDx;
                posY += moveDy;
            }
            progress += timer[5];
            timer[4] = progress;
            tile[4] = progress;
            // Closing finished: the entry leaves the list.
            if(progress == 0)
            {
                timer[5] = 0;
                timedTileCount--;
                timers[i] = timers[timedTileCount];
                timers[timedTileCount] = null;
                i--;
                continue;
            }
            // Opening finished: the walls' blocking bits are removed and the entry leaves the
            // list.
            if(progress == 23)
            {
                timer[5] = 0;
                byte cellX = timer[6];
                byte cellY = timer[7];
                int flags = mapFlags[cellX][cellY];
                // The OR followed by AND NOT leaves the [0] bits cleared.
                flags |= timer[0];
                flags &= ~timer[0];
                mapFlags[cellX][cellY] = flags;
                cellX = tile[6];
                cellY = tile[7];
                flags = mapFlags[cellX][cellY];
                flags &= ~tile[0];
                mapFlags[cellX][cellY] = flags;
                timedTileCount--;
                timers[i] = timers[timedTileCount];
                timers[timedTileCount] = null;
                i--;
            }
        }

    }

    /**
     * Acts on the player's cell when use is pressed. On the exit cell it ends the level: state 2,
     * health added to score and a five-line summary. Otherwise the top byte names a wall def and
     * the heading picks a side: 18..30 side 3, 31..41 side 2, 7..17 side 0, else side 1. A closed
     * side opens if it needs nothing or itemFlags has one of its [3] bits; an open one starts
     * closing; a moving one is ignored.
     */
    public static void onEnterCell(int cellX, int cellY, int heading2)
    {
        if(cellX == exitX && cellY == exitY)
        {
            state = 2;
            score += health;
            String lines[] = new String[5];
            lines[0] = Engine3D.getString(32);
            lines[1] = "";
            lines[2] = Engine3D.getString(48) + Integer.toString(score);
            lines[3] = Engine3D.getString(49) + Integer.toString(killCount);
            lines[4] = Engine3D.getString(50) + Integer.toString(pickupCells.length - pickupsLeft) + "/" + Integer.toString(pickupCells.length);
            showMessage(lines, 0xffcc33);
            stateTimer = 0;
            return;
        }
        byte defs[][][] = wallDefs;
        int id = (mapFlags[cellX][cellY] & 0xff000000) >>> 24;
        if(id == 0)
            return;
        byte tile[] = null;
        if(heading2 > 6 && heading2 < 42)
        {
            if(heading2 >= 18 && heading2 <= 30)
                tile = defs[id][3];
            else
            if(heading2 > 30 && heading2 < 42)
                tile = defs[id][2];
            else
            if(heading2 > 6 && heading2 < 18)
                tile = defs[id][0];
        } else
        {
            tile = defs[id][1];
        }
        if(tile != null)
        {
            byte progress = tile[4];
            if(progress == 0)
            {
                // itemKindIndex maps the requirements 1, 2, 4 and 8 to message strings 36..39 and
                // to itemColors 0..3.
                if(tile[3] == 0 || (tile[3] & itemFlags) != 0)
                {
                    playTone(7);
                    tile[5] = 1;
                    // The entry is the wallDefs array itself, so updateTimedTiles and renderView
                    // share its progress bytes; timedTiles has 6 slots.
                    timedTiles[timedTileCount++] = tile;
                } else
                {
                    playTone(5);
                    String lines[] = new String[3];
                    lines[0] = Engine3D.getString(34);
                    lines[1] = Engine3D.getString(35);
                    lines[2] = Engine3D.getString(36 + itemKindIndex[tile[3]]);
                    showMessage(lines, itemColors[itemKindIndex[tile[3]]]);
                }
            } else
            if(progress == 23)
            {
                playTone(6);
                tile[5] = -1;
                timedTiles[timedTileCount++] = tile;
            }
        }
    }

    /**
     * Draws a unit of kind 2 or 3 into renderBuffer column by column, hidden wherever columnDepth
     * is nearer. startEdge[0]/endEdge[0] are the screen ends in 1/128 column units, and
     * startEdge[1]/endEdge[1] are their depths.
     */
    public static void drawSprite(UnitBase unitbase)
    {
        int startX = unitbase.startEdge[0];
        int endX = unitbase.endEdge[0];
        int startDepth = unitbase.startEdge[1];
        int endDepth = unitbase.endEdge[1];
        int frameWidth = unitbase.getFrameWidth();
        int scale = unitbase.getFrameHeight();
        if(startDepth < 0 && endDepth < 0)
            return;
        int dx = startX - endX;
        int dDepth = startDepth - endDepth;
        long slope = 0L;
        // slope is depth change per 1/128 column times 16384, so slope * step >> 7 interpolates
        // per column: depths 4000 and 8000 over 10 columns give slope 51200 and 6000 at step 5.
        if(dx != 0)
            slope = (dDepth << 14) / dx;
        // Columns run -64..63 and index the column buffers as col + 64.
        int column = startX >> 7;
        int lastColumn = endX >> 7;
        int step = 0;
        if(column > 64)
            return;
        // texStep is columns per texel times 128, so (step - 1) * 128 / texStep maps step 1..n to
        // texels 0..frameWidth - 1: a 16-texel frame over 32 columns gives texStep 256, and step
        // 32 gives texel 15.
        int texStep = (lastColumn - column << 7) / frameWidth;
        // The height in rows comes from the full on-screen width before clipping: width *
        // getWorldHeight() / getWorldWidth().
        int height = ((lastColumn - column) * unitbase.getWorldHeight()) / unitbase.getWorldWidth();
        if(lastColumn > 64)
            lastColumn = 64;
        // Clipping the left edge advances step so depth and texture carry on past the hidden
        // columns.
        if(column < -64)
        {
            step = -column - 65;
            column = -64;
        }
        int frames[] = unitbase.getFrames();
        int pixels[] = renderBuffer;
        // Low detail (non-zero Engine3D.detail) draws every fourth column 4 pixels wide; kind 2 always
        // uses full detail. lastColumn -= 3 keeps p + 3 inside the clipped range.
        if(Engine3D.detail != 0 && unitbase.getKind() != 2)
        {
            lastColumn -= 3;
            for(int col = column; col < lastColumn; col += 4)
            {
                step += 4;
                int depth = (int)((long)startDepth + (slope * (long)step >> 7));
                if(depth <= 0 || depth >= columnDepth[col + 64])
                    continue;
                // bottom is the foot row below the horizon; rows past 48 go into overflow and are
                // cut.
                int bottom = (128 - (depth >> 7)) + 5;
                int overflow;
                if(bottom > 48)
                {
                    overflow = bottom - 48;
                    bottom = 48;
                } else
                {
                    overflow = 0;
                }
                int textureColumn = (step - 1 << 7) / texStep;
                // Caps height so the top row, 47 + top, is never above screen row 0.
                if(height > 47 + bottom + overflow)
                    height = 47 + bottom + overflow;
                int top = bottom - height + overflow;
                int end = (bottom - top) * scale;
                // 6080 is 47 * 128 + 64, so p starts at screen row 47 + top in column col + 64.
                int p = 6080 + col + top * 128;
                for(int row = 0; row < end; row += scale)
                {
                    // row advances by the frame height each step, so row / height walks the
                    // frame's rows; zero pixels are transparent.
                    int pixel = frames[textureColumn + (row / height) * frameWidth];
                    if(pixel != 0)
                    {
                        pixels[p + 3] = pixel;
                        pixels[p + 2] = pixel;
                        pixels[p + 1] = pixel;
                        pixels[p] = pixel;
                    }
                    p += 128;
                }

            }

            return;
        }
        for(int col = column; col < lastColumn; col++)
        {
            step++;
            int depth = (int)((long)startDepth + (slope * (long)step >> 7));
            if(depth <= 0 || depth >= columnDepth[col + 64])
                continue;
            // The top is placed from the unclipped foot, so clipping removes the feet rather than
            // squashing the sprite; kind 2 stands 10 rows higher than other kinds.
            int bottom;
            if(unitbase.getKind() == 2)
                bottom = 128 - (depth >> 7) - 5;
            else
                bottom = (128 - (depth >> 7)) + 5;
            int overflow;
            if(bottom > 48)
            {
                overflow = bottom - 48;
                bottom = 48;
            } else
            {
                overflow = 0;
            }
            int textureColumn = (step - 1 << 7) / texStep;
            if(height > 47 + bottom + overflow)
                height = 47 + bottom + overflow;
            int top = bottom - height + overflow;
            int end = (bottom - top) * scale;
            int p = 6080 + col + top * 128;
            for(int row = 0; row < end; row += scale)
            {
                int pixel = frames[textureColumn + (row / height) * frameWidth];
                if(pixel != 0)
                    pixels[p] = pixel;
                p += 128;
            }

        }

    }

    /**
     * Draws units of kinds other than 2 and 3 like drawSprite, with the foot at the depth's own
     * row. For kind 1 it records pendingSprite when a visible column lies in the weapon's aim
     * range [data[2], data[3]), and when more than one visible column lies in the right half of
     * its span it adds the unit to billboards, at most 32, for updateBillboards.
     */
    public static void drawWallSprite(UnitBase unitbase)
    {
        int visibleColumns = 0;
        int startX = unitbase.startEdge[0];
        int endX = unitbase.endEdge[0];
        int startDepth = unitbase.startEdge[1];
        int endDepth = unitbase.endEdge[1];
        int frameWidth = unitbase.getFrameWidth();
        int scale = unitbase.getFrameHeight();
        if(startDepth < 0 && endDepth < 0)
            return;
        int dx = startX - endX;
        int dDepth = startDepth - endDepth;
        long slope = 0L;
        if(dx != 0)
            slope = (dDepth << 14) / dx;
        int column = startX >> 7;
        int lastColumn = endX >> 7;
        int step = 0;
        if(column > 64)
            return;
        int texStep = (lastColumn - column << 7) / frameWidth;
        int height = ((lastColumn - column) * unitbase.getWorldHeight()) / unitbase.getWorldWidth();
        if(lastColumn > 64)
            lastColumn = 64;
        if(column < -64)
        {
            step = -column - 65;
            column = -64;
        }
        int frames[] = unitbase.getFrames();
        int pixels[] = renderBuffer;
        int c = 0xaa000000;
        int data[] = Level.getWeaponStats(Level.getCurrentWeapon());
        // Low detail draws every other column two pixels wide for kinds other than 0; lastColumn--
        // keeps p + 1 inside the clipped range.
        if(Engine3D.detail != 0 && unitbase.getKind() != 0)
        {
            lastColumn--;
            int midpoint = column + (lastColumn - column) / 2;
            for(int col = column; col < lastColumn; col += 2)
            {
                step += 2;
                int depth = (int)((long)startDepth + (slope * (long)step >> 7));
                if(depth <= 0 || depth >= columnDepth[col + 64])
                    continue;
                if(col >= midpoint)
                    visibleColumns++;
                // The aim range is compared with col, so the last kind-1 unit drawn over it this
                // frame is the one that is hit.
                if(col >= data[2] && col < data[3] && unitbase.getKind() == 1)
                    pendingSprite = unitbase.getSlot();
                int bottom = 128 - (depth >> 7);
                int overflow;
                if(bottom > 48)
                {
                    overflow = bottom - 48;
                    bottom = 48;
                } else
                {
                    overflow = 0;
                }
                int textureColumn = (step - 1 << 7) / texStep;
                if(height > (48 + bottom) - 1 + overflow)
                    height = (48 + bottom) - 1 + overflow;
                int top = bottom - height + overflow;
                int end = (bottom - top) * scale;
                int p = 6080 + col + top * 128;
                // With alarmOn the third byte is forced to 0xff; a transparent 0 becomes exactly
                // 0xff0000 and is still skipped.
                if(alarmOn)
                {
                    for(int row = 0; row < end; row += scale)
                    {
                        int pixel = frames[textureColumn + (row / height) * frameWidth] | 0xff0000;
                        if(pixel != 0xff0000)
                        {
                            pixels[p + 1] = pixel;
                            pixels[p] = pixel;
                        }
                        p += 128;
                    }

                } else
                {
                    for(int row = 0; row < end; row += scale)
                    {
                        int pixel = frames[textureColumn + (row / height) * frameWidth];
                        if(pixel != 0)
                        {
                            pixels[p + 1] = pixel;
                            pixels[p] = pixel;
                        }
                        p += 128;
                    }

                }
            }

        } else
        {
            int midpoint = column + (lastColumn - column) / 2;
            for(int col = column; col < lastColumn; col++)
            {
                step++;
                int depth = (int)((long)startDepth + (slope * (long)step >> 7));
                if(depth <= 0 || depth >= columnDepth[col + 64])
                    continue;
                if(col >= midpoint && unitbase.getKind() == 1)
                    visibleColumns++;
                if(col >= data[2] && col < data[3] && unitbase.getKind() == 1)
                    pendingSprite = unitbase.getSlot();
                int bottom = 128 - (depth >> 7);
                int overflow;
                if(bottom > 48)
                {
                    overflow = bottom - 48;
                    bottom = 48;
                } else
                {
                    overflow = 0;
                }
                int textureColumn = (step - 1 << 7) / texStep;
                if(height > (48 + bottom) - 1 + overflow)
                    height = (48 + bottom) - 1 + overflow;
                int top = bottom - height + overflow;
                int end = (bottom - top) * scale;
                int p = 6080 + col + top * 128;
                c = 0xaaffffff;
                // bottom < 30 marks a distant unit; & 0xaaffffff masks its alpha, so 0xff becomes
                // 0xaa and it draws partly transparent.
                if(bottom < 30)
                {
                    for(int row = 0; row < end; row += scale)
                    {
                        int pixel = frames[textureColumn + (row / height) * frameWidth] & c;
                        if(pixel != 0)
                            pixels[p] = pixel;
                        p += 128;
                    }

                } else
                {
                    for(int row = 0; row < end; row += scale)
                    {
                        int pixel = frames[textureColumn + (row / height) * frameWidth];
                        if(pixel != 0)
                            pixels[p] = pixel;
                        p += 128;
                    }

                }
            }

        }
        // Only kind-1 units seen over more than one column of their right half are collected.
        if(visibleColumns > 1 && unitbase.getKind() == 1 && billboardCount < 32)
            billboards[billboardCount++] = (Obstacle)unitbase;
    }

    /**
     * Writes one wall face into the column buffers wherever it is nearer than what is there. x1 <
     * x2 are in 1/128 column units and y1/y2 are their depth scales. status is opening progress
     * 0..24, and the last flag picks which end the opening removes. tileKey becomes columnTile.
     */
    public static void drawWallStrip(int x1, int x2, int y1, int y2, int texture, int status, int tileKey, boolean openAtStart)
    {
        if(y1 < 0 && y2 < 0)
            return;
        if(status == 24)
            return;
        int depthStep = 0;
        int xx = x1 - x2;
        int yy = y1 - y2;
        long slope = 0L;
        // Same interpolation as drawSprite: depth = y1 + (y2 - y1) * step / columns.
        if(xx != 0)
            slope = (yy << 14) / xx;
        int startColumn = x1 >> 7;
        int endColumn = x2 >> 7;
        if(startColumn > 64 || endColumn - startColumn < 1)
            return;
        // Example: a face 32 columns wide at status 12 loses 16 columns; textureScale 64 spreads
        // 64 texture columns over the 32, so textureStep 16 maps to texture column 32.
        int openWidth = ((endColumn - startColumn) * status) / 24;
        int textureScale = ((endColumn - startColumn) << 7) / 64;
        // Opening at the start shifts the depth step with the cut so depth stays on the face while
        // texture restarts at column 0; opening at the end offsets the texture instead, so in both
        // cases the texture stays attached to the moving edge.
        if(openAtStart)
            startColumn += openWidth;
        else
            endColumn -= openWidth;
        if(endColumn > 64)
            endColumn = 64;
        if(startColumn < -64)
        {
            depthStep = -startColumn - 65;
            startColumn = -64;
        }
        int textureStep = depthStep + 1;
        if(openAtStart)
            depthStep += openWidth;
        else
            textureStep += openWidth;
        int lastColumn;
        // A face ending inside the screen also writes its end column.
        if(endColumn < 64)
            lastColumn = endColumn + 1;
        else
            lastColumn = endColumn;
        for(int i = startColumn; i < lastColumn; i++)
        {
            depthStep++;
            textureStep++;
            long depth = y1 + (slope * depthStep >> 7);
            // Only strictly nearer positive depths win a column, so each face replaces only
            // farther ones; renderView resets every column to 0x4000 before the first face.
            if(depth <= 0L || depth >= (long)columnDepth[i + 64])
                continue;
            columnDepth[i + 64] = (int)depth;
            columnTexture[i + 64] = texture;
            // columnOffset is the texture column 0..63 renderView reads.
            columnOffset[i + 64] = ((textureStep << 7) / textureScale) % 64;
            columnTile[i + 64] = tileKey;
        }

    }

    /**
     * Mirror of drawWallStrip that walks from x2 down to x1: it clips columns above 63 and below
     * -65, interpolates depth back from y2 and writes texture column 63 - offset so the texture
     * reads reversed. It returns when the face starts left of column -65 or spans less than one
     * column.
     */
    public static void drawWallStripBack(int x1, int x2, int y1, int y2, int texture, int status, int tileKey, boolean openAtStart)
    {
        if(y2 < 0 && y1 < 0)
            return;
        if(status == 24)
            return;
        int textureStep = 0;
        int xx = x2 - x1;
        int yy = y2 - y1;
        long slope = 0L;
        if(xx != 0)
            slope = (yy << 14) / xx;
        int startColumn = x2 >> 7;
        int endColumn = x1 >> 7;
        if(startColumn < -65 || startColumn - endColumn < 1)
            return;
        int openWidth = ((startColumn - endColumn) * status) / 24;
        int textureScale = ((startColumn - endColumn) << 7) / 64;
        if(openAtStart)
            startColumn -= openWidth;
        else
            endColumn += openWidth;
        if(endColumn < -65)
            endColumn = -65;
        if(startColumn > 63)
        {
            textureStep = startColumn - 63;
            startColumn = 63;
        }
        int lastColumn = endColumn > 0 ? endColumn - 1 : endColumn;
        int depthStep;
        if(openAtStart)
        {
            depthStep = textureStep + openWidth;
        } else
        {
            depthStep = textureStep;
            textureStep += openWidth;
        }
        for(int i = startColumn; i > lastColumn; i--)
        {
            depthStep++;
            long depth = y2 - (slope * depthStep >> 7);
            if(depth > 0L && depth < (long)columnDepth[i + 64])
            {
                columnDepth[i + 64] = (int)depth;
                columnOffset[i + 64] = 63 - ((textureStep << 7) / textureScale) % 64;
                columnTexture[i + 64] = texture;
                columnTile[i + 64] = tileKey;
            }
            textureStep++;
        }

    }

    /**
     * Chooses the low corner of the 7x7 window renderView draws so the window lies ahead for the
     * current heading; for every heading the player's own cell stays inside it. With the player in
     * cell (x, y), heading 0 gives x..x+6 and y-3..y+3, heading 12 gives x-3..x+3 and y..y+6, and
     * heading 24 gives x-6..x.
     */
    public static void computeCellBounds()
    {
        int dy = 0;
        int dx = 0;
        if(heading < 46 && heading > 1)
        {
            if(heading >= 2 && heading <= 5)
            {
                dy = -2;
                dx = -1;
            } else
            if(heading >= 6 && heading <= 9)
            {
                dy = -1;
                dx = -2;
            } else
            if(heading >= 10 && heading <= 13)
            {
                dy = 0;
                dx = -3;
            } else
            if(heading >= 14 && heading <= 17)
            {
                dy = -1;
                dx = -4;
            } else
            if(heading >= 18 && heading <= 21)
            {
                dy = -2;
                dx = -5;
            } else
            if(heading >= 22 && heading <= 25)
            {
                dy = -3;
                dx = -6;
            } else
            if(heading >= 26 && heading <= 29)
            {
                dy = -4;
                dx = -5;
            } else
            if(heading >= 30 && heading <= 33)
            {
                dy = -5;
                dx = -4;
            } else
            if(heading >= 34 && heading <= 37)
            {
                dy = -6;
                dx = -3;
            } else
            if(heading >= 38 && heading <= 41)
            {
                dy = -5;
                dx = -2;
            } else
            if(heading >= 42 && heading <= 45)
            {
                dy = -4;
                dx = -1;
            }
        } else
        {
            dy = -3;
            dx = 0;
        }
        cellY = posY / 49152 + dy;
        cellX = posX / 49152 + dx;
    }

    /**
     * Turns item itemType off if active, or on if hasItem finds stock. Item 2 moves speedDivisor
     * from 3 to 2 and turnStep from 1 to 2 and item 3 sets alarmOn; items 0 and 1 act through
     * tickItems and damage instead.
     */
    public static void toggleItem(int itemType)
    {
        if(inventory[itemType][1] == 1)
        {
            inventory[itemType][1] = 0;
            if(itemType == 2)
            {
                speedDivisor = 3;
                turnStep = 1;
            } else
            if(itemType == 3)
                alarmOn = false;
        } else
        if(hasItem(itemType))
        {
            inventory[itemType][1] = 1;
            if(itemType == 2)
            {
                speedDivisor = 2;
                turnStep = 2;
            } else
            if(itemType == 3)
                alarmOn = true;
        }
    }

    public static boolean hasItem(int itemType)
    {
        return inventory[itemType][0] > 0;
    }

    /**
     * Applies a pickup by UnitStats.getType() and returns false when it would change nothing, such
     * as health already 100 or an item at its cap (100, 200, 600, 600). Types 6..10 and 11..15
     * defer to Level.addAmmo and Level.refillAmmo for weapons 0..4, 16..19 set itemFlags bits 1,
     * 2, 4 and 8, and 20..22 add score and a kill; any other type returns true.
     */
    public static boolean applyUpgrade(UnitStats upgrade)
    {
        switch(upgrade.getType())
        {
        case 0:
            if(health == 100)
                return false;
            // Example: health 90 plus 25 is capped at 100.
            health += 25;
            health = Math.min(health, 100);
            return true;

        case 1:
            if(inventory[0][0] == 100)
                return false;
            inventory[0][0] = 100;
            return true;

        case 2:
            if(inventory[2][0] == 600)
                return false;
            inventory[2][0] = 600;
            return true;

        case 3:
            if(inventory[3][0] == 600)
                return false;
            inventory[3][0] = 600;
            return true;

        case 4:
            // Type 4 adds 100 and type 5 adds 200, both capped at 200.
            if(inventory[1][0] == 200)
                return false;
            inventory[1][0] += 100;
            inventory[1][0] = Math.min(inventory[1][0], 200);
            return true;

        case 5:
            if(inventory[1][0] == 200)
                return false;
            inventory[1][0] += 200;
            inventory[1][0] = Math.min(inventory[1][0], 200);
            return true;

        case 6:
            return Level.addAmmo(0);

        case 7:
            return Level.addAmmo(1);

        case 8:
            return Level.addAmmo(2);

        case 9:
            return Level.addAmmo(3);

        case 10:
            return Level.addAmmo(4);

        case 11:
            return Level.refillAmmo(0);

        case 12:
            return Level.refillAmmo(1);

        case 13:
            return Level.refillAmmo(2);

        case 14:
            return Level.refillAmmo(3);

        case 15:
            return Level.refillAmmo(4);

        case 16:
            if((itemFlags & 1) != 0)
            {
                return false;
            } else
            {
                itemFlags |= 1;
                return true;
            }

        case 17:
            if((itemFlags & 2) != 0)
            {
                return false;
            } else
            {
                itemFlags |= 2;
                return true;
            }

        case 18:
            if((itemFlags & 4) != 0)
            {
                return false;
            } else
            {
                itemFlags |= 4;
                return true;
            }

        case 19:
            if((itemFlags & 8) != 0)
            {
                return false;
            } else
            {
                itemFlags |= 8;
                return true;
            }

        case 20:
            // Score scales with level group and difficulty: levelIndex 4 and difficulty 1 give 250
            // * 2 * 2 = 1000.
            score += 250 * ((levelIndex / 3) + 1) * (difficulty + 1);
            killCount++;
            return true;

        case 21:
            score += 500 * ((levelIndex / 3) + 1) * (difficulty + 1);
            killCount++;
            return true;

        case 22:
            score += 1000 * ((levelIndex / 3) + 1) * (difficulty + 1);
            killCount++;
            return true;
        }
        return true;
    }

    /**
     * A positive hit flashes the screen; with godMode it stops there, otherwise score drops by the
     * same amount, not below 0. Active item 1 halves the hit by integer division, so 1 becomes 0.
     * Reaching 0 health starts death state 3 with message string 31. A zero or negative value
     * skips the flash, godMode check and score loss but is still subtracted from health.
     */
    public static void damage(int hitPoints)
    {
        if(hitPoints > 0)
        {
            damageFlash = true;
            if(godMode)
                return;
            score -= hitPoints;
            if(score < 0)
                score = 0;
        }
        if(inventory[1][1] == 1)
            hitPoints /= 2;
        health -= hitPoints;
        if(health <= 0)
        {
            health = 0;
            state = 3;
            stateTimer = 0;
            String lines[] = new String[1];
            lines[0] = Engine3D.getString(31);
            showMessage(lines, 0xffffff);
        }
    }

    /**
     * Drops the large static arrays and the Level; the constructor, loadTextures and loadLevel or
     * loadGame must run again before tick or paint.
     */
    public static final void releaseBuffers()
    {
        mapFlags = null;
        wallDefs = null;
        tileSpriteA = null;
        tileSpriteB = null;
        tileSpriteSlot = null;
        world = null;
        world = null;
        backgroundBuffer = null;
        columnOffset = null;
        renderBuffer = null;
        columnTexture = null;
        columnDefaultDepth = null;
        columnTile = null;
        columnDepth = null;
        enemySprites = null;
        ceilingTextures = null;
        floorTextures = null;
        flashImage = null;
    }

    /**
     * Replaces any current message; drawMessage counts the 20 down once per paint.
     */
    public static final void showMessage(String lines[], int color)
    {
        messageTimer = 20;
        messageColor = color;
        messageLines = lines;
    }

    /**
     * Does nothing when tone setup failed in the constructor.
     */
    public static final void setVolume(int volume)
    {
        if(toneVolumes != null)
        {
            for(int i = 0; i < toneVolumes.length; i++)
                toneVolumes[i].setLevel(volume);

        }
    }

    /**
     * type indexes toneSequences; with sound off or failed setup nothing plays, and a
     * MediaException is ignored.
     */
    public static final void playTone(int type)
    {
        if(!Engine3D.soundOn)
            return;
        if(tonePlayers != null && tonePlayers[type] != null)
            try
            {
                tonePlayers[type].start();
            }
            catch(MediaException _ex) { }
    }

    /**
     * Set by # in keyPressed; the next key toggles an item instead of its usual action.
     */
    public static boolean selectPending;
    public static boolean alarmOn;
    /**
     * Set by * in keyPressed; the next key selects a weapon.
     */
    public static boolean menuHeld;
    public static boolean turnRightHeld;
    public static boolean turnLeftHeld;
    public static boolean strafeRightHeld;
    public static boolean strafeLeftHeld;
    public static boolean moveForwardHeld;
    public static boolean moveBackHeld;
    public static boolean useHeld;
    public static boolean mapVisible;
    public static boolean fireHeld;
    public static int mapHeight;
    public static int mapWidth;
    /**
     * Movement step divisor, 3 normally and 2 with item 2 on; turnStep is headings per frame, 1 or
     * 2.
     */
    public static int speedDivisor;
    public static int turnStep;
    public static int health;
    /**
     * Bits 1, 2, 4 and 8 from pickup types 16..19; wall defs test them through byte [3] and paint
     * shows an icon per bit.
     */
    public static int itemFlags;
    public static int levelIndex;
    public static int score;
    public static int difficulty;
    public static int bonus;
    public static boolean damageFlash;
    public static boolean godMode;
    /**
     * Slot of the kind-1 unit under the aim columns in the last renderView, or -1.
     */
    public static int pendingSprite;
    /**
     * Low corner of the render window in cells, set by computeCellBounds.
     */
    public static int cellY;
    public static int cellX;
    /**
     * Output of resolveMove: the clipped step.
     */
    public static int moveDx;
    public static int moveDy;
    /**
     * 0..47, indexing cosTable and sinTable.
     */
    public static int heading;
    public static int posY;
    /**
     * Player position in world units, 49152 per cell; loadLevel starts it at a cell centre.
     */
    public static int posX;
    public static int exitX;
    public static int exitY;
    /**
     * renderView corner grids indexed [row][column] of the window: sideways screen offset and
     * depth scale.
     */
    public static int cornerX[][];
    public static int cornerScale[][];
    /**
     * computeGrid corners for the overhead map, in pixels relative to its centre.
     */
    public static int gridScreenY[][];
    public static int gridScreenX[][];
    public static final Random random = new Random();
    /**
     * Lines of the current centred message, null when none.
     */
    public static String messageLines[];
    public static int messageColor;
    public static int messageTimer;
    public static int stateTimer;
    /**
     * 0 opening, 1 play, 2 level end, 3 death; tick, paint and the input handlers branch on it.
     */
    public static int state;
    public static Engine3D engine;
    public static int floorTextures[][];
    public static int ceilingTextures[][];
    public static int enemySprites[][];
    public static int image[][];
    public static Obstacle billboards[];
    /**
     * Number of entries of billboards filled during the last renderView.
     */
    public static int billboardCount;
    public static byte pickupCells[][];
    public static int pickupsLeft;
    public static int killCount;
    public static Level world;
    public static long frameTimeMillis;
    public static int mapVersion = 1;
    public static int columnDefaultDepth[];
    public static int backgroundBuffer[];
    public static int renderBuffer[];
    /**
     * Nearest face's depth scale per column, 0x4000 when none; units are hidden where it is
     * smaller than theirs.
     */
    public static int columnDepth[];
    public static int columnTexture[];
    public static int columnOffset[];
    /**
     * Nearest face's cell as x << 8 | y with its face bit 0x10000..0x80000 above; fireWeapon reads
     * column 64.
     */
    public static int columnTile[];
    /**
     * Message colours for the four items, indexed through itemKindIndex.
     */
    public static int itemColors[] = {
        0x1122ee, 0xcc0000, 0x009900, 0xffff00
    };
    /**
     * Maps a requirement byte to an item index: 1, 2, 4 and 8 give 0..3 and the other values up to
     * 8 give -1.
     */
    public static final byte itemKindIndex[] = {
        -1, 0, 1, -1, 2, -1, -1, -1, 3
    };
    public static final Font hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * 17 alpha limits indexed by depth / 3 for depths 0..48.
     */
    public static final int shadeMasks[] = {
        0x10000000, 0x20000000, 0x30000000, 0x40000000, 0x50000000, 0x60000000, 0x70000000, 0x80000000, 0x90000000, 0xa0000000, 0xb0000000, 0xc0000000, 0xd0000000, 0xd8000000, 0xe0000000, 0xe8000000, 
        0xf0000000
    };
    /**
     * 48 greys for the background, darkest first; the constructor puts the first entry at the
     * horizon.
     */
    public static final int skyColors[] = {
        0xf0000000, 0xf0000000, 0xf0000000, 0xf0000000, 0xf0000000, 0xf0000000, 0xf0000000, 0xf0000000, 0xf0000000, 0xf0111111, 0xf0111111, 0xf0111111, 0xf0222222, 0xf0222222, 0xf0222222, 0xf0333333, 
        0xf0333333, 0xf0333333, 0xf0444444, 0xf0444444, 0xf0444444, 0xf0555555, 0xf0555555, 0xf0555555, 0xf0666666, 0xf0666666, 0xf0666666, 0xf0777777, 0xf0777777, 0xf0777777, 0xf0888888, 0xf0888888, 
        0xf0888888, 0xf0999999, 0xf0999999, 0xf0999999, 0xf0aaaaaa, 0xf0aaaaaa, 0xf0aaaaaa, 0xf0bbbbbb, 0xf0bbbbbb, 0xf0bbbbbb, 0xf0cccccc, 0xf0cccccc, 0xf0cccccc, 0xf0dddddd, 0xf0dddddd, 0xf0dddddd
    };
    /**
     * Cosine per heading step scaled by 16384; sinTable holds the sine in the same scale.
     */
    public static int cosTable[] = {
        16384, 16243, 15825, 15136, 14188, 12998, 11585, 9973, 8192, 6269, 4240, 2138, 0, -2138, 
        -4240, -6269, -8191, -9973, -11585, -12998, -14188, -15136, -15825, -16243, -16384, -16243, -15825, -15136, 
        -14188, -12998, -11585, -9973, -8192, -6269, -4240, -2138, 0, 2138, 4240, 6269, 8192, 9973, 11585, 12998, 
        14188, 15136, 15825, 16243
    };
    public static int sinTable[] = {
        0, 2138, 4240, 6269, 8191, 9973, 11585, 12998, 14188, 15136, 15825, 16243, 16384, 16243, 
        15825, 15136, 14188, 12998, 11585, 9973, 8191, 6269, 4240, 2138, 0, -2138, -4240, -6269, -8192, -9973, 
        -11585, -12998, -14188, -15136, -15825, -16243, -16384, -16243, -15825, -15136, -14188, -12998, -11585, 
        -9973, -8192, -6269, -4240, -2138
    };
    public static int inventory[][];
    /**
     * One int per cell, [x][y]: bits 1, 2, 4 and 8 block the high-Y, high-X, low-Y and low-X
     * edges, bits 4..19 hold four face textures, bits 20..23 pair with the edge bits on the
     * overhead map, and the top byte is a wall-def id.
     */
    public static int mapFlags[][];
    /**
     * Per-cell unit ids, -1 for none; updateBillboards updates the ids in tileSpriteA and
     * tileSpriteB.
     */
    public static byte tileSpriteSlot[][];
    public static byte tileSpriteA[][];
    public static byte tileSpriteB[][];
    /**
     * [id][side] wall defs laid out as read in loadLevel; id 0 is unused.
     */
    public static byte wallDefs[][][];
    /**
     * Wall defs currently opening or closing, in the first timedTileCount slots; each is a
     * reference into wallDefs.
     */
    public static byte timedTiles[][];
    public static int timedTileCount;
    /**
     * Texture resources, one per group of three levels; levelTablePaths pairs each with its sprite
     * table.
     */
    public static final String levelDataPaths[] = {
        "/a", "/b", "/c"
    };
    public static final String levelTablePaths[] = {
        "/d", "/e", "/f"
    };
    public static Image flashImage;
    public static Image backBuffer;
    /**
     * One tone player per toneSequences entry, or null when setup failed.
     */
    public static Player tonePlayers[];
    public static VolumeControl toneVolumes[];
    /**
     * Ten sequences passed to ToneControl.setSequence, one per player; playTone's type indexes
     * them.
     */
    public static final byte toneSequences[][] = {
        {
            -2, 1, -3, 100, -5, 0, 60, 8, 
            67, 24, -6, 0, -7, 0
        }, {
            -2, 1, -3, 100, -5, 0, 67, 8, 
            62, 16, -6, 0, -7, 0
        }, {
            -2, 1, -3, 127, -5, 0, 60, 8, 
            62, 8, -6, 0, -7, 0
        }, {
            -2, 1, -3, 125, -5, 0, 62, 16, 
            65, 32, 62, 8, -6, 0, -7, 0
        }, {
            -2, 1, -3, 125, -5, 0, 75, 16, 
            73, 16, 78, 32, 73, 16, -6, 0, 
            -7, 0
        }, {
            -2, 1, -3, 125, -5, 0, 60, 64, 
            62, 8, -6, 0, -7, 0
        }, {
            -2, 1, -3, 125, -5, 0, 64, 64, 
            65, 64, -6, 0, -7, 0
        }, {
            -2, 1, -3, 125, -5, 0, 65, 64, 
            64, 64, -6, 0, -7, 0
        }, {
            -2, 1, -3, 125, -5, 0, 73, 64, 
            76, 16, 75, 32, -6, 0, -7, 0
        }, {
            -2, 1, -3, 125, -5, 0, 60, 16, 
            -6, 0, -7, 0
        }
    };
}
