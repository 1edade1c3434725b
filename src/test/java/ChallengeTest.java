/*
 * Drives the challenge list through the Phone harness: start clears the saved-game and
 * last-challenge state, opens the list from the main menu, moves with the given keys and starts
 * the level, and finish confirms the popup and result screen to get back to the list. Tests put
 * cards into cells or set the clock to force a win or a time-out, then check what is collected and
 * what Resources.load reads back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The challenges chosen in MenuScreen and played through GameConfig, and their goal and time rules. */
public class ChallengeTest extends Phone {
	/** Opens the challenges from the main menu, presses keys there and starts the chosen one. */
	private static MainCanvas start(String keys) {
		MainCanvas canvas = Phone.start();
		// With no saved games and no last challenge nothing is offered to resume; an intro mask of
		// -1 has every bit set.
		Resources.hasSavedGame = Resources.hasSavedTimedGame = false;
		GameConfig.introSeenMask = -1;
		GameConfig.lastLevelChallenge = -1;
		MenuScreen.selectedIndex = 0;
		canvas.openMain();
		choose(1);
		assertEquals(MainCanvas.CHALLENGES, canvas.screen);
		for (int i = 0; i < keys.length(); i++) {
			Phone.press(keys.charAt(i));
			Phone.run(300);
		}
		Phone.paint();
		Phone.press('5');
		Phone.run(200);
		assertEquals(MainCanvas.PATIENCE, canvas.screen);
		assertEquals(2, GameConfig.state);
		return canvas;
	}

	/** Confirms the popup and the result screen. */
	private static void finish(MainCanvas canvas) {
		Phone.command(1);
		Phone.run(3000);
		Phone.paint();
		Phone.command(1);
		Phone.run(100);
		assertEquals(MainCanvas.CHALLENGES, canvas.screen);
	}

	@Test
	public void aMetChallengeCompletesItsGroupAndStaysCollected() {
		// 0xFD lacks only bit 1; winning levelIndex 1 sets it, so the saved and reloaded value is
		// 0xFD | 0x02 = 0xFF.
		GameConfig.collectedBits = new int[] { 0xFD, 0 };
		GameConfig.group0Complete = 0;
		MainCanvas canvas = start("6");
		assertEquals(1, GameConfig.levelIndex);
		assertEquals(5, GameConfig.goalTarget);
		for (int i = 0; i < 5; i++) {
			BaseGame.cells[2 + i].add(0x2B);
		}
		Phone.run(300);
		assertNotNull(GameConfig.popup);
		assertTrue(GameConfig.levelCollected);
		Phone.paint();
		finish(canvas);
		assertEquals(1, GameConfig.group0Complete);
		// The in-memory values are cleared first, so the asserts after load pass only if finish
		// stored the settings record.
		GameConfig.collectedBits = new int[2];
		GameConfig.group0Complete = 0;
		Resources.load();
		assertEquals(0xFF, GameConfig.collectedBits[0]);
		assertEquals(1, GameConfig.group0Complete);
	}

	@Test
	public void aTimedChallengeRunsOut() {
		GameConfig.collectedBits = new int[2];
		MainCanvas canvas = start("66");
		assertEquals(120000, GameConfig.timerLimit);
		// 119900 plus 60 ms stays under the 120000 limit, so there is no popup yet; the next 200
		// ms cross it.
		BaseGame.elapsed = 119900;
		Phone.run(60);
		assertNull(GameConfig.popup);
		Phone.paint();
		Phone.run(200);
		assertNotNull(GameConfig.popup);
		assertTrue(BaseGame.timedOut);
		finish(canvas);
		assertEquals(0, GameConfig.collectedBits[0]);
	}

	@Test
	public void golfWonByItsLastMoveMeetsTheTimedChallenge() {
		GameConfig.collectedBits = new int[2];
		MainCanvas canvas = start("66");
		for (int i = 0; i < 9; i++) {
			BaseGame.cells[i].clear();
			// Cell 1 gets 40 cards, cell 0 gets 11 and cell 5 one, 52 in all, so 52 on cell 1
			// after one key means every card ended there.
			for (int k = 0; k < (i == 1 ? 40 : i == 0 ? 11 : i == 5 ? 1 : 0); k++) {
				BaseGame.cells[i].add(i == 5 ? 0x28 : 7);
			}
		}
		Phone.press('5');
		Phone.run(2000);
		assertEquals(52, BaseGame.cells[1].count);
		assertTrue(GameConfig.levelCollected);
		finish(canvas);
		assertEquals(4, GameConfig.collectedBits[0]);
	}

	@Test
	public void aSavedChallengeIsOfferedFirstAndResumedAfterItsRules() {
		MainCanvas canvas = start("666668");
		assertEquals(13, GameConfig.levelIndex);
		int[] pile = BaseGame.cells[6].getValues();
		Phone.command(9);
		choose(3);
		assertEquals(MainCanvas.CHALLENGES, canvas.screen);
		assertEquals(13, GameConfig.lastLevelChallenge);
		assertEquals(32, MenuScreen.selectedIndex);
		Phone.paint();
		Phone.press('5');
		Phone.run(100);
		assertEquals(13, GameConfig.levelIndex);
		assertEquals(-1, GameConfig.lastLevelChallenge);
		Phone.command(9);
		choose(2);
		readRules();
		Phone.run(100);
		assertEquals(2, GameConfig.state);
		assertTrue(Arrays.equals(pile, BaseGame.cells[6].getValues()));
	}

	@Test
	public void aChallengeWithoutTargetAsksForAWinAndSomeBarTheHelpers() {
		MainCanvas canvas = Phone.start();
		GameConfig.introSeenMask = -1;
		// With goalTarget -1 a freshly dealt game does not reach its goal; softkey 1 then shows -1
		// for 20 and 66666, the command other tests use for the helpers, for 13.
		canvas.startPatience(1, 24);
		GameConfig.goalTarget = -1;
		assertFalse(new PuzzleLevelOne().isGoalReached(24));
		canvas.startPatience(1, 20);
		Phone.run(100);
		assertEquals(-1, Platform.softkeys[1]);
		canvas.startPatience(1, 13);
		Phone.run(100);
		assertEquals(66666, Platform.softkeys[1]);
	}
}
