/*
 * Builds one of several list menus chosen by mode and turns the user's pick into an engine state
 * change. buildMenu fills the title and entries once, in the constructor. Some entries appear only
 * when the engine reports a screen, a saved game or enabled uploads. commandAction reads the
 * chosen entry's text and compares it with that mode's localized strings. It then calls
 * engine.setState and notifies the engine monitor, all while holding that monitor, so the engine
 * sees the new state when it wakes. Matching is by text because conditional entries shift
 * positions.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MenuList
    extends List
    implements CommandListener
{
	private Engine3D engine;
    /**
     * Menu id; it selects both the entries in buildMenu and the handling in commandAction, so the
     * two switches must stay in step.
     */
    private int mode;
    
    public MenuList(Engine3D engine, int mode)
    {
        super("", IMPLICIT);
        this.engine = engine;
        this.mode = mode;
        setCommandListener(this);
        // Type 4 is Command.OK and is present in every mode; the BACK-type (2) command is added
        // per mode in buildMenu and is absent from mode 2.
        addCommand(new Command(Engine3D.getString(16), 4, 0));
        buildMenu();
    }

    private void buildMenu()
    {
        switch(mode)
        {
        case 2:
            setTitle(Engine3D.getString(0));
            // When present, this entry is added first and preselected.
            if(engine.getHasScreen())
            {
                append(Engine3D.getString(1), null);
                setSelectedIndex(0, true);
            }
            append(Engine3D.getString(2), null);
            // The entry is shown only if at least one of the options that mode 4 lists would
            // appear.
            if(Engine3D.hasSavedGame() || engine.getHasScreen() || engine.uploadEnabled)
                append(Engine3D.getString(5), null);
            append(Engine3D.getString(6), null);
            append(Engine3D.getString(11), null);
            append(Engine3D.getString(12), null);
            append(Engine3D.getString(13), null);
            break;

        case 9:
            addCommand(new Command(Engine3D.getString(15), 2, 0));
            setTitle(Engine3D.getString(2));
            // Lists levels 0 through levelReached inclusive, so each entry's index equals its
            // level number: with levelReached 2, strings 53, 54 and 55 are shown.
            for(int i = 0; i <= Engine3D.levelReached; i++)
                append(Engine3D.getString(53 + i), null);

            break;

        case 4:
            addCommand(new Command(Engine3D.getString(15), 2, 0));
            setTitle(Engine3D.getString(5));
            if(Engine3D.hasSavedGame())
                append(Engine3D.getString(3), null);
            if(engine.getHasScreen())
                append(Engine3D.getString(4), null);

            if(engine.uploadEnabled)
            {
                append(Engine3D.getString(47), null);
                append(Engine3D.getString(64), null);
            }
            break;

        case 5:
            addCommand(new Command(Engine3D.getString(15), 2, 0));
            setTitle(Engine3D.getString(5));
            append(Engine3D.getString(7), null);
            append(Engine3D.getString(8), null);
            append(Engine3D.getString(9), null);
            break;

        case 6:
            addCommand(new Command(Engine3D.getString(15), 2, 0));
            setTitle(Engine3D.getString(11));
            append(Engine3D.getString(10), null);
            append(Engine3D.getString(62), null);
            break;

        case 19:
            addCommand(new Command(Engine3D.getString(15), 2, 0));
            setTitle(Engine3D.getString(64));
            append(Engine3D.getString(41), null);
            append(Engine3D.getString(65), null);
            break;
        }
    }

    public void commandAction(Command command, Displayable displayable)
    {
        List theList = (List)displayable;
        // Selecting in an IMPLICIT list also delivers List.SELECT_COMMAND here, so both that
        // command and OK reach the text matching below.
        String entry = theList.getString(theList.getSelectedIndex());
        
        // Holding the engine monitor is required for notify, and it keeps the state change and the
        // wake-up together.
        synchronized(engine)
        {
            switch(mode)
            {
            case 2:
                if(entry.equals(Engine3D.getString(2)))
                {
                    // With levelReached 0 there is one level to pick, so state 14 is set directly,
                    // as mode 9 does after a level pick.
                    if(Engine3D.levelReached == 0)
						engine.setState(14);
                    else {
						engine.level = getSelectedIndex();
						engine.setState(9);
					}
                } else
                if(entry.equals(Engine3D.getString(1)))
					engine.setState(3);
                else
                if(entry.equals(Engine3D.getString(5)))
					engine.setState(4);
                else
                if(entry.equals(Engine3D.getString(6)))
					engine.setState(5);
                else
                if(entry.equals(Engine3D.getString(11)))
					engine.setState(6);
                else
                if(entry.equals(Engine3D.getString(12)))
					engine.setState(7);
                else
                if(entry.equals(Engine3D.getString(13)))
					engine.setState(8);
				// Notifies even when no entry matched, so the waiting engine wakes after every
				// command in this menu.
				engine.notify();
                break;

            case 5:
                // Type 2 is Command.BACK; it is checked before the entry text, so Back works
                // whatever is selected.
                if(command.getCommandType() == 2)
					engine.setState(2);
                else
                if(entry.equals(Engine3D.getString(7)))
					engine.setState(10);
                else
                if(entry.equals(Engine3D.getString(8)))
					engine.setState(11);
                else
                if(entry.equals(Engine3D.getString(9)))
					engine.setState(12);
				engine.notify();
                break;

            case 6:
                if(command.getCommandType() == 2)
					engine.setState(2);
                else
                if(entry.equals(Engine3D.getString(10)))
					engine.setState(13);
                else
                if(entry.equals(Engine3D.getString(62)))
					engine.setState(24);
				engine.notify();
                break;

            case 4:
                if(command.getCommandType() == 2)
					engine.setState(2);
                else
                if(entry.equals(Engine3D.getString(3)))
					engine.setState(17);
                else
                if(entry.equals(Engine3D.getString(4)))
                {
					// The save runs right here on the event thread before the menu returns to
					// state 2.
					Engine3D.writeState(engine, "save");
					engine.setState(2);
                } else
                if(entry.equals(Engine3D.getString(47)))
					engine.setState(18);
                else
                if(entry.equals(Engine3D.getString(64)))
					engine.setState(19);
				engine.notify();
                break;

            case 19:
                // Back returns to state 4 rather than 2, in step with the mode 4 entry (string 64)
                // that leads to state 19.
                if(command.getCommandType() == 2)
					engine.setState(4);
                else
                if(entry.equals(Engine3D.getString(41)))
					engine.setState(20);
                else
                if(entry.equals(Engine3D.getString(65)))
					engine.setState(21);
				engine.notify();
                break;

            case 9:
                if(command.getCommandType() == 2)
					engine.setState(2);
                else
                {
					// The level equals the list index because buildMenu appends levels from 0
					// upward.
					engine.level = getSelectedIndex();
					engine.setState(14);
                }
				engine.notify();
                break;
            }
        }
    }
}
