/*
 * Checks Calculation, Scorpion and La Belle Lucie. Each game is played through the canvas from
 * quick play to its result screen, then tested rule by rule on boards built with lay. lay rewrites
 * whole cells from one flat int array, so a layout can fill several cells and pad others with full
 * runs of ranks. The local deal and play wrap Phone's helpers, adding a layout and a settling run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Calculation, Scorpion and La Belle Lucie: quick play through the program, and their rules. */
public class GamesDTest extends Phone {
	/** Lays groups of cell, n, n cards; a filler group of cell, -n gives ranks 1..n. */
	private static void lay(int[] layout) {
		// The step skips a cell number, a count and that many cards. A filler group with a
		// negative count has no cards after it, hence max(0, …). For example, {2, -12} puts ranks
		// 1 to 12 on cell 2, and {0, 0} just empties cell 0.
		for (int i = 0; i < layout.length; i += Math.max(0, layout[i + 1]) + 2) {
			Cell cell = BaseGame.cells[layout[i]];
			cell.clear();
			for (int j = 0; j < Math.abs(layout[i + 1]); j++) {
				cell.add(layout[i + 1] < 0 ? j % 13 + 1 : layout[i + 2 + j]);
			}
		}
	}

	private static BaseGame deal(BaseGame game, int[] layout) {
		deal(game);
		lay(layout);
		run(game);
		return game;
	}

	/**
	 * Starts quick play position index with its rules read, plays keys and finds count cards on
	 * cell; then on the board layout the keys end plays the last move and the game is lost.
	 */
	private static void play(int index, String keys, int cell, int count, int[] layout, String end) {
		play(index);
		Phone.run(1900);
		int n = 0;
		for (int i = 0; i < BaseGame.cells.length; i++) {
			n += BaseGame.cells[i].count;
		}
		assertEquals(52, n);
		for (int i = 0; i < keys.length(); i++) {
			Phone.press(keys.charAt(i));
		}
		Phone.run(500);
		assertEquals(count, BaseGame.cells[cell].count);
		clear();
		lay(layout);
		GameConfig.usedHelpers = 3;
		for (int i = 0; i < end.length(); i++) {
			Phone.press(end.charAt(i));
		}
		Phone.run(3000);
		// the result screen
		assertTrue(GameConfig.state >= 5);
		Phone.paint();
	}

	@Test
	public void calculationTurnsACardIntoTheHand() {
		play(6, "5", 1, 1, new int[] { 1, 1, c(3, 13), 2, 1, c(0, 1) }, "585");
	}

	@Test
	public void scorpionDealsItsStockOntoTheFirstThreeColumns() {
		play(13, "222225", 1, 8, new int[] { 1, 1, c(0, 5), 2, 1, c(0, 6) }, "8565");
	}

	@Test
	public void laBelleLucieOffersTheMerciAndIsLostWithNoMoveLeft() {
		play(15, "", 0, 0, new int[] { 1, 1, c(0, 1), 5, 2, c(1, 13), c(0, 2) }, "64525");
		// After the Merci has been used, only bit 0 of helperMask is still set.
		assertEquals(1, BaseGame.helperMask);
	}

	@Test
	public void calculationBuildsEachFoundationByItsOwnStep() {
		BaseGame game = deal(new PuzzleLevelSix(), new int[] { 2, 1, c(0, 12), 3, 1, c(1, 12), 4, 1, c(2, 3), 5, 1, c(3, 4),
				0, 1, c(1, 1), 6, 1, c(0, 6), 7, 1, c(2, 10) });
		// Foundation cell 2 starts at a queen and builds by one, so it needs a king and stays
		// locked. Cell 3 builds by two, so its queen takes the ace: 12 + 2 = 14, which wraps to 1.
		select(game, 0);
		select(game, 1);
		assertTrue(BaseGame.cells[2].locked);
		select(game, 3);
		assertEquals(c(1, 1), BaseGame.cells[3].value());
		select(game, 7);
		select(game, 6);
		assertEquals(1, BaseGame.pendingCell.count);
		select(game, 7);
		select(game, 6);
		// Cell 4 starts at a 3 and builds by three, so the spade 6 fits it (3 + 3 = 6).
		select(game, 4);
		assertEquals(c(0, 6), BaseGame.cells[4].value());
		game.useHelper(0);
		run(game);
		assertEquals(c(2, 10), BaseGame.cells[0].value());
		// Cell 0 is emptied, cell 2 gets ranks 1 to 12 and cells 3 to 5 full runs. Only the club
		// king on cell 1 is left to play, 52 cards in all.
		lay(new int[] { 0, 0, 2, -12, 3, -13, 4, -13, 5, -13, 1, 1, c(3, 13) });
		GameConfig.usedHelpers = 3;
		select(game, 1);
		assertEquals(3, select(game, 2));
		assertTrue(game.isLevelComplete(11));
	}

	@Test
	public void scorpionMovesAnyFaceUpCardWithTheCardsOnItAndGivesUpWholeSuits() {
		BaseGame game = deal(new PuzzleLevelTwelve(), new int[] { 1, 4, c(3, 9) | 64, c(1, 5), c(2, 8), c(3, 3), 2, 2, c(3, 13), c(1, 6),
				4, 3, c(2, 2), c(0, 13), c(0, 12), 6, 13, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 3, c(1, 7), c(0, 2), c(2, 11) });
		// The 13 spades laid on cell 6, king down to ace, have already been given up to cell 8 by
		// the time the board settles.
		assertEquals(13, BaseGame.cells[8].count);
		GameConfig.goalTarget = 1;
		assertTrue(game.isLevelComplete(5));
		GameConfig.goalTarget = -1;
		pick(game, 1, 1);
		assertTrue(BaseGame.cells[3].locked);
		select(game, 2);
		assertEquals(5, BaseGame.cells[2].count);
		// The club 9 left on top of cell 1 is shown without bit 64, so moving the cards above it
		// turned it face up.
		assertEquals(c(3, 9), BaseGame.cells[1].value());
		pick(game, 4, 1);
		select(game, 3);
		pick(game, 3, 0);
		assertTrue(BaseGame.cells[4].count == 1 && BaseGame.cells[5].locked);
		select(game, 3);
		select(game, 0);
		assertEquals(c(2, 11), BaseGame.cells[1].value());
		game.useHelper(0);
		pick(game, 1, 0);
		assertEquals(c(3, 9), BaseGame.cells[1].value());
	}

	@Test
	public void laBelleLucieRedealsTwiceBuildsUpInSuitAndTheMerciDigsOutACard() {
		BaseGame game = deal(new PuzzleLevelFourteen(), new int[] { 5, 2, c(0, 2), c(1, 13), 9, 1, c(2, 5) });
		assertEquals(2, game.goal);
		assertEquals(3, BaseGame.cells[5].count);
		game = deal(new PuzzleLevelFourteen(), new int[] { 5, 3, c(0, 3), c(1, 9), c(0, 1), 6, 1, c(0, 2), 7, 1, c(1, 8), 8, 1, c(1, 7) });
		assertEquals(c(0, 1), BaseGame.cells[1].value());
		select(game, 6);
		assertTrue(BaseGame.cells[5].locked);
		select(game, 1);
		select(game, 7);
		select(game, 5);
		assertEquals(c(1, 8), BaseGame.cells[5].value());
		game.useHelper(0);
		pick(game, 5, 0);
		game.handleKey('3', 0);
		run(game);
		assertEquals(c(0, 3), BaseGame.cells[1].value());
		// Foundations 1 to 3 are full and cell 4 lacks only its king, which lies on cell 5. Cell 8
		// is emptied, so one press of 3 wins.
		lay(new int[] { 1, -13, 2, -13, 3, -13, 4, -12, 5, 1, c(0, 13), 8, 0 });
		game.handleKey('3', 0);
		assertEquals(3, run(game));
	}
}
