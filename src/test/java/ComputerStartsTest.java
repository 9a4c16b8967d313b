/*
 * Checks by key presses that, with the computer starting, a computer cross comes first, then your
 * nought, then its next cross.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: with Computer starts, the computer plays crosses first and you noughts. */
public class ComputerStartsTest {
	@Test
	public void computerPlacesACrossThenYouANought() throws Exception {
		Phone.toMainMenu();
		Phone.press(Phone.FIRE);
		Phone.choose(1);
		Phone.waitFor(() -> Phone.count((byte) 1) == 1);
		assertEquals("Player (O)", Phone.call("describeTurn"));
		// Only one cross stands, so cell 1 is free whenever cell 0 is taken.
		int free = Phone.board()[0] == 0 ? 0 : 1;
		Phone.move('1' + free);
		assertEquals(2, Phone.board()[free]);
		assertEquals("Computer (X)", Phone.call("describeTurn"));
		Phone.waitFor(() -> Phone.count((byte) 1) == 2);
	}
}
