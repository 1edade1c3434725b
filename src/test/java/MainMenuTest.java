import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
	@Test
	public void mainMenuLeadsToTheStatisticsAndBack() {
		MainCanvas canvas = Phone.start();
		Resources.hasSavedGame = false;
		Resources.hasSavedTimedGame = false;
		canvas.openMain();
		assertEquals(MainCanvas.MAIN, canvas.screen);
		for (int i = 0; i < 4; i++) {
			Phone.press('8');
		}
		Phone.press('5');
		assertEquals(MainCanvas.STATS, canvas.screen);
		Phone.paint();
		Phone.command(5);
		assertEquals(MainCanvas.MAIN, canvas.screen);
	}
}
