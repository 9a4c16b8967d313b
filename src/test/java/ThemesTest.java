import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 3: a theme taken is applied, saved in the record store "opt" and opened with next time. */
public class ThemesTest {
	static byte[] record() throws Exception {
		RecordStore store = RecordStore.openRecordStore("opt", true);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	@Test
	public void themeIsAppliedSavedAndLoadedOnStart() throws Exception {
		Phone.toMainMenu();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertArrayEquals(new byte[] { 17, 18, 1 }, (byte[]) Phone.value("menuItems"));
		assertEquals(0, Phone.number("menuSelection"));
		Object board = Phone.value("boardImage");
		Object font = ((Object[]) Phone.value("fontImages"))[1];

		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.number("theme"));
		assertEquals(2, Phone.number("menuTitleId"));
		assertNotSame(board, Phone.value("boardImage"));
		assertNotSame(font, ((Object[]) Phone.value("fontImages"))[1]);
		Phone.waitFor(() -> Phone.pixel(120, 30) == 0);
		assertEquals(1, record()[1]);

		// Back, chosen on the current theme's line, keeps it and returns to the main menu
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.number("menuSelection"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(2, Phone.number("menuTitleId"));
		assertEquals(1, Phone.number("theme"));
		// the game's screens stay black, also after the main menu is entered again
		int[][] steps = { { Phone.FIRE, Phone.GAME }, { Phone.POUND, Phone.MAIN_MENU },
			{ Phone.FIRE, Phone.GAME } };
		for (int[] step : steps) {
			Phone.press(step[0]);
			Phone.waitFor(() -> Phone.at(step[1]));
		}
		Phone.nextFrame();
		assertEquals(0, Phone.pixel(120, 5));

		// the next start: what it reads as a new process has it, then the start screens again
		Phone.set("theme", (byte) -1);
		Phone.set("options", new byte[3]);
		Phone.set("cachedScreen", -2);
		Phone.set("pendingScreen", (byte) 0);
		Phone.waitFor(() -> Phone.at(Phone.PROGRESS));
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.at(Phone.LOGOS));
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.at(Phone.MAIN_MENU));
		assertEquals(1, Phone.number("theme"));
	}

	@Test
	public void recordOfWrongLengthIsReplacedByZeros() throws Exception {
		Phone.start();
		byte[] wrong = { 1, 1 };
		RecordStore store = RecordStore.openRecordStore("opt", true);
		if (store.getNumRecords() == 0) {
			store.addRecord(wrong, 0, 2);
		} else {
			store.setRecord(1, wrong, 0, 2);
		}
		store.closeRecordStore();
		Game.loadOptions();
		assertArrayEquals(new byte[3], (byte[]) Phone.value("options"));
		assertArrayEquals(new byte[3], record());
	}
}
