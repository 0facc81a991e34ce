/*
 * Shows a waiting screen while the engine fetches a player id and uploads a score, then shows a
 * result message until the user answers. A thread started in the constructor repaints about every
 * 40 ms, and each paint in states 0 and 3 moves the bouncing progress block one pixel. sendScore
 * runs the network steps and sets state to 1 after a failure or 2 after a success. It then swaps
 * in a BACK-type command and blocks on the engine's monitor. commandAction notifies that monitor,
 * after which sendScore calls shutdown to stop and join the repaint thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class LoadingCanvas
    extends Canvas
    implements Runnable, CommandListener
{
	public Engine3D engine;
    public Command actionCommand;
    public Thread loopThread;
    /**
     * Screen phase: 0 is busy with a known player id, 3 is busy before one is fetched, 1 follows a
     * request that returned something other than 200, and 2 follows an upload that returned 200.
     */
    public int state;
    /**
     * Set by shutdown; the repaint loop checks it on each pass.
     */
    public boolean stopped;
    /**
     * barX is the block's offset inside the outline, and barDirection is its per-paint step of +1
     * or -1.
     */
    public int barX, barDirection;

	public LoadingCanvas(Engine3D engine)
    {
        barX = 0;
        barDirection = 1;
		this.engine = engine;
        stopped = false;
		// A playerId of -1 means there is no id yet, so the first phase is 3 and sendScore must
		// fetch one first.
		if(Engine3D.playerId != -1L)
            state = 0;
        else
            state = 3;
        // Type 3 is Command.CANCEL; while busy, commandAction answers it by closing the
        // connection.
        actionCommand = new Command(Engine3D.getString(46), 3, 0);
        addCommand(actionCommand);
        setCommandListener(this);
        // The thread only repaints; the network work happens on whichever thread calls sendScore.
        loopThread = new Thread(this);
        loopThread.start();
    }

	public void drawProgressBar(Graphics g)
    {
        // On a 240-pixel-wide screen the outline starts at x 60 and is 120 wide, and the block is
        // 30 wide.
        int xs = getWidth() / 4;
        int ys = getHeight() / 2;
        int sx = getWidth() / 2;
        int sy = 10;

        g.setColor(0);
        g.drawRoundRect(xs, ys + 5, sx, sy, 5, 5);
        g.setColor(0);
        g.fillRoundRect(xs + barX + 2, ys + 7, sx / 4, sy - 3, 5, 5);
        // Traced from 0 with step +1, barX climbs to 87, because the flip happens only once it
        // exceeds 120-30-4 = 86. It then falls to -1 and flips back, so it stays within -1..87.
        if(barX < 0 || barX > sx - sx / 4 - 4)
            barDirection = -barDirection;
        barX += barDirection;
    }

    public void paint(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        String s = null;
        // States 1 and 2 draw no bar, so barX stops moving once a result is shown.
        switch(state)
        {
        case 0:
            s = Engine3D.getString(42);
            drawProgressBar(g);
            break;

        case 1:
            s = Engine3D.getString(44);
            break;

        case 2:
            s = Engine3D.getString(43);
            break;

        case 3:
            s = Engine3D.getString(45);
            drawProgressBar(g);
            break;
        }
        g.drawString(s, getWidth() / 2, getHeight() / 2 - 7, Graphics.HCENTER | Graphics.BASELINE);
    }

	public void sendScore()
    {
        if(Engine3D.playerId == -1L)
        {
			// Any answer other than 200 to the id request counts as failure, and the upload is
			// skipped.
			if(engine.fetchPlayerId() != 200)
            {
                state = 1;
                // The pending command is replaced by one of type 2 (Command.BACK) so the user can
                // dismiss the result.
                removeCommand(actionCommand);
                actionCommand = new Command(Engine3D.getString(15), 2, 0);
                addCommand(actionCommand);
                try
                {
                    synchronized(engine)
                    {
						// Blocks until commandAction notifies the engine monitor; an interrupt
						// ends the wait the same way.
						engine.wait();
                    }
                }
                catch(InterruptedException e) { }
				shutdown();
                return;
            }
            // With an id now known, the screen switches to the phase 0 message for the upload.
            state = 0;
        }
		if(engine.uploadScore() != 200)
        {
            state = 1;
            removeCommand(actionCommand);
            actionCommand = new Command(Engine3D.getString(15), 2, 0);
        } else
        {
            state = 2;
            removeCommand(actionCommand);
            actionCommand = new Command(Engine3D.getString(15), 2, 0);
        }
        addCommand(actionCommand);
        try
        {
            synchronized(engine)
            {
				engine.wait();
            }
        }
        catch(InterruptedException e) { }
		shutdown();
    }

    public void run()
    {
        try
        {
            // The loop also ends when the engine sets stopRequested, even if shutdown never runs.
            while (!stopped && !engine.stopRequested)
            {
                synchronized(this)
                {
                    // Waiting on this canvas instead of sleeping lets shutdown's notify cut the 40
                    // ms pause short.
                    wait(40L);
                }
                repaint();
            }
        }
        catch(InterruptedException e) { }
    }

    public void shutdown()
    {
        // Set before notifying so that the woken loop sees it and exits instead of waiting again.
        stopped = true;
		engine.closeConnection();
        try
        {
            synchronized(this)
            {
                notify();
            }
            if(loopThread != null)
            {
                // Joining waits for the repaint thread to end; clearing the field makes a second
                // shutdown skip the join.
                loopThread.join();
                loopThread = null;
            }           
        }
        catch(Exception e) { }
    }

    public void commandAction(Command command, Displayable displayable)
    {
        switch(state)
        {
        case 0:
        case 3:
			// While a request is still running, the cancel command closes the connection before
			// waking the engine.
			engine.closeConnection();
            // fall through

        case 1:
            synchronized(engine)
            {
				engine.notify();
            }
            break;

        case 2:
            synchronized(engine)
            {
				engine.notify();
            }
            break;
        }
    }
}
