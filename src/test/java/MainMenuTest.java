import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Job 2: the main menu's items, its moving choice, the highlight font and taking an item. */
public class MainMenuTest {
	static boolean orange(int rgb) {
		return (rgb >> 16) > 0xC0 && (rgb >> 8 & 0xFF) < 0xA0 && (rgb & 0xFF) < 0x60;
	}

	/** Whether a line of the menu, counted from its title, shows text in the highlight colour. */
	static boolean highlighted(int line) throws Exception {
		int height = ((short[][]) Phone.value("fontMetrics"))[1][3];
		int top = Phone.number("menuY") + height * line + height / 2;
		for (int y = top; y < top + height; y++) {
			for (int x = 60; x < 180; x++) {
				if (orange(Phone.pixel(x, y))) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void arrowsAndDigitsMoveTheChoiceAndKeysTakeIt() throws Exception {
		Phone.toMainMenu();
		assertEquals(2, Phone.number("menuTitleId"));
		assertArrayEquals(new byte[] { 4, 16, 7 }, (byte[]) Phone.value("menuItems"));
		assertEquals(0, Phone.number("softKeyLeft"));
		Phone.waitFor(() -> highlighted(1) && !highlighted(2));
		// the settled cross and nought stand in the corners, over the background
		assertNotEquals(Phone.pixel(120, 30), Phone.pixel(10, 10));
		assertNotEquals(Phone.pixel(120, 30), Phone.pixel(230, 310));

		int[][] steps = { { Phone.DOWN, 1 }, { '8', 2 }, { Phone.DOWN, 2 }, { Phone.UP, 1 },
			{ '2', 0 }, { Phone.UP, 0 }, { '8', 1 } };
		for (int[] step : steps) {
			Phone.press(step[0]);
			assertEquals(step[1], Phone.number("menuSelection"));
		}
		Phone.waitFor(() -> highlighted(2) && !highlighted(1));

		Phone.press(Phone.SOFT_LEFT);
		assertEquals(16, Phone.number("menuTitleId"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press('5');
		assertEquals(2, Phone.number("menuTitleId"));
	}
}
