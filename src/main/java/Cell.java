/**
 * STUB until the patience engine issue lands.
 */
public final class Cell {
	public int count;
	public int kind;
	public int[] values = new int[0];
	public boolean locked;
	public void add(int v) {}
	public void addValue(int v) {}
	public void clear() {}
	public void finish() {}
	public int[] getValues() { return values; }
	public int removeAt(int i) { return 0; }
	public void insertAt(int i, int v) {}
	public void moveTo(Cell c, int n) {}
	public void setKind(int k) {}
	public int value() { return 0; }
	public void applyTo(Cell c, int n) {}
}
