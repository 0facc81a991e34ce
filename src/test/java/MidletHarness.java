import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Engine3D in MicroEmulator's Headless mode inside the test JVM and drives its screens
 * through their own commandAction.
 */
public class MidletHarness
{
    static Engine3D engine;

    static Engine3D start(String jad)
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, "Engine3D"});
        engine = (Engine3D)MIDletBridge.getCurrentMIDlet();
        return engine;
    }

    static void stop()
    {
        if(!engine.stopRequested)
        {
            engine.destroyApp(true);
            engine.notifyDestroyed();
        }
    }

    static Displayable current()
    {
        return Display.getDisplay(engine).getCurrent();
    }

    static void until(String what, BooleanSupplier condition) throws InterruptedException
    {
        for(int i = 0; i < 1500; i++)
        {
            if(condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static <T extends Displayable> T waitFor(Class<T> type) throws InterruptedException
    {
        for(int i = 0; i < 300; i++)
        {
            Displayable d = current();
            if(type.isInstance(d))
                return type.cast(d);
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getName() + " shown; current is " + current());
    }

    static MenuList menu(String title) throws InterruptedException
    {
        for(int i = 0; i < 300; i++)
        {
            Displayable d = current();
            if(d instanceof MenuList && title.equals(d.getTitle()))
                return (MenuList)d;
            Thread.sleep(50);
        }
        throw new AssertionError("no menu " + title + "; current is " + current());
    }

    static String[] entries(List list)
    {
        String result[] = new String[list.size()];
        for(int i = 0; i < result.length; i++)
            result[i] = list.getString(i);
        return result;
    }

    static void choose(List list, String entry)
    {
        for(int i = 0; i < list.size(); i++)
            if(list.getString(i).equals(entry))
            {
                list.setSelectedIndex(i, true);
                ((CommandListener)list).commandAction(List.SELECT_COMMAND, list);
                return;
            }
        throw new AssertionError(entry + " not in " + java.util.Arrays.toString(entries(list)));
    }

    static void command(Displayable screen, int type)
    {
        ((CommandListener)screen).commandAction(new Command("", type, 0), screen);
    }
}
