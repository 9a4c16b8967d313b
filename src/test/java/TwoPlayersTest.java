import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: two players take turns by keys, the top line naming whose turn it is. */
public class TwoPlayersTest {
	@Test
	public void playersTakeTurns() throws Exception {
		Phone.toMainMenu();
		Phone.press(Phone.FIRE);
		Phone.choose(2);
		assertEquals("Player 1 (X)", Phone.call("describeTurn"));
		Phone.move('1');
		assertEquals("Player 2 (O)", Phone.call("describeTurn"));
		Phone.move('2');
		assertEquals("Player 1 (X)", Phone.call("describeTurn"));
		Phone.move(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertArrayEquals(new byte[] { 1, 2, 0, 0, 0, 1, 0, 0, 0 }, Phone.board());
	}
}
