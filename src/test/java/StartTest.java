import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: loading, the fade-in of asset 0, the logo screen and the main menu, each in time. */
public class StartTest {
	static int brightness(int rgb) {
		return (rgb >> 16) + (rgb >> 8 & 0xFF) + (rgb & 0xFF);
	}

	@Test
	public void fadesInThenShowsLogoThenMenuWithoutKeys() throws Exception {
		Phone.start();
		Phone.waitFor(() -> Phone.at(Phone.PROGRESS));
		Phone.nextFrame();
		int faded = brightness(Phone.pixel(120, 160));
		Phone.waitFor(() -> Phone.number("stage") == 2);
		long shown = System.currentTimeMillis();
		Phone.waitFor(() -> brightness(Phone.pixel(120, 160)) > faded);

		Phone.waitFor(() -> Phone.number("screen") == Phone.LOGOS);
		assertTrue(System.currentTimeMillis() - shown > 4500);
		// the logo stands centred over the background
		Phone.waitFor(() -> Phone.at(Phone.LOGOS) && Phone.pixel(120, 160) != Phone.pixel(120, 10));
		long logo = System.currentTimeMillis();

		Phone.waitFor(() -> Phone.at(Phone.MAIN_MENU));
		assertTrue(System.currentTimeMillis() - logo > 2500);
	}
}
