/*
 * MIDlet entry point: the constructor builds the GameCanvas, initialises its data, shows it and
 * starts its thread. startApp sets the initial canvas state on its first call only, and destroyApp
 * releases the music player.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class WOF extends MIDlet {

	public static Display display;
	/**
	 * Static guard so a startApp after pauseApp does not reset the canvas state again.
	 */
	private static boolean started = false;
	public GameCanvas canvas;

	public WOF() {
		canvas = new GameCanvas(this);
		canvas.initGameData();
		display = Display.getDisplay(this);
		display.setCurrent(canvas);
		new Thread(canvas).start();
	}

	public final void startApp() {
		if (!started) {
			started = true;
			canvas.updateScreenSize();
			GameCanvas.gameVars[3] = 0;
			GameCanvas.systemScreen = 1;
			GameCanvas.fontReloads = 2;
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		GameCanvas.releaseMusicPlayer();
	}

	public final void exitApp() {
		try {
			System.gc();
			destroyApp(false);
			notifyDestroyed();
		} catch (MIDletStateChangeException ex) {
		}
	}
	
}
