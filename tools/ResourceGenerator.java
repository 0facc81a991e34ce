import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game's binary resources into src/main/resources, in the formats that
 * GameData.readSpriteData reads. The art is a blank placeholder: every image is one plain colour.
 * Run from the project's root: java tools/ResourceGenerator.java
 */
public class ResourceGenerator
{
    static final String DIR = "src/main/resources/";

    public static void main(String args[]) throws IOException
    {
        DataOutputStream out = open("s");
        image(out, 128, 128, 0xf531);
        out.close();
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
