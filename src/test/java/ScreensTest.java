/*
 * Opens the statistics, records, scores and rate screens from the main menu by key presses, then
 * reads their private fields by reflection to check the figures they show. The saved-game flags
 * are cleared first so that each menu entry sits at a fixed position. Back (command 5) must return
 * to the main menu. Scores go through the hs record, and the rate prompt depends on the byte
 * stored in the pc record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Statistics, records and awards, the game scores and the rate prompt, each opened from the main
 * menu as a player does.
 */
public class ScreensTest {
	/** Opens main menu entry n (no saved Sudoku: 4 statistics, 5 records, 6 games, 7 rate, 8 exit). */
	private static MainCanvas open(int n) {
		MainCanvas canvas = Phone.start();
		// With no saved Sudoku, the main menu lacks the entries that a saved game adds, so the
		// index n always reaches the same screen.
		Resources.hasSavedGame = false;
		Resources.hasSavedTimedGame = false;
		canvas.openMain();
		for (int i = 0; i < n; i++) {
			Phone.press('8');
		}
		Phone.press('5');
		return canvas;
	}

	/**
	 * Reads a private field by name; owner is null for a static field.
	 */
	private static Object field(Class type, Object owner, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void statisticsShowTheRecordedFiguresAndPageThroughTheGames() throws Exception {
		StatsMenu.playCounts[1] = 4;
		StatsMenu.totalScores[1] = 600;
		MainCanvas canvas = open(4);
		String[][] lines = (String[][]) field(StatsMenu.class, canvas.stats, "statLines");
		assertEquals(Platform.getText(395) + " 4", lines[0][1]);
		// Row 6 shows the average score: 600 over 4 plays gives 150.
		assertEquals(Platform.getText(401) + " 150", lines[6][1]);
		Phone.press('6');
		Phone.run(600);
		assertEquals(1, field(StatsMenu.class, canvas.stats, "selectedPage"));
		// After 600 ms, the page slide has stopped on page 1.
		assertEquals(0, field(StatsMenu.class, canvas.stats, "slideSpeed"));
		Phone.paint();
		Phone.command(5);
		assertEquals(MainCanvas.MAIN, canvas.screen);
	}

	@Test
	public void recordsTotalTheScoresAndCountTheGroupStars() throws Exception {
		for (int i = 0; i < 16; i++) {
			StatsMenu.totalScores[i] = i == 0 ? 100 : i == 15 ? 23 : 0;
		}
		Config.gameTotals[2] = 77;
		GameConfig.group0Complete = GameConfig.group3Complete = GameConfig.ribbonWon = 1;
		GameConfig.group1Complete = GameConfig.group2Complete = GameConfig.medalWon = 0;
		GameConfig.starWon = GameConfig.cupWon = 0;
		MainCanvas canvas = open(5);
		assertEquals(MainCanvas.RECORDS, canvas.screen);
		String[][] cells = (String[][]) field(TrackScene.class, canvas.track, "cells");
		// The total is 100 + 23 = 123, since all other games score 0.
		assertEquals("123", cells[1][1]);
		assertEquals("77", cells[3][1]);
		assertEquals(3, field(TrackScene.class, null, "topRowStars"));
		assertEquals(1, field(TrackScene.class, null, "bottomRowStars"));
		for (int i = 0; i < 3; i++) {
			Phone.press('6');
			Phone.run(600);
		}
		assertEquals(2, field(TrackScene.class, canvas.track, "selectedPage"));
		Phone.paint();
		Phone.command(5);
		assertEquals(MainCanvas.MAIN, canvas.screen);
	}

	@Test
	public void aFinishedGameRanksAmongItsFiveBestScoresKeptInHs() {
		MainCanvas canvas = Phone.play(2);
		Platform.saveRecord("hs", new byte[0], 0);
		new ScoreTable();
		int[] played = { 300, 500, 100 };
		for (int i = 0; i < played.length; i++) {
			// recordScore keeps a score only while scoreUpdated is set, and the flag is set again
			// before each one. The 999 recorded without it never reaches the table, whose first
			// line stays 500.
			GameConfig.scoreUpdated = true;
			ScoreTable.recordScore(played[i]);
		}
		ScoreTable.recordScore(999);
		new ScoreTable();
		open(6);
		assertEquals(MainCanvas.SCORES, canvas.screen);
		canvas.scoreTable.forms[0].select(2);
		Phone.press('5');
		assertSame(canvas.scoreTable.forms[1], canvas.scoreTable.shownForm);
		// The kept scores come back from hs in falling order, 500, 300 and 100, and an unused
		// place reads 0.
		assertEquals("1. 500 ", ScoreTable.formatLine(0, 1));
		assertEquals("3. 100 ", ScoreTable.formatLine(0, 3));
		assertEquals("4. 0 ", ScoreTable.formatLine(0, 4));
		Phone.paint();
		Phone.command(5);
		assertSame(canvas.scoreTable.forms[0], canvas.scoreTable.shownForm);
		Phone.command(5);
		assertEquals(MainCanvas.MAIN, canvas.screen);
	}

	@Test
	public void theRateEntryShowsTheLinkFormAndBackReturns() {
		MainCanvas canvas = Phone.start();
		// With byte 0 in pc, the rate entry opens form 2.
		Platform.saveRecord("pc", new byte[] { 0 }, 1);
		canvas.rating = new RatingPrompt();
		open(7);
		assertEquals(MainCanvas.RATE, canvas.screen);
		assertEquals(2, canvas.rating.formIndex);
		assertTrue(canvas.rating.menu != null);
		Phone.paint();
		Phone.command(5);
		assertEquals(MainCanvas.MAIN, canvas.screen);
	}

	@Test
	public void exitShowsTheRatePromptOnceTheLaunchesPassProperty12() {
		MainCanvas canvas = Phone.start();
		// With byte 2 in pc, exit shows the rate prompt's form 0 first and form 1 the next time.
		Platform.saveRecord("pc", new byte[] { 2 }, 1);
		canvas.rating = new RatingPrompt();
		open(8);
		assertEquals(MainCanvas.RATE, canvas.screen);
		assertEquals(0, canvas.rating.formIndex);
		canvas.rating = new RatingPrompt();
		open(8);
		assertEquals(1, canvas.rating.formIndex);
		canvas.openMain();
	}
}
