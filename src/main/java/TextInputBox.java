/*
 * Edits the player name (modes 20 and 22) or e-mail address (modes 21 and 23) and stores the text
 * in Engine3D's static fields. The constructor sets the constraints, title and size for the mode
 * and pre-fills the stored value. On OK, commandAction saves the text; after either command it
 * sets the next engine state and notifies the engine monitor. Modes 20 and 21 always go to state
 * 19; modes 22 and 23 go to 18 on OK and to 4 on Back.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TextInputBox
    extends TextBox
    implements CommandListener
{
	public Engine3D engine;
    public int mode;
	
    public TextInputBox(Engine3D engine, int mode)
    {
        // The starting maximum of 2 characters is raised below for each mode.
        super(null, null, 2, TextField.ANY);
        this.engine = engine;
        this.mode = mode;
        setCommandListener(this);
        // Types 4 and 2 are Command.OK and Command.BACK.
        addCommand(new Command(Engine3D.getString(16), 4, 0));
        addCommand(new Command(Engine3D.getString(15), 2, 1));
        TextBox theTextBox = this;
        
        switch(mode)
        {
        case 20:
        case 22:
            setConstraints(TextField.ANY);
            theTextBox.setTitle(Engine3D.getString(41));
            // The size is raised before setString, which would reject a stored name longer than
            // the current maximum.
            setMaxSize(16);
            if(Engine3D.playerName != null)
                theTextBox.setString(Engine3D.playerName);
            break;

        case 21:
        case 23:
            setConstraints(TextField.EMAILADDR);
            theTextBox.setTitle(Engine3D.getString(65));
            setMaxSize(32);
            if(Engine3D.playerMail != null)
                theTextBox.setString(Engine3D.playerMail);
            break;
        }
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // BACK leaves the stored value unchanged.
        if(command.getCommandType() == Command.BACK)
        {
            if(mode == 23 || mode == 22)
				engine.setState(4);
            else
				engine.setState(19);
        } else
        {
            switch(mode)
            {
            case 20:
                Engine3D.playerName = ((TextBox)displayable).getString();
				engine.setState(19);
                break;

            case 22:
                Engine3D.playerName = ((TextBox)displayable).getString();
				engine.setState(18);
                break;

            case 21:
                Engine3D.playerMail = ((TextBox)displayable).getString();
				engine.setState(19);
                break;

            case 23:
                Engine3D.playerMail = ((TextBox)displayable).getString();
				engine.setState(18);
                break;
            }
        }
        // Notified after every command, so the engine picks up the state set above.
        synchronized(engine)
        {
			engine.notify();
        }
    }
}
