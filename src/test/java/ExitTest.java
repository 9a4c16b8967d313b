import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 9: Exit ends the MIDlet: the game loop stops and the emulator is told it is destroyed. */
public class ExitTest {
	@Test
	public void exitStopsTheLoopAndDestroysTheMidlet() throws Exception {
		Phone.toMainMenu();
		Thread loop = (Thread) Phone.value("gameThread");
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.send(Phone.FIRE);
		loop.join(5000);
		assertTrue(Game.isQuitting());
		assertFalse(Game.isRunning());
		assertFalse(loop.isAlive());
		assertNotSame(Phone.game, MIDletBridge.getCurrentMIDlet());
	}
}
