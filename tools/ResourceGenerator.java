import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game's binary resources into src/main/resources, in the formats that GameData reads
 * (readSpriteData, loadSprites, loadTextures, loadLevel). The art is a blank placeholder: every
 * image is one plain colour, walls blue-grey, doors brown, enemies red, pickups green and
 * projectiles yellow. Run from the project's root: java tools/ResourceGenerator.java
 */
public class ResourceGenerator
{
    static final String DIR = "src/main/resources/";

    static final int WALL = 1, INNER_WALL = 2, DOOR = 3;

    /**
     * Levels as (2 * width + 1) x (2 * height + 1) characters: cells at odd rows and columns,
     * walls between them. '-' and '|' are walls; in a wall, 'D' is a door that opens with 0 and
     * 'b', 'r', 'g', 'y' doors locked by the blue, red, green or yellow key. A door belongs to the
     * cell above or left of it and is opened from there. In a cell, 'S' is the start, 'E' the exit
     * and '$' a secret.
     */
    static final String MAPS[][] = {
        {
            "+-+-+-+-+-+-+-+-+-+",
            "|. . . .|. . . . $|",
            "+ + + + + + + + + +",
            "|. S . .D. . . . .|",
            "+ + + + + + + + + +",
            "|. . . .|. . . . .|",
            "+ + + + + + + + + +",
            "|. . . .|. . . . .|",
            "+-+-+-+-+-+-+b+-+-+",
            "|. . . . . . . . .|",
            "+ + + + + + + + + +",
            "|. . . . . . . . .|",
            "+ + + + + + + + + +",
            "|. . . . . . . . E|",
            "+-+-+-+-+-+-+-+-+-+"
        }, {
            "+-+-+-+-+-+-+-+",
            "|. . .|. . . .|",
            "+ + + + + + + +",
            "|. S .D. . . .|",
            "+ + + + +-+-+r+",
            "|. . .|. .|. .|",
            "+-+-+-+ + + + +",
            "|$ . . . .|. .|",
            "+ + + + + + + +",
            "|. . . . .|. E|",
            "+-+-+-+-+-+-+-+"
        }, {
            "+-+-+-+-+-+-+-+-+",
            "|. . . . .|. . $|",
            "+ + + + + + + + +",
            "|. S . . .D. . .|",
            "+ + + + + + + + +",
            "|. . . . .|. . .|",
            "+-+-+-+g+-+-+-+-+",
            "|. . . . . . . .|",
            "+ + + + +-+-+ + +",
            "|E . . .|. . . .|",
            "+-+-+-+-+-+-+-+-+"
        }
    };

    /**
     * Per level: its map, then pickups (x, y, type) and enemies (x, y, type, aggression, heading,
     * mode). Pickup types: 0 health, 1 medikit, 2 speed boots, 3 scanner, 4 and 5 armour, 7..10
     * ammunition, 11..15 weapons, 16..19 the blue, red, green and yellow key, 20..22 treasure.
     */
    static final int LEVELS[][][] = {
        {{0}, {0, 2, 0, 1, 3, 7, 2, 3, 2, 3, 3, 14, 0, 0, 20, 8, 3, 16, 3, 2, 9, 1, 5, 12}, {7, 1, 0, 0, 24, 0, 2, 5, 1, 40, 0, 1}},
        {{0}, {0, 0, 1, 2, 3, 8, 3, 0, 13, 8, 3, 16, 4, 5, 21, 0, 3, 0}, {6, 1, 0, 20, 24, 1, 5, 5, 1, 40, 12, 2}},
        {{0}, {0, 0, 4, 2, 3, 9, 3, 3, 14, 8, 3, 16, 6, 6, 22, 0, 2, 0}, {7, 2, 1, 30, 24, 2, 3, 6, 0, 50, 0, 3}},
        {{1}, {0, 0, 0, 2, 2, 4, 2, 0, 12, 5, 0, 7, 6, 0, 17, 3, 4, 20}, {5, 1, 0, 30, 24, 0, 2, 4, 1, 40, 0, 1}},
        {{1}, {0, 1, 2, 2, 2, 0, 4, 4, 9, 5, 1, 14, 3, 2, 17, 1, 4, 21}, {5, 0, 1, 40, 24, 1, 3, 3, 0, 50, 0, 2}},
        {{1}, {0, 0, 0, 0, 2, 1, 4, 0, 10, 4, 1, 15, 1, 3, 17, 2, 4, 22}, {6, 0, 0, 50, 24, 2, 4, 4, 1, 60, 36, 3}},
        {{2}, {0, 0, 0, 1, 2, 2, 2, 0, 11, 3, 0, 8, 6, 0, 18, 4, 4, 20}, {7, 1, 0, 40, 24, 0, 5, 3, 1, 50, 0, 1}},
        {{2}, {4, 0, 3, 2, 2, 0, 2, 0, 9, 7, 2, 14, 6, 2, 18, 3, 4, 21}, {6, 1, 1, 50, 24, 1, 6, 4, 0, 60, 0, 2}},
        {{2}, {0, 0, 0, 0, 1, 5, 3, 0, 10, 4, 2, 15, 6, 0, 18, 2, 4, 22}, {7, 1, 0, 60, 24, 2, 5, 4, 1, 70, 24, 3}}
    };

    public static void main(String args[]) throws IOException
    {
        DataOutputStream out = open("s");
        image(out, 128, 128, 0xf531);
        out.close();

        out = open("i");
        out.writeByte(65);
        image(out, 128, 32, 0xf334);    // 0 HUD
        for(int i = 1; i <= 9; i++)     // 1..9 weapon and ammunition pickups
            image(out, i % 2 == 1 ? 16 : 10, 10, 0xf3a3);
        image(out, 12, 12, 0xf4d4);     // 10 health
        image(out, 12, 12, 0xf2c6);     // 11 medikit, also its HUD icon
        image(out, 12, 12, 0xf6c2);     // 12 speed boots, also its HUD icon
        image(out, 12, 12, 0xf2a8);     // 13 scanner, also its HUD icon
        image(out, 8, 8, 0xfff0);       // 14 projectile in flight
        for(int i = 15; i <= 22; i++)   // 15..22 explosion
            image(out, 16, 16, 0xffc4);
        image(out, 12, 12, 0xf5b5);     // 23 armour, also its HUD icon
        image(out, 12, 12, 0xf393);     // 24 heavy armour
        for(int i = 25; i <= 32; i++)   // 25..31 odd: key icons on the HUD; 26..32 even: key pickups
            image(out, i % 2 == 1 ? 6 : 8, i % 2 == 1 ? 10 : 12, 0xf7e7);
        for(int i = 33; i <= 36; i++)   // 33..36 weapons in view
            image(out, 24, 23, 0xf999);
        image(out, 20, 24, 0xf999);     // 37, 38 twin launcher, right and left
        image(out, 20, 24, 0xf999);
        for(int i = 39; i <= 41; i++)   // 39..41 treasure
            image(out, 10, 10, 0xf8f4);
        for(int i = 42; i <= 44; i++)   // 42..44 muzzle flashes
            image(out, 8, 8, 0xfffa);
        for(int i = 45; i <= 64; i++)   // 45..54 and 55..64 digits
            image(out, 6, 8, 0xfeee);
        out.close();

        int walls[][] = {{0xf46a, 0xf235}, {0xf688, 0xf344}, {0xf558, 0xf226}};
        for(int group = 0; group < 3; group++)
        {
            out = open("" + (char)('a' + group));
            out.writeByte(6);
            int colours[] = {walls[group][0], 0xf68a, 0xf852, walls[group][1], 0xf457, 0xf631};
            for(int i = 0; i < 6; i++)
                image(out, 64, 32, colours[i]);
            out.close();
            enemies(open("" + (char)('d' + group)), group);
        }

        ByteArrayOutputStream levels = new ByteArrayOutputStream();
        DataOutputStream levelOut = new DataOutputStream(levels);
        for(int i = 0; i < LEVELS.length; i++)
        {
            byte record[] = level(MAPS[LEVELS[i][0][0]], LEVELS[i][1], LEVELS[i][2]);
            levelOut.writeShort(record.length);
            levelOut.write(record);
        }
        out = open("m");
        out.write(levels.toByteArray());
        out.close();
    }

    /**
     * Two enemy types. The slots of frameIndices: 1 paused after an attack, 3 dead, 4..11 walking,
     * 12..14 exploding; each type has its own four images.
     */
    static void enemies(DataOutputStream out, int group) throws IOException
    {
        out.writeByte(2);
        out.writeByte(15);
        for(int type = 0; type < 2; type++)
            for(int slot = 0; slot < 15; slot++)
                out.writeByte(type * 4 + (slot == 1 ? 1 : slot == 3 ? 3 : slot >= 12 ? 2 : 0));
        out.writeByte(8);
        for(int type = 0; type < 2; type++)
        {
            image(out, 25, 30, type == 0 ? 0xfc22 : 0xfa14 + group);
            image(out, 25, 30, 0xff44);
            image(out, 30, 30, 0xfe50);
            image(out, 25, 5, 0xf611);
        }
        out.close();
    }

    static byte[] level(String map[], int pickups[], int enemies[]) throws IOException
    {
        int width = map[0].length() / 2;
        int height = map.length / 2;
        int flags[][] = new int[width][height];
        int rows[][] = new int[width][height];
        ByteArrayOutputStream doorBytes = new ByteArrayOutputStream();
        DataOutputStream doors = new DataOutputStream(doorBytes);
        byte doorSides[][][] = new byte[width * height + 1][][];
        int rowCount = 0;
        int start[] = null, exit[] = null;
        ByteArrayOutputStream secretBytes = new ByteArrayOutputStream();
        int secrets = 0;
        for(int x = 0; x < width; x++)
            for(int y = 0; y < height; y++)
            {
                char cell = map[2 * y + 1].charAt(2 * x + 1);
                if(cell == 'S')
                    start = new int[] {x, y};
                else
                if(cell == 'E')
                    exit = new int[] {x, y};
                else
                if(cell == '$')
                {
                    secretBytes.write(x);
                    secretBytes.write(y);
                    secrets++;
                }
                // the four edges of the cell: side 0 high Y, 1 high X, 2 low Y, 3 low X
                char edges[] = {
                    map[2 * y + 2].charAt(2 * x + 1), map[2 * y + 1].charAt(2 * x + 2),
                    map[2 * y].charAt(2 * x + 1), map[2 * y + 1].charAt(2 * x)
                };
                boolean border[] = {y == height - 1, x == width - 1, y == 0, x == 0};
                for(int side = 0; side < 4; side++)
                {
                    char edge = edges[side];
                    if(edge == '-' || edge == '|')
                        flags[x][y] |= face(side, border[side] ? WALL : INNER_WALL);
                    else
                    if(edge != ' ' && side < 2)
                    {
                        // a door on this cell's high side; the cell beyond it keeps that edge open
                        flags[x][y] |= face(side, DOOR);
                        if(rows[x][y] == 0)
                        {
                            rows[x][y] = ++rowCount;
                            doorSides[rowCount] = new byte[4][];
                        }
                        int key = "Dbrgy".indexOf(edge);
                        doorSides[rows[x][y]][side] = new byte[] {
                            (byte)(side == 0 ? 1 : 2), (byte)side, (byte)rows[x][y],
                            (byte)(key == 0 ? 0 : 1 << key - 1), (byte)x, (byte)y
                        };
                    }
                }
                flags[x][y] |= rows[x][y] << 24;
            }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(height);
        out.writeByte(width);
        out.writeByte(start[0]);
        out.writeByte(start[1]);
        out.writeByte(exit[0]);
        out.writeByte(exit[1]);
        for(int x = 0; x < width; x++)
            for(int y = 0; y < height; y++)
                out.writeInt(flags[x][y]);
        out.writeByte(rowCount);
        for(int row = 1; row <= rowCount; row++)
            for(int side = 0; side < 4; side++)
                if(doorSides[row][side] == null)
                    out.writeByte(-1);
                else
                    out.write(doorSides[row][side]);
        out.writeByte(pickups.length / 3);
        for(int i = 0; i < pickups.length; i++)
            out.writeByte(pickups[i]);
        out.writeByte(enemies.length / 6);
        for(int i = 0; i < enemies.length; i++)
            out.writeByte(enemies[i]);
        out.writeByte(secrets);
        out.write(secretBytes.toByteArray());
        return bytes.toByteArray();
    }

    /**
     * The bits of one side of a cell: the wall bit that stops movement, the texture nibble of the
     * face and the bit that shows the side on the minimap.
     */
    static int face(int side, int texture)
    {
        int wallBits[] = {1, 2, 4, 8};
        int mapBits[] = {0x800000, 0x400000, 0x200000, 0x100000};
        return wallBits[side] | texture << 4 + 4 * side | mapBits[side];
    }

    static DataOutputStream open(String name) throws IOException
    {
        return new DataOutputStream(new FileOutputStream(DIR + name));
    }

    /**
     * One image of one colour: short width, short height, a palette of one ARGB4444 colour, then
     * width * height indexes into it.
     */
    static void image(DataOutputStream out, int width, int height, int colour) throws IOException
    {
        out.writeShort(width);
        out.writeShort(height);
        out.writeByte(1);
        out.writeShort(colour);
        out.write(new byte[width * height]);
    }
}
