package unnamed;

/**
 * A unit's spawn path: the {steps, dx, dy} entries of path from startFrame on, begun after
 * delay ticks and followed for count ticks.
 */
public class ImageStrip {

	public int[][] path;
	public int startFrame;
	public int delay;
	public int count;

	public ImageStrip(int[][] path, int startFrame, int delay, int count) {
		this.path = path;
		this.startFrame = startFrame;
		this.delay = delay;
		this.count = count;
	}
}
