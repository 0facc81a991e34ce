/*
 * Runs a MIDlet game as a state machine. startApp loads the saved options, strings and backlight
 * setting, then starts one thread whose run loop shows the screen for the current state number.
 * That thread then waits on the MIDlet's monitor until a screen changes the state and notifies. In
 * state 3 the loop hands the display to the game canvas and calls tick until the state changes.
 * Options, the last level result and a saved game each persist as a single-record RMS store.
 * Registration and scores go by HTTP POST to the Score-URL property, through one shared connection
 * that closeConnection can close from another thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet. Its own thread shows the screen of each state and waits on this object until a
 * screen sets the next state and notifies; while the state is 3 it runs the game's ticks.
 */
public class Engine3D extends MIDlet
    implements Runnable
{
    /**
     * Option fields are static so any screen reads them directly; saveOptions and loadOptions move
     * them in one fixed order.
     */
    public static int difficulty;
    public static int volume;
    public static boolean soundOn;
    public static int detail;
    /**
     * Set once in startApp: 1 when the device reports backlight control, else 0.
     */
    public static int lightType;
    public static boolean lightsOn;
    public static int levelReached;
    /**
     * -1 until fetchPlayerId stores the id the server answers; uploadScore sends it with each
     * result.
     */
    public static long playerId;
    public static String playerName;
    public static String playerMail;
    public static String localeCode;
    /**
     * Parallel to localeNames; entry i names the resource /code.txt that reloadLocale reads, and
     * entry 0 is the default.
     */
    public static final String localeCodes[] = {
        "en", "cs"
    };
    public static final String localeNames[] = {
        "English", "\u010ce\u0161tina"
    };
    /**
     * One entry per line of the locale file, in file order.
     */
    private static String strings[];
    /**
     * Five ints in updateScore's order: difficulty, level, score, kills, secrets.
     */
    private static int result[];
    private static Display display;

    public int level;
    public boolean stopRequested;
    public boolean uploadEnabled;
    /**
     * Volatile because screens set it from their own threads while run polls it in the tick loop
     * without holding the monitor.
     */
    private volatile int state;
    /**
     * Non-null while a game exists; states 15 and 16 clear it, which getHasScreen reports.
     */
    private GameData game;
    private Thread thread;
    private String scoreUrl;
    /**
     * The connection in use, kept so closeConnection can close it from another thread.
     */
    private HttpConnection connection;

    public void startApp()
    {
        // startApp can be called again after pauseApp; once the thread runs, nothing here is
        // redone.
        if(thread != null)
            return;
        display = Display.getDisplay(this);
        scoreUrl = getAppProperty("Score-URL");
        uploadEnabled = scoreUrl != null;
        // flashBacklight(0) returns whether backlight control is supported.
        lightType = display.flashBacklight(0) ? 1 : 0;
        // Options must load before setLights and reloadLocale, which read lightsOn and localeCode.
        loadOptions();
        // previous is false here, so the backlight is only switched when the saved option is on.
        setLights(lightsOn, false);
        reloadLocale();
        // State 1 is the opening splash; it is set before the thread starts so run sees it on its
        // first pass.
        setState(1);
        thread = new Thread(this);
        thread.start();
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        // The flag ends both the tick loop and the run loop; notifyAll wakes a run thread blocked
        // in wait so it can see the flag.
        stopRequested = true;
        synchronized(this)
        {
            notifyAll();
        }
    }

    public void setState(int newState)
    {
        state = newState;
    }

    public boolean getHasScreen()
    {
        return game != null;
    }

    public void run()
    {
        GameData.loadSprites();
        while(!stopRequested)
        {
            if(state == 3)
            {
                display.setCurrent(game);
                // Ticks run without holding the monitor; the loop ends when another thread sets a
                // state other than 3 or stops the MIDlet.
                while(state == 3 && !stopRequested)
                    game.tick();
                // Options are written each time play leaves state 3.
                saveOptions();
                continue;
            }
            // wait needs this monitor, so showState runs while holding it; destroyApp takes the
            // same monitor to notify.
            synchronized(this)
            {
                try
                {
                    showState();
                }
                catch(InterruptedException e) { }
            }
        }
    }

    /**
     * Handles one state and either sets the next one itself or waits for a screen to set it and
     * notify; run then calls it again.
     */
    private void showState()
        throws InterruptedException
    {
        switch(state)
        {
        case 1:
            SplashCanvas splash = new SplashCanvas(this, 1);
            display.setCurrent(splash);
            // Blocks until the splash's own thread ends, then moves to the main menu, state 2.
            splash.thread.join();
            state = 2;
            break;

        case 2:
        case 4:
        case 5:
        case 6:
        case 9:
        case 19:
            // The menu gets the state number to choose its entries; the menu screen is what sets
            // the next state.
            display.setCurrent(new MenuList(this, state));
            wait();
            break;

        case 7:
        case 10:
        case 11:
        case 12:
        case 13:
        case 24:
            // The return state is fixed before the form opens and applied whatever the form sets:
            // 7 returns to 2, 13 and 24 to 6, and 10, 11 and 12 to 5.
            int next = state == 7 ? 2 : state == 13 || state == 24 ? 6 : 5;
            display.setCurrent(new SettingsForm(this, state));
            wait();
            state = next;
            break;

        case 8:
            // Exit runs the same stop as the platform's destroy, then tells the platform the
            // MIDlet has ended.
            destroyApp(true);
            notifyDestroyed();
            break;

        case 14:
            // The splash stays up while newGame builds the level at `level`; play starts on run's
            // next pass.
            display.setCurrent(new SplashCanvas(this, 17));
            game = GameData.newGame(this, level);
            state = 3;
            break;

        case 15:
        case 16:
            // Dropping the game makes getHasScreen false; state 16 also shows the end splash and
            // waits on it before the main menu.
            game = null;
            GameData.releaseBuffers();
            if(state == 16)
            {
                SplashCanvas end = new SplashCanvas(this, 16);
                // setCurrent runs while the splash's monitor is held, so a notify sent under that
                // monitor cannot come before wait releases it.
                synchronized(end)
                {
                    display.setCurrent(end);
                    end.wait();
                }
            }
            state = 2;
            break;

        case 17:
            display.setCurrent(new SplashCanvas(this, 17));
            // State 2 is set first so that a missing or unreadable save falls back to the main
            // menu; state 3 is set only after loadGame returns.
            state = 2;
            try
            {
                game = GameData.loadGame(this, readRecord("save"));
                state = 3;
            }
            catch(IOException e) { }
            catch(RecordStoreException e) { }
            break;

        case 18:
            // Sending needs both name and mail, with null and empty both counting as missing: a
            // missing name goes to input state 22, otherwise a missing mail goes to 23.
            if(playerName == null || playerName.length() == 0)
                state = 22;
            else
            if(playerMail == null || playerMail.length() == 0)
                state = 23;
            else
            {
                LoadingCanvas loading = new LoadingCanvas(this);
                display.setCurrent(loading);
                // sendScore is called on this thread while the loading screen shows; the game
                // menu, state 4, follows.
                loading.sendScore();
                state = 4;
            }
            break;

        case 20:
        case 21:
        case 22:
        case 23:
            // After the input box notifies, the options record is rewritten so the entered data
            // persists.
            display.setCurrent(new TextInputBox(this, state));
            wait();
            saveOptions();
            break;
        }
    }

    /**
     * The index is the zero-based line number of the locale file; reloadLocale must have run
     * first.
     */
    public static String getString(int index)
    {
        return strings[index];
    }

    /**
     * Reads the strings of localeCode, one UTF-8 line each.
     */
    public void reloadLocale()
    {
        Vector lines = new Vector();
        InputStream is = null;
        try
        {
            is = openResource("/" + localeCode + ".txt");
            // Decoded as UTF-8 so accented letters read as one char each.
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            StringBuffer line = new StringBuffer();
            for(int c = reader.read(); c != -1; c = reader.read())
            {
                // Lines split at '\n' and every '\r' is dropped, so both line ends work:
                // "a\r\nb\n" gives "a", "b" and a final "".
                if(c == '\n')
                {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else
                if(c != '\r')
                    line.append((char)c);
            }
            // The text after the last newline is kept even when empty, so indexes stay equal to
            // line numbers.
            lines.addElement(line.toString());
        }
        catch(IOException e) { }
        finally
        {
            closeInput(is);
        }
        // strings is replaced even after a read error and then holds the lines read before it; it
        // holds none if the resource was missing.
        strings = new String[lines.size()];
        lines.copyInto(strings);
    }

    public static DataInputStream openResource(String name)
        throws IOException
    {
        // getResourceAsStream answers null for a missing resource; throwing instead lets callers
        // handle both cases in one catch.
        InputStream is = Engine3D.class.getResourceAsStream(name);
        if(is == null)
            throw new IOException(name);
        return new DataInputStream(is);
    }

    public static void closeInput(InputStream is)
    {
        if(is != null)
            try
            {
                is.close();
            }
            catch(IOException e) { }
    }

    public static boolean hasSavedGame()
    {
        try
        {
            // Opening without create throws RecordStoreNotFoundException, a RecordStoreException,
            // when no save exists.
            readRecord("save");
            return true;
        }
        catch(RecordStoreException e)
        {
            return false;
        }
    }

    /**
     * Writes the running game through GameData.saveGame into the record store of that name.
     */
    public static void writeState(Engine3D engine, String name)
    {
        // The game is serialised into memory first, so the record is written only after saveGame
        // completes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            engine.game.saveGame(new DataOutputStream(bytes));
            writeRecord(name, bytes.toByteArray());
        }
        catch(IOException e) { }
        catch(RecordStoreException e) { }
    }

    /**
     * Keeps the options, the levels unlocked, the player's data and the last result.
     */
    public static void saveOptions()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            // The record has no tags, so the order here must match loadOptions field for field.
            out.writeInt(difficulty);
            out.writeUTF(localeCode);
            out.writeBoolean(soundOn);
            out.writeInt(volume);
            out.writeInt(detail);
            out.writeBoolean(lightsOn);
            out.writeInt(levelReached);
            out.writeLong(playerId);
            // writeUTF cannot take null, so an unset name or mail is stored as "" and loadOptions
            // turns it back into null.
            out.writeUTF(playerName == null ? "" : playerName);
            out.writeUTF(playerMail == null ? "" : playerMail);
            // result holds five ints wherever it is assigned, matching the read loop in
            // loadOptions.
            for(int i = 0; i < result.length; i++)
                out.writeInt(result[i]);
            writeRecord("options", bytes.toByteArray());
        }
        catch(IOException e) { }
        catch(RecordStoreException e) { }
    }

    private static void loadOptions()
    {
        // Defaults come first: a missing record keeps all of them, and a short record keeps the
        // values read before the failure and defaults after it.
        difficulty = 0;
        volume = 100;
        soundOn = true;
        detail = 0;
        lightsOn = false;
        levelReached = 0;
        playerId = -1L;
        playerName = null;
        playerMail = null;
        localeCode = localeCodes[0];
        result = new int[5];
        try
        {
            DataInputStream in = readRecord("options");
            difficulty = in.readInt();
            localeCode = in.readUTF();
            soundOn = in.readBoolean();
            volume = in.readInt();
            detail = in.readInt();
            lightsOn = in.readBoolean();
            levelReached = in.readInt();
            playerId = in.readLong();
            playerName = in.readUTF();
            playerMail = in.readUTF();
            if(playerName.length() == 0)
                playerName = null;
            if(playerMail.length() == 0)
                playerMail = null;
            for(int i = 0; i < result.length; i++)
                result[i] = in.readInt();
        }
        catch(IOException e) { }
        catch(RecordStoreException e) { }
    }

    private static DataInputStream readRecord(String name)
        throws RecordStoreException
    {
        // false means no store is created here.
        RecordStore store = RecordStore.openRecordStore(name, false);
        try
        {
            // Each store holds one record, ID 1, the first ID a store assigns; its bytes are
            // fetched before the finally closes the store.
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    private static void writeRecord(String name, byte data[])
        throws RecordStoreException
    {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try
        {
            // An empty store gets its first record, ID 1; later writes replace that record in
            // place.
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    public static void setLights(boolean on, boolean previous)
    {
        // Only a change switches the backlight: on lights it for Integer.MAX_VALUE ms, and off
        // passes 0, which ends it.
        if(on != previous)
            display.flashBacklight(on ? 0x7fffffff : 0);
    }

    /**
     * Keeps the result of a finished level; Send score uploads it.
     */
    public static void updateScore(int difficulty, int level, int score, int kills, int secrets)
    {
        // A new array replaces the old one, in the order that saveOptions and uploadScore write.
        result = new int[] {
            difficulty, level, score, kills, secrets
        };
    }

    /**
     * Registers the player's name and e-mail with the score server and keeps the id it answers.
     * Returns the HTTP response code, or -1 when the connection fails.
     */
    public int fetchPlayerId()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeUTF(playerName);
            out.writeUTF(playerMail);
            HttpConnection c = post("/register", bytes.toByteArray());
            int code = c.getResponseCode();
            if(code == HttpConnection.HTTP_OK)
            {
                DataInputStream in = c.openDataInputStream();
                StringBuffer id = new StringBuffer();
                // The answer is read as raw bytes to end of stream, one char each, then trimmed
                // and parsed, so a body of 42 followed by a newline gives 42.
                for(int ch = in.read(); ch != -1; ch = in.read())
                    id.append((char)ch);
                in.close();
                playerId = Long.parseLong(id.toString().trim());
                // Written to the options record at once so the id survives a restart.
                saveOptions();
            }
            return code;
        }
        catch(IOException e)
        {
            return -1;
        }
        finally
        {
            closeConnection();
        }
    }

    /**
     * Sends the result kept by updateScore for playerId. Returns the HTTP response code, or -1
     * when the connection fails.
     */
    public int uploadScore()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            // Body: playerId as a long, then the five result ints, 28 bytes in all.
            out.writeLong(playerId);
            for(int i = 0; i < result.length; i++)
                out.writeInt(result[i]);
            return post("/score", bytes.toByteArray()).getResponseCode();
        }
        catch(IOException e)
        {
            return -1;
        }
        finally
        {
            closeConnection();
        }
    }

    private HttpConnection post(String path, byte data[])
        throws IOException
    {
        // Stored before any I/O so that closeConnection on another thread can end a call blocked
        // in the steps below.
        HttpConnection c = (HttpConnection)Connector.open(scoreUrl + path);
        connection = c;
        c.setRequestMethod(HttpConnection.POST);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        OutputStream os = c.openOutputStream();
        os.write(data);
        // Closing the output stream ends the request body; the caller then reads the response from
        // c.
        os.close();
        return c;
    }

    /**
     * Closes the open connection, which also ends a call blocked on it.
     */
    public void closeConnection()
    {
        // The field is cleared before closing, so a later call finds null and does nothing.
        HttpConnection c = connection;
        connection = null;
        if(c != null)
            try
            {
                c.close();
            }
            catch(IOException e) { }
    }
}
