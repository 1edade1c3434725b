/**
 * Sudoku records per board difficulty 0..3.
 */
public final class Stats {
	/**
	 * One slot per difficulty 0..3; Resources saves and loads all five arrays in this order.
	 */
	public static int[] gamesPlayed = new int[4];
	public static int[] totalScore = new int[4];
	public static int[] totalTime = new int[4];
	public static int[] bestTime = new int[4];
	public static int[] bestScore = new int[4];
}
