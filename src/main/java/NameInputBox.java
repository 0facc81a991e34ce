/*
 * Text box that edits either the player name or an e-mail address, chosen by the state passed in.
 * The constructor sets the constraints, title, maximum length and initial text from Engine3D's
 * static fields. commandAction stores the entered text on OK, switches the engine to the next
 * state and then notifies on the engine object.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// used to get player name or e-mail address
public class NameInputBox extends TextBox implements CommandListener {
	public Engine3D engine;
	public int screenType;	
	
	public NameInputBox(Engine3D engine, int state) {
    // The small initial maximum size is replaced by 16 or 32 for the known states.
    super("", "", 2, TextField.ANY);
    
    this.engine = engine;
    screenType = state;
    
    setCommandListener(this);
    addCommand(new Command(Engine3D.getString(16), Command.OK, 0));
    addCommand(new Command(Engine3D.getString(15), Command.BACK, 1));
    
  	switch (state) {
  		case 20:
  		case 22:
  			setConstraints(TextField.ANY);
  			setTitle(Engine3D.getString(41));
  			// setMaxSize runs before setString because TextBox rejects a string longer than its
  			// current maximum size.
  			setMaxSize(16);
  			if (Engine3D.playerName != null)
  				setString(Engine3D.playerName);
  			break;
  			
  		case 21:
  		case 23:
  			setConstraints(TextField.EMAILADDR);
  			setTitle(Engine3D.getString(65));
  			setMaxSize(32);
  			if (Engine3D.playerMail != null)
  				setString(Engine3D.playerMail);
  			break;
  			
  		default:
  			break;
  	}
  }

  // this is selected when some option in menu is selected
  public void commandAction(Command c, Displayable d) {
  	if (c.getCommandType() == Command.BACK) {
  		// On BACK, states 22 and 23 return to state 4, while 20 and 21 return to 19; no text is
  		// stored.
  		if (screenType != 23 && screenType != 22)
  			engine.setState(19);
  		else
  			engine.setState(4);
    }
    else { // store entered text and continue
    	// OK from state 20 or 21 leads to state 19, and OK from 22 or 23 leads to state 18. Even
    	// states store the name and odd states store the e-mail.
    	switch (screenType) {
	    	case 20:
	    		Engine3D.playerName = ((TextBox)d).getString();
	    		engine.setState(19);
	    		break;
  			case 21:
  				Engine3D.playerMail = ((TextBox)d).getString();
  				engine.setState(19);
  				break;
  			case 22:
  				Engine3D.playerName = ((TextBox)d).getString();
  				engine.setState(18);
  				break;
  			case 23:
  				Engine3D.playerMail = ((TextBox)d).getString();
  				engine.setState(18);
  				break;
  			default:
  				break;
	  	}
    }
    
    // notify requires the engine's monitor and runs after both BACK and OK, so the waiting engine
    // thread always resumes.
    synchronized (engine) {
  		engine.notify(); // wake up the engine thread
  	}
  }
}
