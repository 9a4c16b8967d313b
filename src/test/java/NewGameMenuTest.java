import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: Play opens the new game menu; the right soft key, # and Menu return to the main menu. */
public class NewGameMenuTest {
	@Test
	public void opensFromPlayAndEachWayBackReturnsToMainMenu() throws Exception {
		Phone.toMainMenu();
		int[][] waysBack = { { Phone.SOFT_RIGHT }, { Phone.POUND },
			{ Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE } };
		for (int[] keys : waysBack) {
			Phone.press(Phone.FIRE);
			Phone.waitFor(() -> Phone.at(Phone.GAME));
			assertEquals(0, Phone.number("gameState"));
			assertArrayEquals(new byte[] { 11, 12, 13, 2 }, (byte[]) Phone.value("menuItems"));
			for (int key : keys) {
				Phone.press(key);
			}
			Phone.waitFor(() -> Phone.at(Phone.MAIN_MENU));
		}
	}
}
