/*
 * Checks what survives in the record stores: a saved game loaded back, a language change reloading
 * strings, and options kept across a restart with file-based storage. The save test takes a
 * snapshot of the state before saving. It then changes position and health and compares the
 * snapshot with the state after loading.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;

public class SaveTest extends MidletHarness
{
    @Test
    public void savedGameLoadsBack() throws Exception
    {
        newGame();
        // Builds a state worth checking: the door at (3,1) opened, the launcher taken, enemy 0
        // dead and health lowered by 10.
        teleport(3, 1, 0);
        press(48);
        until("the door open", () -> (GameData.mapFlags[3][1] & 2) == 0 && GameData.timedTileCount == 0);
        teleport(3, 3, 0);
        until("the launcher", () -> Level.isUnlocked(3));
        teleport(4, 1, 0);
        Obstacle enemy = GameData.world.getEnemy(0);
        shootDead(enemy);
        teleport(1, 1, 5);
        GameData.damage(10);
        Thread.sleep(200);
        command(game, Command.BACK);
        choose(menu("Engine3D"), "Game");
        // Without a save the Game menu has no Load game entry; after saving, hasSavedGame adds it.
        assertArrayEquals(new String[] {"Save game", "Send score", "Player data"}, entries(menu("Game")));
        String expected = snapshot();
        // Enemy 1 keeps moving, so its place is compared within one CELL rather than in the
        // snapshot.
        int patrol[] = {GameData.world.getEnemy(1).worldX, GameData.world.getEnemy(1).worldY};
        choose(menu("Game"), "Save game");

        choose(menu("Engine3D"), "Continue");
        // Changes position, heading and health so that a good load must undo them.
        teleport(2, 2, 20);
        GameData.damage(5);
        command(waitFor(GameData.class), Command.BACK);
        choose(menu("Engine3D"), "Game");
        assertArrayEquals(new String[] {"Load game", "Save game", "Send score", "Player data"}, entries(menu("Game")));
        GameData saved = game;
        choose(menu("Game"), "Load game");
        // Loading builds a new canvas; the test waits for one other than the canvas it left.
        until("the saved game", () -> current() instanceof GameData && current() != saved);
        assertEquals(expected, snapshot());
        assertEquals(patrol[0], GameData.world.getEnemy(1).worldX, CELL);
        assertEquals(patrol[1], GameData.world.getEnemy(1).worldY, CELL);
    }

    /** The saved state that does not change while the player stands still out of sight. */
    static String snapshot()
    {
        StringBuffer s = new StringBuffer();
        s.append(GameData.levelIndex).append(' ').append(GameData.posX).append(' ').append(GameData.posY)
            .append(' ').append(GameData.heading).append(' ').append(GameData.health).append(' ').append(GameData.score);
        for(int i = 0; i < Level.weaponSlots.length; i++)
            s.append(" w").append(Level.weaponSlots[i][0]).append('/').append(Level.weaponSlots[i][1]);
        for(int i = 0; i < GameData.world.enemyCount; i++)
        {
            Obstacle enemy = GameData.world.getEnemy(i);
            s.append(" e").append(enemy.type).append('/').append(enemy.state).append('/').append(enemy.health);
            // Only dead enemies' positions are included, since living ones may move while the
            // menus are open.
            if(enemy.state == 3)
                s.append('@').append(enemy.worldX).append(',').append(enemy.worldY);
        }
        // The flags of the doors at (3,1) and (6,3), in hex, and one wall entry.
        s.append(" d").append(Integer.toHexString(GameData.mapFlags[3][1])).append('/')
            .append(Integer.toHexString(GameData.mapFlags[6][3])).append('/').append(GameData.wallDefs[1][1][4]);
        return s.toString();
    }

    @Test
    public void languageChoiceReloadsStrings() throws Exception
    {
        choose(menu("Engine3D"), "Options");
        choose(menu("Game"), "Game settings");
        Form form = waitFor(SettingsForm.class);
        ((ChoiceGroup)form.get(1)).setSelectedIndex(1, true);
        command(form, Command.BACK);
        // Item 1 of the game settings form picks the language; index 1 is cs, and Back must reload
        // the strings so the menus return in Czech.
        assertArrayEquals(new String[] {"Nastavení hry", "Displej", "Zvuk"}, entries(menu("Hra")));
        assertEquals("cs", Engine3D.localeCode);
        assertEquals("Nová hra", Engine3D.getString(2));
    }

    @Test
    public void optionsSurviveRestart() throws Exception
    {
        stop();
        // Removes MicroEmulator's suite directories under user.home so that records from earlier
        // runs cannot reach this one.
        File homes[] = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for(int i = 0; homes != null && i < homes.length; i++)
            if(homes[i].getName().startsWith("suite-"))
                delete(homes[i]);
        start("Engine3D.jad", "file");
        choose(menu("Engine3D"), "Options");
        choose(menu("Game"), "Game settings");
        Form form = waitFor(SettingsForm.class);
        ((ChoiceGroup)form.get(0)).setSelectedIndex(2, true);
        command(form, Command.BACK);
        choose(menu("Game"), "Display");
        form = waitFor(SettingsForm.class);
        // The Display form has a single item here, the detail choice, set to 1 below.
        assertEquals(1, form.size());
        ((ChoiceGroup)form.get(0)).setSelectedIndex(1, true);
        command(form, Command.BACK);
        choose(menu("Game"), "Sound");
        form = waitFor(SettingsForm.class);
        ((ChoiceGroup)form.get(0)).setSelectedIndex(1, true);
        ((Gauge)form.get(1)).setValue(40);
        command(form, Command.BACK);
        command(menu("Game"), Command.BACK);
        newGame();
        assertEquals(2, GameData.difficulty);
        // Finishing level 0 raises levelReached to 1, which must also persist.
        finishLevel();
        stop();

        start("Engine3D.jad", "file");
        choose(menu("Engine3D"), "New game");
        // Two levels listed after the restart show that levelReached came back from the options
        // record.
        assertArrayEquals(new String[] {"Level 1: Entrance", "Level 2: Cellars"}, entries(menu("New game")));
        assertEquals(2, Engine3D.difficulty);
        assertEquals(1, Engine3D.detail);
        assertFalse(Engine3D.soundOn);
        assertEquals(40, Engine3D.volume);
        assertEquals(1, Engine3D.levelReached);
    }

    static void delete(File file)
    {
        // Children go first because File.delete fails on a non-empty directory; listFiles is null
        // for a plain file, which ends the recursion.
        File files[] = file.listFiles();
        for(int i = 0; files != null && i < files.length; i++)
            delete(files[i]);
        file.delete();
    }
}
