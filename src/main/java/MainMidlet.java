import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 *  class MainMidlet as an entry point for our application
 */
public final class MainMidlet extends MIDlet {
	/*
	 * display is a collection of static methods used to manage
	 * the content shown on the display and to examine its capabilities.
	 */
	public static Display display;
	
	/*
	 * canvas the subclass of Canvas that may be derived by applications.
	 */
	private static GameScreen canvas;

	public final void startApp() {
		/*
		 * canvas becomes the current one to be drawn 
		 */
		display.setCurrent(canvas);
		// Cleared on every start, including a resume after pauseApp set it.
		GameScreen.hidden = false;
	}

	public final void pauseApp() {
		canvas.hideNotify();
		/* Tells the application management software that the MIDlet is not
       		 * initiating activity. A resume request must be initiated by someone
       		 * other than the MIDlet.
       		 * The MIDlet may release shared resources and minimize the use of
       		 * memory until a resume request.
       		 */
		this.notifyPaused();
		// hidden is cleared again in startApp when the MIDlet resumes.
		GameScreen.hidden = true;
	}

	public final void destroyApp(final boolean unconditional) {
		
		if (canvas != null) {
			// Stopping the thread only when a canvas exists, since the constructor may have failed
			// before creating one.
			GameScreen.shutdownThread();
		}
		canvas = null;
		if (display != null) {
			display.setCurrent(null);
		}
		display = null;
		notifyDestroyed();
	}

	public MainMidlet() {
		/* 
		 * get default Display object 
		 */
		display = Display.getDisplay(this);
		try {
			canvas = new GameScreen(this);
			// The game thread starts here, before startApp has made the canvas current; if the
			// constructor or start throws, the error is only printed and canvas may stay null.
			GameScreen.gameThread.start();
		} catch (final Exception error) {
			error.printStackTrace();
		}
	}
}
