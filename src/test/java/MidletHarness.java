import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Engine3D in MicroEmulator's Headless mode inside the test JVM and drives its screens
 * through their own commandAction.
 */
public class MidletHarness
{
    static final int CELL = 49152;

    static Engine3D engine;
    static GameData game;

    @Before
    public void startMidlet() throws Exception
    {
        start("Engine3D.jad");
    }

    @After
    public void stopMidlet()
    {
        stop();
    }

    static void start(String jad) throws InterruptedException
    {
        start(jad, "memory");
    }

    /**
     * Starts the MIDlet with its record stores in memory, or in files under user.home, and passes
     * its splash screen with a key.
     */
    static void start(String jad, String rms) throws InterruptedException
    {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "--propertiesjad", jad, "Engine3D"});
        engine = (Engine3D)MIDletBridge.getCurrentMIDlet();
        waitFor(SplashCanvas.class).keyPressed(53);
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
        until(type.getName(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    static MenuList menu(String title) throws InterruptedException
    {
        until("the menu " + title, () -> current() instanceof MenuList && title.equals(current().getTitle()));
        return (MenuList)current();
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

    static void newGame() throws Exception
    {
        choose(menu("Engine3D"), "New game");
        game = waitFor(GameData.class);
        until("play", () -> GameData.state == 1);
    }

    static void teleport(int cellX, int cellY, int heading)
    {
        GameData.posX = cellX * CELL + CELL / 2;
        GameData.posY = cellY * CELL + CELL / 2;
        GameData.heading = heading;
    }

    /** Takes the launcher at (3,3) of level 0 and waits until it is raised. */
    static void armLauncher() throws Exception
    {
        teleport(3, 3, 0);
        until("the launcher", () -> Level.isUnlocked(3));
        press(42);
        press(52);
        until("the launcher raised", () -> Level.getCurrentWeapon() == 3 && Level.switchTimer == 0);
    }

    /** Opens the game menu, which stops the engine's ticks, so that a test can call tick itself. */
    static void pause() throws InterruptedException
    {
        game.keyPressed(-6);
        menu("Engine3D");
    }

    static void press(int key)
    {
        game.keyPressed(key);
        game.keyReleased(key);
    }

    static void hold(int key, String what, BooleanSupplier condition) throws Exception
    {
        game.keyPressed(key);
        try
        {
            until(what, condition);
        }
        finally
        {
            game.keyReleased(key);
        }
    }

    /** Waits until posX and posY stay put for a few ticks. */
    static void untilStill() throws Exception
    {
        int last[] = {-1, -1};
        int same[] = {0};
        until("standing still", () -> {
            if(GameData.posX == last[0] && GameData.posY == last[1])
                same[0]++;
            else
                same[0] = 0;
            last[0] = GameData.posX;
            last[1] = GameData.posY;
            return same[0] > 30;
        });
    }

    /** Fires the pistol, a press at a time, until the enemy explodes, then waits for its death. */
    static void shootDead(Obstacle enemy) throws Exception
    {
        for(int i = 0; i < 40 && enemy.state < 2; i++)
        {
            game.keyPressed(53);
            Thread.sleep(150);
            game.keyReleased(53);
        }
        until("the enemy dead", () -> enemy.state == 3);
    }

    /**
     * Uses the exit of level 0 and waits for play on the next level's canvas; returns the score that
     * the level ended with.
     */
    static int finishLevel() throws Exception
    {
        GameData first = game;
        teleport(8, 6, 0);
        press(48);
        until("the level end", () -> GameData.state == 2);
        int score = GameData.score;
        until("the next level", () -> {
            first.keyPressed(35);
            return current() instanceof GameData && current() != first;
        });
        game = (GameData)current();
        until("play", () -> GameData.state == 1);
        return score;
    }
}
