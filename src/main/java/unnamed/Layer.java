package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen layer gets key presses and releases, a tick with the elapsed tick count, and paint
 * calls.
 */
public interface Layer {

	void keyPressed(int key);

	void keyReleased(int key);

	void tick(int ticks);

	void paint(Graphics g);
}
