import java.io.DataInputStream;
import java.io.IOException;

/**
 * STUB until the patience engine issue lands.
 */
public final class Stage {
	public int[] commands = new int[0];
	public boolean counted;
	public int[] layout;
	public int layoutId;
	public int menuId = -1;
	public String text;
	public int type;
	public Stage(DataInputStream in) throws IOException {}
}
