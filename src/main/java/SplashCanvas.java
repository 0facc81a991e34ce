/*
 * Shows a full-screen splash picture or a short message, chosen by screen, and uses a thread to
 * hold the picture for a while. For screen 1 the constructor reads a 128 by 128 pixel image from
 * the resource /s into frameBuffer. The thread started by loadFrame then requests a paint and
 * waits up to 5 seconds, or less if a key press notifies it. paint draws the image once and drops
 * it; screens 16 and 17 draw centered text on black instead.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SplashCanvas
    extends Canvas
    implements Runnable
{
	private Engine3D engine;
    private int screen;
    /**
     * A single slot filled by GameData.readSpriteData; paint clears it after drawing.
     */
    private int frameBuffer[][];
    public Thread thread;
    
    public SplashCanvas(Engine3D owner, int i)
    {
        setFullScreenMode(true); 
		engine = owner;
        screen = i;
        loadFrame();
    }

    public void loadFrame()
    {
    	if(screen == 1)
        {
			int dynamicSize[] = new int[1];
            frameBuffer = new int[1][];
            DataInputStream dis = null;
            try
            {
				dis = Engine3D.openResource("/s");
                GameData.readSpriteData(dis, frameBuffer, dynamicSize, dynamicSize);
            }
            catch(IOException e) {}
            finally {
                Engine3D.closeInput(dis);
            }
        }
        thread = new Thread(this);
        thread.start();
    }

    public void paint(Graphics g)
    {
        if(screen == 1)
        {
            if(frameBuffer[0] != null)
            {
                // The array is read as rows of 128 ints from offset 0, so it must hold at least
                // 128 × 128 = 16384 pixels.
                g.drawRGB(frameBuffer[0], 0, 128, 0, 0, 128, 128, false);
                // Releasing the array after the first draw means later paints of this screen leave
                // the display as it is.
                frameBuffer[0] = null;
            }
        } else
        if(screen == 17)
        {
            g.setColor(0);
            g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
            g.setColor(0xffcc33);
            g.drawString(Engine3D.getString(33), getWidth() / 2, (getHeight() + g.getFont().getHeight()) / 2, Graphics.HCENTER | Graphics.BASELINE);
        } else
        if(screen == 16)
        {
            g.setColor(0);
            g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
            g.setColor(0xffcc33);
            g.drawString(Engine3D.getString(51), getWidth() / 2, (getHeight() + g.getFont().getHeight() - 26) / 2, Graphics.HCENTER | Graphics.BASELINE);
            g.drawString(Engine3D.getString(52), getWidth() / 2, (getHeight() + g.getFont().getHeight() + 20) / 2, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    public void keyPressed(int i)
    {   
    	// Wakes run() early, which ends the 5 second wait on screen 1.
    	synchronized(this)
        {
    		notify();
    	}
    }

    /**
     * run holds this canvas's lock, and wait releases it, which lets keyPressed enter and call
     * notify; for screen 16 the thread ends at once.
     */
    public synchronized void run()
    {
        try
        {
            if(screen == 1)
            {
                repaint();
                synchronized(this)
                {
                    wait(5000L);
                }
            } else
            if(screen == 17)
            	repaint();
        }
        catch(InterruptedException e) {}
    }
}
