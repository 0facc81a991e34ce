/*
 * Drives the MIDlet's menus through the harness and checks the entries, titles and texts that each
 * screen shows in the English strings.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends MidletHarness
{
    @Test
    public void startReachesMainMenu() throws Exception
    {
        // menu waits for a MenuList titled Engine3D, which start reaches by passing the splash.
        MenuList main = menu("Engine3D");
        assertArrayEquals(new String[] {"New game", "Game", "Options", "Help", "About", "Exit"}, entries(main));
    }

    @Test
    public void optionsEntriesOpenTheirFormsAndBackReturns() throws Exception
    {
        choose(menu("Engine3D"), "Options");
        String entries[] = {"Game settings", "Display", "Sound"};
        for(int i = 0; i < entries.length; i++)
        {
            // Each pass opens one options form; Back must return to the options menu, titled Game,
            // with the same three entries.
            choose(menu("Game"), entries[i]);
            SettingsForm form = waitFor(SettingsForm.class);
            assertEquals(entries[i], form.getTitle());
            command(form, Command.BACK);
            assertArrayEquals(entries, entries(menu("Game")));
        }
        command(menu("Game"), Command.BACK);
        menu("Engine3D");
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception
    {
        choose(menu("Engine3D"), "Help");
        choose(menu("Help"), "Instructions");
        // Help and About texts are shown as the first item of a SettingsForm and read through
        // text.
        assertTrue(text(waitFor(SettingsForm.class)).startsWith("Find the way"));
        command(current(), Command.BACK);
        choose(menu("Help"), "Controls");
        assertTrue(text(waitFor(SettingsForm.class)).contains("0: open a door"));
        command(current(), Command.BACK);
        command(menu("Help"), Command.BACK);
        choose(menu("Engine3D"), "About");
        assertTrue(text(waitFor(SettingsForm.class)).startsWith("Engine3D, v1.0"));
        command(current(), Command.BACK);
        menu("Engine3D");
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        choose(menu("Engine3D"), "Exit");
        // Exit ends the MIDlet on its own thread, so the loop polls for up to 100 × 50 ms, five
        // seconds.
        for(int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == engine; i++)
            Thread.sleep(50);
        assertNotSame(engine, MIDletBridge.getCurrentMIDlet());
        assertTrue(engine.stopRequested);
    }

    /**
     * Assumes the form's first item is a StringItem holding the whole text.
     */
    static String text(Form form)
    {
        return ((StringItem)form.get(0)).getText();
    }
}
