package unnamed;

/**
 * One level's settings. params holds, in this order, hitRange, speedTick, speedReload, speedBits,
 * moveThreshold, fireThreshold, stepTarget and pendingCount; positions and rows place the
 * units.
 */
public class LevelData {

	public int hitRange;
	public int speedTick;
	public int speedReload;
	public int speedBits;
	public int moveThreshold;
	public int fireThreshold;
	public int stepTarget;
	public int pendingCount;
	public int[][] positions;
	public int[][][] rows;

	public LevelData(int[] params, int[][] positions, int[][][] rows) {
		int i = 0;
		this.hitRange = params[i++];
		this.speedTick = params[i++];
		this.speedReload = params[i++];
		this.speedBits = params[i++];
		this.moveThreshold = params[i++];
		this.fireThreshold = params[i++];
		this.stepTarget = params[i++];
		this.pendingCount = params[i++];
		this.positions = positions;
		this.rows = rows;
	}
}
