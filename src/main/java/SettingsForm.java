/*
 * Builds a settings or information form chosen by mode and, when the user leaves it, writes the
 * chosen values into Engine3D's static options. buildItems adds one BACK-type command and the
 * items for the mode, preselecting each choice from the current static value. For modes 10, 11 and
 * 12, commandAction applies and saves the values, then notifies the engine monitor so the waiting
 * engine can move on. The other modes only show text. A commandPending flag lets only the first
 * Back press through.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class SettingsForm
    extends Form
    implements CommandListener
{
    private ChoiceGroup difficultyChoice;
    private Engine3D engine;
    private int mode;
    /**
     * Set by the first command; later BACK presses are then ignored, so options are not applied
     * twice and the engine is not notified twice.
     */
    private boolean commandPending;
    private ChoiceGroup backlightChoice;
    private ChoiceGroup musicChoice;
    private Gauge volumeGauge;
    private ChoiceGroup detailChoice;
    private ChoiceGroup languageChoice;
    
    public SettingsForm(Engine3D owner, int i)
    {
        super("");
        engine = owner;
        mode = i;
        commandPending = false;
        buildItems();
    }
    
    public void buildItems()
    {
        // Type 2 is Command.BACK, and it is the form's only command.
        addCommand(new Command(Engine3D.getString(15), 2, 0));
        setCommandListener(this);
        switch(mode)
        {
        case 7:
            setTitle(Engine3D.getString(12));
            append((new StringBuffer()).append(Engine3D.getString(0)).append(", v1.0\n").toString());
            append("Example Games, (c) 2004\n");
            append("http://www.games.example");
            break;

        case 12:
            setTitle(Engine3D.getString(9));
            musicChoice = new ChoiceGroup(Engine3D.getString(9), Choice.EXCLUSIVE);
            musicChoice.append(Engine3D.getString(22), null);
            musicChoice.append(Engine3D.getString(23), null);
            // Index 0 means on, matching the test in commandAction.
            musicChoice.setSelectedIndex(Engine3D.soundOn ? 0 : 1, true);
            append(musicChoice);
            // Interactive gauge from 0 to 100 that starts at the stored volume.
            volumeGauge = new Gauge(Engine3D.getString(21), true, 100, Engine3D.volume);
            append(volumeGauge);
            break;

        case 10:
            setTitle(Engine3D.getString(7));
            difficultyChoice = new ChoiceGroup(Engine3D.getString(24), Choice.EXCLUSIVE);
            difficultyChoice.append(Engine3D.getString(25), null);
            difficultyChoice.append(Engine3D.getString(26), null);
            difficultyChoice.append(Engine3D.getString(27), null);
            // The stored difficulty is used directly as the index, so it must lie between 0 and 2.
            difficultyChoice.setSelectedIndex(Engine3D.difficulty, true);
            languageChoice = new ChoiceGroup(Engine3D.getString(17), Choice.EXCLUSIVE);
            for(int i = 0; i < Engine3D.localeNames.length; i++)
                languageChoice.append(Engine3D.localeNames[i], null);

            int j = 0;
            // Finds the position of the current locale code; if none matches, j stays 0 and the
            // first language is selected.
            for(int k = 0; k < Engine3D.localeCodes.length; k++)
            {
                if(!Engine3D.localeCodes[k].equals(Engine3D.localeCode))
                    continue;
                j = k;
                break;
            }

            languageChoice.setSelectedIndex(j, true);
            append(difficultyChoice);
            append(languageChoice);
            break;

        case 11:
            setTitle(Engine3D.getString(8));
            // The backlight choice exists only when lightType is nonzero; commandAction repeats
            // this test before it reads backlightChoice.
            if(Engine3D.lightType != 0)
            {
                backlightChoice = new ChoiceGroup(Engine3D.getString(18), Choice.EXCLUSIVE);
                backlightChoice.append(Engine3D.getString(19), null);
                backlightChoice.append(Engine3D.getString(20), null);
                backlightChoice.setSelectedIndex(Engine3D.lightsOn ? 0 : 1, true);
                append(backlightChoice);
            }
            detailChoice = new ChoiceGroup(Engine3D.getString(28), Choice.EXCLUSIVE);
            detailChoice.append(Engine3D.getString(29), null);
            detailChoice.append(Engine3D.getString(30), null);
            // detail is used as the index, so it must be 0 or 1.
            detailChoice.setSelectedIndex(Engine3D.detail, true);
            append(detailChoice);
            break;

        case 13:
            setTitle(Engine3D.getString(10));
            append(Engine3D.getString(63));
            break;

        case 24:
            setTitle(Engine3D.getString(62));
            append(Engine3D.getString(89));
            break;
        }
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // Testing and setting the flag under the form's lock stops two quick presses from both
        // getting past it.
        synchronized(this)
        {
            if(!commandPending || command.getCommandType() != Command.BACK)
                commandPending = true;
            else
                return;
        }
        
        switch(mode)
        {
        case 11:
            if(Engine3D.lightType != 0)
            {
                // The old value is kept so that setLights receives both the new and the previous
                // setting.
                boolean previousLights = Engine3D.lightsOn;
                Engine3D.lightsOn = backlightChoice.getSelectedIndex() == 0;
                Engine3D.setLights(Engine3D.lightsOn, previousLights);
            }
            Engine3D.detail = detailChoice.getSelectedIndex();
            Engine3D.saveOptions();
            break;

        case 12:
            Engine3D.soundOn = musicChoice.getSelectedIndex() == 0;
            Engine3D.volume = volumeGauge.getValue();
            // The new volume goes to GameData before the options are saved.
            GameData.setVolume(Engine3D.volume);
            Engine3D.saveOptions();
            break;

        case 10:
            // The index selects from localeCodes although the choice was filled from localeNames,
            // so both arrays must list the languages in the same order.
            Engine3D.localeCode = Engine3D.localeCodes[languageChoice.getSelectedIndex()];
            Engine3D.difficulty = difficultyChoice.getSelectedIndex();
            Engine3D.saveOptions();
            engine.reloadLocale();
            break;
        }
        
        // The engine is woken for the text-only modes too, so those screens close the same way.
        synchronized(engine)
        {
            engine.notify();
        }
    }
}
