/*
 * Forwards MIDlet lifecycle calls to GameBase. The game is launched only on the first startApp,
 * the loop is paused and resumed around system pauses, and a failed launch ends the MIDlet.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MID extends MIDlet {
	
	private boolean started;
	
	public MID() {
		GameBase.setup();
	}

	public final void startApp() throws MIDletStateChangeException {
		if (!started) {
			started = true;
			startGame();
		}
		if (GameBase.gameLoop != null) {
			GameBase.gameLoop.setPaused(false);
		}
	}

	public final void pauseApp() {
		if (GameBase.exitOnPause) {
			shutdownGame();
			return;
		}
		// This is skipped when the scene is already paused, so notifyPaused is sent only for a
		// pause made here.
		if (GameBase.gameLoop != null && !GameBase.scene.paused) {
			GameBase.gameLoop.setPaused(true);
			notifyPaused();
		}
		System.gc();
		Thread.yield();
	}

	public final void destroyApp(boolean unconditional) {
		GameBase.cleanup();
		shutdownGame();
	}
	
	public final void startGame() {
		try {
			GameBase.launch(this);
			return;
		} catch (Exception e) {
			shutdownGame();
		}
		return;
	}

	public final void shutdownGame() {
		try {
			// Exceptions are swallowed, including a null gameLoop, so notifyDestroyed is still
			// reached.
			GameBase.gameLoop.stop();
			System.gc();
			Runtime.getRuntime().gc();
			Thread.yield();
		} catch (Exception e) {}
		notifyDestroyed();
	}
}
