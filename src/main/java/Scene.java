import javax.microedition.lcdui.Graphics;

public abstract class Scene extends GameBase {
	public abstract void update();

	public abstract void render(Graphics graphics);
	
	public abstract void enter();
	
	public abstract void exit();

	public abstract void reset();

	public boolean initialized = false;
}
