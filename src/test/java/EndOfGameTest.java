import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Job 8: a line or a full board ends the game with its result; keys then leave it. */
public class EndOfGameTest {
	static void twoPlayers(String keys) throws Exception {
		Phone.choose(2);
		for (char key : keys.toCharArray()) {
			Phone.move(key);
		}
	}

	@Test
	public void lineOrFullBoardEndsTheGame() throws Exception {
		Phone.toMainMenu();
		Phone.press(Phone.FIRE);
		twoPlayers("1425");
		assertEquals(1, Phone.number("gameState"));
		int board = Phone.pixel(2, 160);
		Phone.move('3');
		assertEquals(3, Phone.number("gameState"));
		assertEquals(0, Phone.number("winner"));
		// the result slides in over its banner (theme 0), not a black band
		Phone.waitFor(() -> System.currentTimeMillis() - (Long) Phone.value("transitionStart") > 550
			&& System.currentTimeMillis() - (Long) Phone.value("lastMoveTime") > 650);
		Phone.nextFrame();
		assertNotEquals(board, Phone.pixel(2, 160));
		assertNotEquals(0, Phone.pixel(2, 160));
		Phone.press(Phone.FIRE);
		assertEquals(0, Phone.number("gameState"));

		twoPlayers("123546879");
		assertEquals(3, Phone.number("gameState"));
		assertEquals(2, Phone.number("winner"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> Phone.at(Phone.MAIN_MENU));

		// # leaves a game in progress too
		Phone.press(Phone.FIRE);
		twoPlayers("1");
		Phone.move(Phone.POUND);
		Phone.waitFor(() -> Phone.at(Phone.MAIN_MENU));
	}
}
