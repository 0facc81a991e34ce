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
    private ChoiceGroup detailChoice;
    private Engine3D engine;
    private int mode;
    private boolean commandPending;
    private ChoiceGroup soundChoice;
    private ChoiceGroup musicChoice;
    private Gauge volumeGauge;
    private ChoiceGroup vibrationChoice;
    private ChoiceGroup themeChoice;
    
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
        addCommand(new Command(Engine3D.getString(15), 2, 0));
        setCommandListener(this);
        switch(mode)
        {
        case 7: // '\007'
            setTitle(Engine3D.getString(12));
            append((new StringBuffer()).append(Engine3D.getString(0)).append(", v1.0\n").toString());
            append("Example Games, (c) 2004\n");
            append("http://www.games.example");
            break;

        case 12: // '\f'
            setTitle(Engine3D.getString(9));
            musicChoice = new ChoiceGroup(Engine3D.getString(9), 1);
            musicChoice.append(Engine3D.getString(22), null);
            musicChoice.append(Engine3D.getString(23), null);
            musicChoice.setSelectedIndex(Engine3D.soundOn ? 0 : 1, true);
            append(musicChoice);
            volumeGauge = new Gauge(Engine3D.getString(21), true, 100, Engine3D.maxVolume);
            append(volumeGauge);
            break;

        case 10: // '\n'
            setTitle(Engine3D.getString(7));
            detailChoice = new ChoiceGroup(Engine3D.getString(24), 1);
            detailChoice.append(Engine3D.getString(25), null);
            detailChoice.append(Engine3D.getString(26), null);
            detailChoice.append(Engine3D.getString(27), null);
            detailChoice.setSelectedIndex(Engine3D.difficulty, true);
            themeChoice = new ChoiceGroup(Engine3D.getString(17), 1);
            for(int i = 0; i < Engine3D.localeNames.length; i++)
                themeChoice.append(Engine3D.localeNames[i], null);

            int j = 0;
            for(int k = 0; k < Engine3D.localeCodes.length; k++)
            {
                if(!Engine3D.localeCodes[k].equals(Engine3D.localeCode))
                    continue;
                j = k;
                break;
            }

            themeChoice.setSelectedIndex(j, true);
            append(detailChoice);
            append(themeChoice);
            break;

        case 11: // '\013'
            setTitle(Engine3D.getString(8));
            if(Engine3D.lightType != 0)
            {
                soundChoice = new ChoiceGroup(Engine3D.getString(18), 1);
                soundChoice.append(Engine3D.getString(19), null);
                soundChoice.append(Engine3D.getString(20), null);
                soundChoice.setSelectedIndex(Engine3D.lightsOn ? 0 : 1, true);
                append(soundChoice);
            }
            vibrationChoice = new ChoiceGroup(Engine3D.getString(28), 1);
            vibrationChoice.append(Engine3D.getString(29), null);
            vibrationChoice.append(Engine3D.getString(30), null);
            vibrationChoice.setSelectedIndex(Engine3D.musicVolume, true);
            append(vibrationChoice);
            break;

        case 13: // '\r'
            setTitle(Engine3D.getString(10));
            append(Engine3D.getString(63));
            break;

        case 24: // '\030'
            setTitle(Engine3D.getString(62));
            append(Engine3D.getString(89));
            break;
        }
    }

    public void commandAction(Command command, Displayable displayable)
    {
        synchronized(this)
        {
            if(!commandPending || command.getCommandType() != 2)
                commandPending = true;
            else
                return;
        }
        
        switch(mode)
        {
        case 11: // '\013'
            if(Engine3D.lightType != 0)
            {
                boolean previousLights = Engine3D.lightsOn;
                Engine3D.lightsOn = soundChoice.getSelectedIndex() == 0;
                Engine3D.setLights(Engine3D.lightsOn, previousLights);
            }
            Engine3D.musicVolume = vibrationChoice.getSelectedIndex();
            Engine3D.saveOptions();
            break;

        case 12: // '\f'
            Engine3D.soundOn = musicChoice.getSelectedIndex() == 0;
            Engine3D.maxVolume = volumeGauge.getValue();
            GameData.setVolume(Engine3D.maxVolume);
            Engine3D.saveOptions();
            break;

        case 10: // '\n'
            Engine3D.localeCode = Engine3D.localeCodes[themeChoice.getSelectedIndex()];
            Engine3D.difficulty = detailChoice.getSelectedIndex();
            Engine3D.saveOptions();
            engine.reloadLocale();
            break;
        }
        
        synchronized(engine)
        {
            engine.notify();
        }
    }
}
