import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Job 1: loading, the fade-in of asset 0, the logo screen and the main menu, each in time. */
public class StartTest {
	@Test
	public void fadesInThenShowsLogoThenMenuWithoutKeys() throws Exception {
		Phone.start();
		Phone.waitFor(() -> Phone.at(Phone.PROGRESS));
		// the palette is rewritten tick by tick, so the picture brightens in steps
		Set<Integer> shades = new HashSet<Integer>();
		while (Phone.number("stage") == 1) {
			Phone.nextFrame();
			shades.add(Phone.pixel(120, 160));
		}
		assertTrue(shades.size() > 4);
		long shown = System.currentTimeMillis();

		Phone.waitFor(() -> Phone.number("screen") == Phone.LOGOS);
		assertTrue(System.currentTimeMillis() - shown > 4500);
		// the logo stands centred over the background
		Phone.waitFor(() -> Phone.at(Phone.LOGOS) && Phone.pixel(120, 160) != Phone.pixel(120, 10));
		long logo = System.currentTimeMillis();

		Phone.waitFor(() -> Phone.at(Phone.MAIN_MENU));
		assertTrue(System.currentTimeMillis() - logo > 2500);
	}
}
