/*
 * Checks Klondike, Canfield and Yukon two ways: start plays a quick-play position with its rules
 * read and returns the cards per cell for comparison with the expected deal, while the other tests
 * deal a level directly, overwrite cells with set and drive moves with select, pick and handleKey.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Klondike, Canfield and Yukon: quick play through the program, and the rules that can break. */
public class GamesATest extends Phone {
	private static final Cell[] cells() {
		return BaseGame.cells;
	}

	/** Starts quick play position index, its rules read; gives the cards per cell. */
	private static int[] start(int index) {
		play(index);
		int[] counts = new int[cells().length];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = cells()[i].count;
		}
		return counts;
	}

	@Test
	public void klondikeDealsSevenPilesAndRedealsTheWaste() {
		// 24 in the stock and 1 to 7 on the piles make 52; bit 64 marks a face-down card, here the
		// second from the top of the seven-card pile.
		assertArrayEquals(new int[] {24, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7}, start(0));
		assertEquals(64, cells()[12].values[5] & 64);
		Phone.press('2');
		Phone.press('5');
		Phone.run(500);
		assertEquals(1, cells()[1].count);
		Phone.command(66666);
		Phone.press('5');
		assertEquals(24, cells()[0].count);
		assertEquals(1, GameConfig.usedHelpers);
	}

	@Test
	public void canfieldDealsAReserveAndTheFirstFoundationCard() {
		// 34 stock, 13 reserve, one foundation card and four single cards make 52; only the
		// reserve's top card is face up.
		assertArrayEquals(new int[] {34, 0, 13, 1, 0, 0, 0, 1, 1, 1, 1}, start(4));
		assertEquals(0, cells()[2].value() & 64);
		assertEquals(64, cells()[2].values[11] & 64);
		Phone.press('2');
		Phone.press('5');
		Phone.run(500);
		assertEquals(33, cells()[0].count);
	}

	@Test
	public void yukonDealsEverythingAndDigsABottomCardUp() {
		assertArrayEquals(new int[] {0, 0, 0, 0, 0, 1, 6, 7, 8, 9, 10, 11}, start(9));
		assertEquals(64, cells()[11].values[5] & 64);
		assertEquals(0, cells()[11].values[6] & 64);
		int bottom = cells()[6].values[0];
		Phone.command(66666);
		Phone.press('5');
		Phone.press('5');
		Phone.run(500);
		// Dig brings the bottom card to the top with bit 64 cleared, hence bottom & 63, and the
		// helper switches off.
		assertEquals(bottom & 63, cells()[6].value());
		assertFalse(BaseGame.leftHelperOn);
	}

	@Test
	public void klondikeTakesOnlyAKingOnAGapAndIsWonOnTheFoundations() {
		BaseGame game = deal(new PuzzleLevelZero());
		set(6, new int[] {29});
		set(7, new int[] {64 | 5, 12});
		set(8, new int[] {60});
		// Holding 60, rank 60 & 15 = 12, pile 9 stays locked, so the card stays held until pile 6
		// and its King 29 take it.
		select(game, 8);
		assertTrue(cells()[9].locked);
		select(game, 9);
		assertEquals(1, BaseGame.pendingCell.count);
		select(game, 6);
		assertEquals(60, cells()[6].value());
		game.useHelper(1);
		select(game, 7);
		assertFalse(cells()[9].locked);
		select(game, 9);
		assertEquals(12, cells()[9].value());
		assertFalse(BaseGame.rightHelperOn);
		for (int i = 0; i < 52; i++) {
			// Suit sits in bits 4 and up, rank in the low four: i = 51 gives 3 << 4 | 13 = 61, the
			// King that count-- takes off and set puts on the waste.
			cells()[2 + i / 13].add(i / 13 << 4 | i % 13 + 1);
		}
		GameConfig.goalTarget = 40;
		assertTrue(game.isLevelComplete(5));
		cells()[5].count--;
		set(1, new int[] {61});
		assertFalse(game.isLevelComplete(11));
		game.handleKey('3', 0);
		assertEquals(3, select(game, 12));
		assertTrue(game.isLevelComplete(11));
	}

	@Test
	public void canfieldWrapsKingsAndAcesAndFillsGapsFromTheReserve() {
		BaseGame game = deal(new PuzzleLevelFour());
		for (int r = 7; r <= 13; r++) {
			// Ranks 7 to 13 of the suit in bit 4 fill cell 3, so card 17, that suit's Ace, goes
			// onto its King.
			cells()[3].add(16 | r);
		}
		set(2, new int[] {9});
		set(7, new int[] {49});
		set(8, new int[] {45});
		set(9, new int[] {17});
		set(10, new int[] {7, 37});
		select(game, 9);
		select(game, 3);
		assertEquals(17, cells()[3].value());
		assertEquals(9, cells()[9].value());
		select(game, 8);
		select(game, 7);
		assertEquals(45, cells()[7].value());
		assertEquals(0, cells()[8].count);
		select(game, 10);
		assertTrue(cells()[9].locked);
		select(game, 8);
		assertEquals(37, cells()[8].value());
		game.handleKey('3', 0);
		select(game, 0);
		assertEquals(7, cells()[4].value());
	}

	@Test
	public void yukonMovesAnyFaceUpCardWithThoseOnItAndIsLostWhenOnlySwapsAreLeft() {
		BaseGame game = deal(new PuzzleLevelEight());
		set(5, new int[] {64 | 50, 39, 12, 20});
		set(6, new int[] {56});
		set(7, new int[] {28});
		game.update(100);
		pick(game, 5, 1);
		assertTrue(cells()[8].locked);
		select(game, 6);
		assertEquals(4, cells()[6].count);
		assertEquals(50, cells()[5].value());
		GameConfig.usedHelpers = 3;
		set(5, new int[] {24, 7});
		set(6, new int[] {40});
		set(7, new int[0]);
		pick(game, 5, 1);
		// With three helpers used and only swaps left, select returns 4, the lost result.
		assertEquals(4, select(game, 6));
	}
}
