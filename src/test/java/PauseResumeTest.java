import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 10: paused, the game neither ticks nor takes keys; shown again, it goes on. */
public class PauseResumeTest {
	@Test
	public void pauseStopsTicksAndDropsKeysUntilShownAgain() throws Exception {
		Phone.toMainMenu();
		MIDletBridge.getMIDletAccess(Phone.game).pauseApp();
		int frames = Phone.number("idleFrames");
		Phone.send(Phone.DOWN);
		Thread.sleep(300);
		assertEquals(frames, Phone.number("idleFrames"));

		Phone.canvas.showNotify();
		Phone.nextFrame();
		Phone.nextFrame();
		assertEquals(0, Phone.number("menuSelection"));
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.number("menuSelection"));
	}
}
