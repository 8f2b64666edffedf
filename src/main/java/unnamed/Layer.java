package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen layer gets key presses, repeats and releases, and paint calls.
 */
public interface Layer {

	void keyPressed(int key);

	void keyReleased(int key);

	void keyRepeated(int key);

	void paint(Graphics g);
}
