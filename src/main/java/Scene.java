/*
 * Base for game screens, each supplying update, render, pause and load/unload hooks.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Scene extends GameBase {
	public abstract void update();

	public abstract void render(Graphics graphics);
	
	public abstract void pause();
	
	public abstract void load();

	public abstract void unload();

	public boolean paused = false;
}
