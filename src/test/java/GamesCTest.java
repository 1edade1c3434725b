/*
 * Checks Pyramid, Tri Peaks and Aces Up, first through quick play with key presses and then on
 * boards laid by hand through deal, set and select. The one-card set overload keeps these layouts
 * short. The return value of run and select tells a game still in play (0) from a won one (3) or a
 * lost one (4).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quick play of Pyramid, Tri Peaks and Aces Up through the program, and the rules they rest on. */
public class GamesCTest extends Phone {
	private static void set(int cell, int card) {
		set(cell, new int[] { card });
	}

	@Test
	public void pyramidDealsTurnsItsStockAndEndsWhenNoPairIsLeft() {
		// Quick-play position 5 opens level 7. Its stock on cell 0 holds 24 cards, and the other
		// 28 are in the pyramid; keys 8 then 5 turn one stock card onto cell 1.
		play(5);
		assertEquals(7, GameConfig.selectedLevel);
		assertEquals(24, BaseGame.cells[0].count);
		assertEquals(1, BaseGame.cells[2].count);
		Phone.press('8');
		Phone.press('5');
		Phone.run(400);
		assertEquals(1, BaseGame.cells[1].count);
		play(5);
		clear();
		set(26, c(1, 6));
		set(27, c(3, 7));
		set(28, c(0, 5));
		// With helpers used up, 5, 6 and 5 pair the heart 6 with the club 7 (6 + 7 = 13) onto cell
		// 30. The spade 5 is left with no partner, so the result screen (state 5) follows.
		GameConfig.usedHelpers = 3;
		Phone.press('5');
		Phone.press('6');
		Phone.press('5');
		Phone.run(800);
		assertEquals(2, BaseGame.cells[30].count);
		assertEquals(5, GameConfig.state);
		Phone.paint();
	}

	@Test
	public void pyramidPairsFreeCardsToThirteenAndAKingAlone() {
		BaseGame game = deal(new PuzzleLevelFive());
		set(1, c(3, 6));
		set(22, c(1, 13));
		set(28, c(0, 4));
		set(29, c(2, 9));
		run(game);
		// The king on cell 22 starts locked. After the spade 4 and the diamond 9 pair off (4 + 9 =
		// 13), it goes alone and the game is won.
		assertTrue(BaseGame.cells[22].locked);
		select(game, 28);
		select(game, 1);
		assertEquals(1, BaseGame.pendingCell.count);
		select(game, 29);
		assertEquals(2, BaseGame.cells[30].count);
		assertEquals(3, select(game, 22));
		GameConfig.goalTarget = 3;
		assertTrue(game.isLevelComplete(5) && game.isLevelComplete(11));
	}

	@Test
	public void pyramidRedealTurnsTheWasteOverAndJokerTakesOneCard() {
		BaseGame game = deal(new PuzzleLevelFive());
		set(1, new int[] { c(0, 2), c(0, 3), c(0, 4) });
		set(29, c(1, 5));
		// Helper 0 turns the waste on cell 1 back into the stock. Its bottom card, the spade 2,
		// ends on top of cell 0.
		game.useHelper(0);
		assertEquals(c(0, 2), BaseGame.cells[0].value());
		assertEquals(0, BaseGame.cells[1].count);
		assertFalse(BaseGame.leftHelperOn);
		game.useHelper(1);
		assertEquals(3, select(game, 29));
	}

	@Test
	public void triPeaksWinsWhenThePeaksAreClear() {
		play(14);
		clear();
		assertEquals(14, GameConfig.selectedLevel);
		int wins = StatsMenu.winCounts[14];
		set(1, c(2, 5));
		set(24, c(3, 6));
		Phone.press('5');
		Phone.run(800);
		assertTrue(BaseGame.gameWon);
		assertEquals(5, GameConfig.state);
		assertEquals(wins + 1, StatsMenu.winCounts[14]);
		assertEquals(1, StatsMenu.wonWithoutHelpers[14]);
	}

	@Test
	public void triPeaksPlaysARankAwayTurnsUpFreedCardsAndWildPlaysAny() {
		BaseGame game = deal(new PuzzleLevelThirteen());
		set(1, c(0, 13));
		set(11, c(3, 2) | 64);
		set(20, c(1, 1));
		set(21, c(2, 5));
		run(game);
		select(game, 21);
		assertEquals(1, BaseGame.cells[21].count);
		select(game, 20);
		assertEquals(c(1, 1), BaseGame.cells[1].value());
		// The diamond 5 is not one rank from the king and stays put. The heart ace is played onto
		// the king, and the face-down club 2 on cell 11 stays locked until the wild move turns it
		// face up.
		assertTrue(BaseGame.cells[11].locked);
		game.useHelper(1);
		assertEquals(4, select(game, 21));
		assertEquals(c(3, 2), BaseGame.cells[11].value());
		GameConfig.goalTarget = 28;
		assertFalse(game.isLevelComplete(5));
		assertEquals(27, game.progress);
	}

	@Test
	public void acesUpDealsAndDiscardsABeatenCard() {
		play(8);
		Phone.press('5');
		Phone.run(1000);
		assertEquals(44, BaseGame.cells[0].count);
		assertEquals(2, BaseGame.cells[4].count);
		BaseGame game = deal(new PuzzleLevelSeven());
		set(1, c(0, 5));
		set(2, c(0, 1));
		set(3, new int[] { c(1, 9), c(1, 3) });
		// The spade ace stays, because no higher spade beats it. The spade 5 goes to the discards
		// on cell 5, and the heart 3 moves alone into the empty cell 4.
		select(game, 2);
		assertEquals(1, BaseGame.cells[2].count);
		select(game, 1);
		select(game, 3);
		select(game, 4);
		assertEquals(c(1, 3), BaseGame.cells[4].value());
		assertEquals(0, select(game, 4));
		game.useHelper(1);
		select(game, 2);
		assertEquals(4, select(game, 3));
		assertEquals(3, BaseGame.cells[5].count);
		set(5, new int[47]);
		set(1, c(3, 1));
		set(2, c(3, 2));
		// Cell 5 is padded to 47 entries, so discarding the club 2, beaten by the club ace, ends
		// the game as won.
		game.resetState(0);
		assertEquals(3, select(game, 2));
	}
}
