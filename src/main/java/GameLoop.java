import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs update and render on its own thread and swaps between the menu and game scenes.
 */
public final class GameLoop extends GameBase implements Runnable {

	private MainMenuCanvas menuScene;

	private Scene gameScene;

	private boolean running;

	private boolean paused;

	private int errorCount = 0;

	private int maxErrors = 0;

	static public int frameMillis = 60;

	static public int lag = -frameMillis;

	static private boolean skipFrame;

	public GameLoop() {
		gameLoop = this;
	}

	public final void start() throws Exception {
		running = true;
		new Thread(this).start();
	}

	public final void stop() {
		cleanup();
		sound.pauseMusic(true);
		running = false;
	}

	public final void run() {
		try {
			splashImage = Image.createImage("/ho.png");
			canvas.graphics.setColor(0);
			canvas.graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			canvas.graphics.drawImage(splashImage, canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			canvas.flushGraphics();
			System.gc();
			Thread.sleep(1000L);
			loadMenu(-1, true);
		} catch (Exception e) {
			midlet.shutdownGame();
		}

		try {
			while (running) {
				// Polls every 300 ms while paused.
				while (paused) {
					try {
						Thread.sleep(300L);
					} catch (InterruptedException e) {}
				}

				// Restarts track 1, looping forever, whenever no track is playing.
				if (sound.currentTrack == -1 && !paused) {
					sound.playTrack(1, -1);
				}
				long currentTimeMillis = System.currentTimeMillis();

				if (scene != null) {
					// Reset every frame, so lag holds only the latest frame's overrun.
					lag = 0;
					updateAll();

					frameCount++;

					if (!running) {
						return;
					}

					// continue also skips the frame-time padding below.
					if (skipFrame) {
						skipFrame = false;
						continue;
					}

					scene.render(canvas.graphics);
					canvas.flushGraphics();
				}

				long elapsed = System.currentTimeMillis() - currentTimeMillis;
				// Pads each frame to frameMillis (60 ms). Overrun is counted only in the active
				// state.
				if (elapsed < frameMillis) {
					Thread.sleep(frameMillis - elapsed);
				} else if (GameBase.gameState == GameBase.activeState) {
					lag += elapsed - frameMillis;
				}
			}
			return;
		} catch (Exception e) {
			// With maxErrors 0, any exception reaching here shuts the game down.
			errorCount += 1;
			if (errorCount < maxErrors) {
				try {
					Thread.sleep(100L);
					return;
				} catch (Exception e2) {
					return;
				}
			}
			midlet.shutdownGame();
			return;
		}
	}

	private void updateAll() {
		// Two updates run per rendered frame, stopping early if running is cleared.
		int updates = 2;
		while (--updates >= 0 && running) {
			tickCount += 1L;
			beforeUpdate();
			scene.update();
		}
	}

	public final void setPaused(boolean paused) {
		if (paused && scene != null) {
			scene.pause();
		}
		this.paused = paused;
		if (this.paused) {
			sound.pauseMusic(true);
		}
	}

	public final void startGame(int mode, int level) {
		System.out.println("StartGameStart");
		if (menuScene != null) {
			menuScene.unload();
			menuScene = null;
		}
		// The new scene is set before load so that load runs with scene already pointing at it.
		gameScene = new GameScreen(mode, level);
		setScene(gameScene);
		System.gc();
		Thread.yield();
		System.gc();
		scene.load();
		System.gc();
		Thread.yield();
		System.gc();
		System.out.println("StartGameEnd");
	}

	public final void loadMenu(int state, boolean resourcesLoaded) {
		sound.pauseMusic(true);
		// Moves scene off the game scene before it is unloaded. When no menu exists yet this sets
		// scene to null, which the loop skips.
		setScene(menuScene);
		if (gameScene != null) {
			gameScene.unload();
			gameScene = null;
		}
		// Frees the old scene's memory before the next one allocates.
		System.gc();
		Thread.yield();
		System.gc();
		menuScene = new MainMenuCanvas();
		setScene(menuScene);
		menuScene.setState((byte) state);
		MainMenuCanvas.resourcesLoaded = resourcesLoaded;
		menuScene.load();
		System.gc();
		Thread.yield();
		System.gc();
	}
}
