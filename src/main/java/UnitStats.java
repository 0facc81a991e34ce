/**
 * Looks up a unit's sizes and frame images by turning its type into a table code with indexToCode,
 * then indexing shared static arrays with that code. The four arrays are static and must be filled
 * before any getter runs, and GameData.image is indexed the same way. For example, type 7 gives
 * code 2, so getFrameWidth returns frameWidths[2]. Type 6 and any unlisted value give -1, which as
 * an index throws ArrayIndexOutOfBoundsException, so only mapped types may be used. getKind always
 * returns 0.
 */
public class UnitStats
    extends UnitBase
{
    public static int frameWidths[];
    public static int frameHeights[];
    public static int worldWidths[];
    public static int worldHeights[];
    
    public UnitStats(int type, int slot, int worldX, int worldY)
    {
        super(type, slot, worldX, worldY);
    }

    public final int getWorldWidth()
    {
        return worldWidths[indexToCode(type)];
    }

    public final int getWorldHeight()
    {
        return worldHeights[indexToCode(type)];
    }

    public static final int indexToCode(int type)
    {
        switch(type)
        {
        case 0:
            return 10;

        case 1:
            return 11;

        case 2:
            return 12;

        case 3:
            return 13;

        case 4:
            return 23;

        case 5:
            return 24;

        case 6:
        default:
            return -1;

        case 7:
            return 2;

        case 8:
            return 4;

        case 9:
            return 6;

        case 10:
            return 8;

        case 11:
            return 1;

        case 12:
            return 3;

        case 13:
            return 5;

        case 14:
            return 7;

        case 15:
            return 9;

        case 16:
            return 26;

        case 19:
            return 28;

        case 17:
            return 30;

        case 18:
            return 32;

        case 20:
            return 39;

        case 21:
            return 40;

        case 22:
            return 41;
        }
    }

    public final int getFrameHeight() 
    {
        return frameHeights[indexToCode(type)];
    }

    public final int getFrameWidth()
    {
        return frameWidths[indexToCode(type)];
    }

    public final int[] getFrames()
    {
        return GameData.image[indexToCode(type)];
    }

    public final int getKind()
    {
        return 0;
    }
}
