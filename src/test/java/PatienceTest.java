/*
 * Checks how quick play runs the patience games Seven Queens, Golf and Open Row, plus the paths
 * around a game. These cover the rules pages, the pause menu, a saved game that survives a reload
 * of stored data, the helper panel and the statistics of a lost game. The rule tests deal through
 * Phone.deal and press cells directly. The pause menu is reached with command 9 and walked with
 * choose.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quick play of Seven Queens, Golf and Open Row through the program, and the rules they rest on. */
public class PatienceTest extends Phone {
	@Test
	public void quickPlayShowsTheRulesOnceAndDealsAFreshGame() {
		// The index runs 1, 2, 7: the step is 1 from 1 and 5 after, so the next value, 12, ends
		// the loop. Clearing introSeenMask makes each start show the rules (state 1) before play
		// (state 2).
		for (int index = 1; index <= 7; index += index == 1 ? 1 : 5) {
			MainCanvas canvas = Phone.start();
			GameConfig.introSeenMask = 0;
			GameConfig.lastLevelMain = -1;
			canvas.startPatience(0, index);
			Phone.run(100);
			assertEquals(1, GameConfig.state);
			readRules();
			Phone.run(100);
			assertEquals(2, GameConfig.state);
			assertTrue((GameConfig.introSeenMask & 1 << GameConfig.selectedLevel) != 0);
		}
		int[] first = BaseGame.cells[6].getValues();
		// Command 9 opens the pause menu, and item 1 deals a new game, so cell 6 differs and cells
		// 0 to 11 still hold 52 cards.
		Phone.command(9);
		choose(1);
		Phone.run(200);
		assertEquals(2, GameConfig.state);
		assertFalse(java.util.Arrays.equals(first, BaseGame.cells[6].getValues()));
		int cards = 0;
		for (int i = 0; i < 12; i++) {
			cards += BaseGame.cells[i].count;
		}
		assertEquals(52, cards);
	}

	@Test
	public void aSavedGameComesBackAfterARestartOfTheProgram() {
		MainCanvas canvas = play(2);
		Phone.press('8');
		Phone.press('4');
		Phone.press('5');
		Phone.run(500);
		int[] goal = BaseGame.cells[1].getValues();
		int stock = BaseGame.cells[0].count;
		Phone.command(9);
		assertEquals(MainCanvas.PATIENCE_PAUSE, canvas.screen);
		// Leaving through item 3 stores the game and records level 8 in lastLevelMain.
		// Resources.load then rereads stored data, and startPatience restores the same foundation
		// and stock instead of dealing anew.
		choose(3);
		assertEquals(MainCanvas.GAME_LIST, canvas.screen);
		assertEquals(8, GameConfig.lastLevelMain);
		GameConfig.lastLevelMain = -1;
		Resources.load();
		canvas.startPatience(0, 2);
		Phone.run(100);
		assertTrue(java.util.Arrays.equals(goal, BaseGame.cells[1].getValues()));
		assertEquals(stock, BaseGame.cells[0].count);
		assertEquals(-1, GameConfig.lastLevelMain);
	}

	@Test
	public void theRulesReplayAndThenTheGameGoesOn() {
		MainCanvas canvas = play(2);
		int[] column = BaseGame.cells[4].getValues();
		Phone.command(9);
		// Item 2 replays the rules (state 1). Command 9 there opens the pause menu, whose item 3
		// returns to the same board.
		choose(2);
		assertEquals(1, GameConfig.state);
		Phone.command(9);
		assertEquals(MainCanvas.PATIENCE_PAUSE, canvas.screen);
		choose(3);
		Phone.run(100);
		assertEquals(2, GameConfig.state);
		assertTrue(java.util.Arrays.equals(column, BaseGame.cells[4].getValues()));
		Phone.command(9);
		choose(3);
		GameConfig.introSeenMask = 0;
		canvas.startPatience(0, 1);
		Phone.run(100);
		Phone.command(9);
		choose(3);
		Phone.run(100);
		assertEquals(2, GameConfig.state);
		assertFalse(java.util.Arrays.equals(column, BaseGame.cells[4].getValues()));
	}

	@Test
	public void theHelperPanelHandsTheGameItsHelper() {
		play(2);
		// Both helpers are offered (mask 3). The panel is state 4, and its first choice sets
		// leftHelperOn and bit 0 of usedHelpers.
		assertEquals(3, BaseGame.helperMask);
		Phone.command(66666);
		assertEquals(4, GameConfig.state);
		Phone.press('5');
		assertEquals(2, GameConfig.state);
		assertTrue(BaseGame.leftHelperOn);
		assertEquals(1, GameConfig.usedHelpers);
		Phone.command(11);
		assertFalse(BaseGame.leftHelperOn || GameConfig.helperActive);
		Phone.command(66666);
		Phone.press('5');
		assertTrue(BaseGame.rightHelperOn);
	}

	@Test
	public void aLostGameShowsItsScoreAndCountsInTheStatistics() {
		MainCanvas canvas = play(2);
		int plays = StatsMenu.playCounts[8], helpers = StatsMenu.helpersUsed[8];
		clear();
		set(1, new int[] { c(0, 7) });
		set(4, new int[] { c(2, 8) });
		set(5, new int[] { c(3, 13) });
		// usedHelpers is a bit set, with bit 0 for the left helper and bit 1 for the right one.
		// Value 3 means both are used, so the statistics gain 2 helpers used.
		GameConfig.usedHelpers = 3;
		Phone.press('4');
		Phone.press('5');
		Phone.run(800);
		assertEquals(5, GameConfig.state);
		assertEquals(plays + 1, StatsMenu.playCounts[8]);
		assertEquals(helpers + 2, StatsMenu.helpersUsed[8]);
		Phone.paint();
		Phone.press('5');
		Phone.press('5');
		Phone.run(100);
		assertEquals(MainCanvas.GAME_LIST, canvas.screen);
		StatsMenu.playCounts[8] = 0;
		Resources.load();
		assertEquals(plays + 1, StatsMenu.playCounts[8]);
	}

	@Test
	public void golfTakesACardOneRankAwayAndIsWonWhenTheColumnsAreClear() {
		BaseGame game = deal(new PuzzleLevelTwo());
		set(0, new int[] { c(1, 4) });
		set(1, new int[] { c(0, 7) });
		set(2, new int[] { c(2, 8) });
		set(3, new int[] { c(3, 13) });
		// The club king is not one rank from the spade 7, so it stays and play goes on (0). The
		// diamond 8 is, and it goes onto cell 1.
		assertEquals(0, select(game, 3));
		assertEquals(1, BaseGame.cells[3].count);
		assertEquals(0, select(game, 2));
		assertEquals(c(2, 8), BaseGame.cells[1].value());
		GameConfig.helperActive = true;
		game.useHelper(1);
		assertEquals(3, select(game, 3));
		assertEquals(5, game.evaluate(false));
		assertEquals(0, BaseGame.cells[0].count);
		assertFalse(BaseGame.rightHelperOn);
		// Starting from 0 after deal, using helper 1 sets bit 1, giving 2.
		assertEquals(2, GameConfig.usedHelpers);
	}

	@Test
	public void golfDigPlaysACoveredCard() {
		BaseGame game = deal(new PuzzleLevelTwo());
		set(1, new int[] { c(3, 10) });
		set(2, new int[] { c(0, 9), c(3, 2) });
		set(3, new int[] { c(1, 5) });
		// Bit 1 is already set, so the right helper counts as used.
		GameConfig.usedHelpers = 2;
		assertEquals(0, game.update(100));
		GameConfig.helperActive = true;
		game.useHelper(0);
		// Helper 0 plays the covered spade 9 onto the club 10. The club 2 then has nothing to go
		// on, so the game is lost.
		assertEquals(4, pick(game, 2, 0));
		assertEquals(c(0, 9), BaseGame.cells[1].value());
		assertEquals(c(3, 2), BaseGame.cells[2].value());
	}

	@Test
	public void sevenQueensBuildsDownInSuitFromTheFirstRowAndFillsItsGaps() {
		BaseGame game = deal(new PuzzleLevelOne());
		for (int i = 2; i < 37; i++) {
			set(i, new int[] { c(i % 4, i < 9 ? 12 : 1 + i % 9) });
		}
		set(0, new int[] { c(3, 4) });
		set(1, new int[] { c(2, 3) });
		set(9, new int[] { c(3, 11) });
		set(16, new int[] { c(1, 11) });
		set(10, new int[] { c(1, 9) });
		set(17, new int[] { c(3, 10) });
		set(18, new int[] { c(2, 10) });
		game.update(100);
		// The club jack may go only onto the club queen on cell 3, not onto the heart queen on
		// cell 5, since piles build down in suit.
		select(game, 9);
		assertTrue(BaseGame.cells[5].locked);
		assertFalse(BaseGame.cells[3].locked);
		select(game, 3);
		assertEquals(c(3, 11), BaseGame.cells[3].value());
		assertEquals(19, game.focus);
		select(game, 16);
		assertEquals(c(1, 11), BaseGame.cells[9].value());
		select(game, 23);
		select(game, 30);
		assertEquals(c(2, 3), BaseGame.cells[30].value());
		assertEquals(c(3, 4), BaseGame.cells[1].value());
		select(game, 18);
		assertTrue(BaseGame.cells[10].locked);
		select(game, 18);
		select(game, 17);
		select(game, 10);
		assertEquals(2, BaseGame.cells[10].count);
	}

	@Test
	public void openRowBuildsItsPilesDownInAlternateColours() {
		BaseGame game = deal(new PuzzleBoard());
		set(1, new int[] { c(3, 7), c(0, 3) });
		set(6, new int[] { c(1, 8) });
		set(7, new int[] { c(0, 8) });
		set(8, new int[] { c(2, 9), c(0, 1) });
		game.update(100);
		game.focus = 8;
		game.handleKey('3', 0);
		run(game);
		assertEquals(c(0, 1), BaseGame.cells[2].value());
		pick(game, 1, 0);
		assertTrue(BaseGame.cells[7].locked);
		select(game, 6);
		assertEquals(c(3, 7), BaseGame.cells[6].value());
		GameConfig.helperActive = true;
		game.useHelper(0);
		assertEquals(6, game.focus);
		pick(game, 6, 0);
		assertEquals(c(1, 8), BaseGame.cells[6].value());
		GameConfig.helperActive = true;
		game.useHelper(1);
		pick(game, 1, 0);
		assertFalse(BaseGame.cells[7].locked);
		select(game, 7);
		assertEquals(c(0, 3), BaseGame.cells[7].value());
		// Cells 1 to 5 are emptied and cells 6 to 11 each hold a spade king, so run reports a lost
		// game (4).
		for (int i = 1; i < 12; i++) {
			set(i, i < 6 ? new int[0] : new int[] { c(0, 13) });
		}
		game.resetState(0);
		assertEquals(4, run(game));
	}
}
