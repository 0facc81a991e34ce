/*
 * Checks the MIDlet's score upload against the stub score server, run as a second JVM whose output
 * lines a reader thread collects into a shared list. The server starts once per class on a free
 * port with an emptied score file, and the tests launch the MIDlet from a JAD copy whose Score-URL
 * points at that port or at one with no server. Each test notes the list's size before acting and
 * reads the server's new lines from that index, since the list only grows.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sends scores to the stand-in score server (stubs/ScoreServer.java), started on a free port of
 * this machine and on a file in target/; the MIDlet finds it through the Score-URL of a copy of
 * Engine3D.jad.
 */
public class ScoreTest extends MidletHarness
{
    static Process server;
    /**
     * A Vector, because the reader thread appends while the test thread reads sizes and lines.
     */
    static final List<String> printed = new Vector<String>();
    static String jad;
    static int port;
    static final File scoreFile = new File("target/scores");

    @BeforeClass
    public static void startServer() throws Exception
    {
        port = freePort();
        // The restart test expects the reread file to hold exactly one player and one score, which
        // assumes it starts empty here.
        scoreFile.delete();
        runServer();
        jad = jadFor(port);
    }

    /** Starts the stand-in on port and scoreFile, and waits for its first line. */
    static void runServer() throws Exception
    {
        // Noting the size first lets the wait below end on this process's first line, not on lines
        // left by an earlier run.
        int before = printed.size();
        // Runs the stub as a source file with the same JDK's launcher; error output is merged, so
        // a crash also produces a line and ends the wait.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "" + port, scoreFile.getPath())
            .redirectErrorStream(true).start();
        server = process;
        Thread reader = new Thread(() -> {
            try
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                for(String line = in.readLine(); line != null; line = in.readLine())
                    printed.add(line);
            }
            catch(Exception e) { }
        });
        // A daemon thread, so a reader still blocked on output does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // The stub prints only after its server has started, so the port takes requests once a
        // line arrives.
        until("the score server", () -> printed.size() > before);
    }

    @AfterClass
    public static void stopServer()
    {
        server.destroy();
    }

    static int freePort() throws Exception
    {
        // Port 0 lets the system pick an unused port; the socket is closed again so the server can
        // bind it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    static String jadFor(int port) throws Exception
    {
        File file = File.createTempFile("Engine3D", ".jad");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        for(String line : Files.readAllLines(Paths.get("Engine3D.jad")))
            out.write(line.startsWith("Score-URL:") ? "Score-URL: http://localhost:" + port + "\n" : line + "\n");
        out.close();
        return file.getPath();
    }

    @Override
    public void startMidlet() throws Exception
    {
        start(jad);
    }

    static void type(String title, String text) throws Exception
    {
        // The title tells the Name prompt from the E-mail prompt, since both are TextInputBox
        // screens.
        until(title, () -> current() instanceof TextInputBox && title.equals(current().getTitle()));
        TextBox box = (TextBox)current();
        box.setString(text);
        command(box, Command.OK);
    }

    static LoadingCanvas sendScore() throws Exception
    {
        choose(menu("Game"), "Send score");
        return answer();
    }

    /** Waits for LoadingCanvas to show the server's answer: sent (2) or failed (1). */
    static LoadingCanvas answer() throws Exception
    {
        LoadingCanvas loading = waitFor(LoadingCanvas.class);
        until("an answer", () -> loading.state == 1 || loading.state == 2);
        return loading;
    }

    @Test
    public void sendScoreRegistersThenUploadsAcrossAServerRestart() throws Exception
    {
        newGame();
        int score = finishLevel();
        game.keyPressed(-6);
        choose(menu("Engine3D"), "Game");
        int before = printed.size();
        choose(menu("Game"), "Send score");
        type("Name", "Alice");
        type("E-mail", "alice@example.com");
        LoadingCanvas loading = answer();
        assertEquals(2, loading.state);
        command(loading, Command.BACK);
        // Exactly two lines are expected: the registration and then the score.
        until("the server's lines", () -> printed.size() == before + 2);
        String register = printed.get(before);
        assertTrue(register, register.startsWith("register Alice <alice@example.com>: id "));
        // The id the server printed last on its line must be the id the MIDlet stored.
        assertEquals(register.substring(register.lastIndexOf(' ') + 1), "" + Engine3D.playerId);
        String kept = ": difficulty 0 level 0 score " + score + " kills 0 secrets 0";
        assertTrue(printed.get(before + 1), printed.get(before + 1).endsWith("id " + Engine3D.playerId + " Alice <alice@example.com>" + kept));

        server.destroy();
        // Waiting for the exit frees the port and the file before the new process opens them.
        server.waitFor();
        runServer();
        int restarted = printed.size();
        // After a restart the newest line is the listening line, whose counts come from rereading
        // the file.
        assertTrue(printed.get(restarted - 1), printed.get(restarted - 1).endsWith("1 players and 1 scores kept in " + scoreFile));
        // The MIDlet already holds an id, so no prompts appear and only a score request is sent.
        assertEquals(2, sendScore().state);
        command(current(), Command.BACK);
        until("the server's line", () -> printed.size() >= restarted + 1);
        // The pause gives an unwanted second request time to print, so the next check can see that
        // none came.
        Thread.sleep(200);
        assertEquals(restarted + 1, printed.size());
        // Number 2, because the score read back from the file is already in the server's list.
        assertEquals("score 2 kept, id " + Engine3D.playerId + " Alice <alice@example.com>" + kept, printed.get(restarted));
        menu("Game");
    }

    @Test
    public void sendScoreWithoutServerFails() throws Exception
    {
        stop();
        // Nothing listens on this port, so the connection fails.
        start(jadFor(freePort()));
        Engine3D.playerName = "Carol";
        Engine3D.playerMail = "carol@example.com";
        choose(menu("Engine3D"), "Game");
        LoadingCanvas loading = sendScore();
        assertEquals(1, loading.state);
        assertEquals(-1L, Engine3D.playerId);
        command(loading, Command.BACK);
        menu("Game");
    }

    @Test
    public void cancelEndsAConnectionThatHangs() throws Exception
    {
        // This socket accepts the connection but never writes an answer.
        ServerSocket silent = new ServerSocket(0);
        try
        {
            stop();
            start(jadFor(silent.getLocalPort()));
            Engine3D.playerName = "Erin";
            Engine3D.playerMail = "erin@example.com";
            choose(menu("Engine3D"), "Game");
            choose(menu("Game"), "Send score");
            LoadingCanvas loading = waitFor(LoadingCanvas.class);
            // The whole request, then a pause: the MIDlet waits for an answer that never comes.
            BufferedReader request = new BufferedReader(new InputStreamReader(silent.accept().getInputStream(), "ISO-8859-1"));
            int length = 0;
            // Headers end at the first empty line; "content-length:" is 15 characters, so the rest
            // of the line is the body length.
            for(String line = request.readLine(); line.length() > 0; line = request.readLine())
                if(line.toLowerCase().startsWith("content-length:"))
                    length = Integer.parseInt(line.substring(15).trim());
            // The body is drained, so the MIDlet has sent its whole request before the pause.
            for(int i = 0; i < length; i++)
                request.read();
            Thread.sleep(200);
            assertEquals(3, loading.state);
            command(loading, Command.CANCEL);
            menu("Game");
            assertEquals(-1L, Engine3D.playerId);
        }
        finally
        {
            silent.close();
        }
    }

    @Test
    public void scoreForUnknownIdIsRefused() throws Exception
    {
        // This server numbers players from 1 and registers at most one in this class, so 999 is
        // unknown and gets 404.
        Engine3D.playerId = 999;
        Engine3D.playerName = "Dave";
        Engine3D.playerMail = "dave@example.com";
        choose(menu("Engine3D"), "Game");
        int before = printed.size();
        assertEquals(1, sendScore().state);
        until("the server's line", () -> printed.size() > before);
        assertTrue(printed.get(before), printed.get(before).startsWith("score from unknown id 999 refused"));
        command(current(), Command.BACK);
        menu("Game");
    }

    @Test
    public void playerDataKeepsNameAndMail() throws Exception
    {
        choose(menu("Engine3D"), "Game");
        choose(menu("Game"), "Player data");
        choose(menu("Player data"), "Name");
        type("Name", "Bob");
        choose(menu("Player data"), "E-mail");
        type("E-mail", "bob@example.com");
        // Reopening the Name prompt should show the name kept from before.
        choose(menu("Player data"), "Name");
        assertEquals("Bob", waitFor(TextInputBox.class).getString());
        command(current(), Command.BACK);
        assertEquals("Bob", Engine3D.playerName);
        assertEquals("bob@example.com", Engine3D.playerMail);
        command(menu("Player data"), Command.BACK);
        menu("Game");
    }
}
