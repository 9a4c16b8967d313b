import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts Game in MicroEmulator without a window, as its host runs it, and presses the keys a
 * phone sends. Game keeps its state in statics and starts once per JVM, so every test class
 * that starts it runs in a JVM of its own (surefire's reuseForks is off).
 */
public class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, POUND = '#';
	/** Game's screens. */
	static final int PROGRESS = 1, LOGOS = 2, MAIN_MENU = 3, GAME = 4;

	static Game game;
	static Game.GameCanvas canvas;

	static void start() throws Exception {
		if (game != null) {
			return;
		}
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
			"--resizableDevice", "240", "320", "Game" });
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Game
			&& Game.getDisplay((Game) MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
		game = (Game) MIDletBridge.getCurrentMIDlet();
		canvas = (Game.GameCanvas) Game.getDisplay(game).getCurrent();
	}

	/** Starts the MIDlet and skips the start screens with a key each. */
	static void toMainMenu() throws Exception {
		start();
		waitFor(() -> at(PROGRESS));
		press(FIRE);
		waitFor(() -> at(LOGOS));
		press(FIRE);
		waitFor(() -> at(MAIN_MENU));
	}

	/** The screen is shown and past its loading stage, so it takes keys. */
	static boolean at(int screen) throws Exception {
		return number("screen") == screen && number("stage") == 1;
	}

	static void send(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	/** Presses and releases a key, then waits until the frame that took it has ended. */
	static void press(int key) throws Exception {
		send(key);
		waitFor(() -> Game.getKeyState()[0] == 0);
		nextFrame();
	}

	/** Waits until the frame under way, ticked and painted, has ended. */
	static void nextFrame() throws Exception {
		long frameEnd = Game.getFrameEnd();
		waitFor(() -> Game.getFrameEnd() != frameEnd);
	}

	/** Waits until the previous move's 600 ms have passed, then presses a key. */
	static void move(int key) throws Exception {
		waitFor(() -> System.currentTimeMillis() - ((Long) value("lastMoveTime")) > 650);
		press(key);
	}

	/** On the new game menu, moves the choice down to an item and takes it. */
	static void choose(int item) throws Exception {
		waitFor(() -> at(GAME));
		while (number("menuSelection") < item) {
			press(DOWN);
		}
		press(FIRE);
	}

	static Object value(String name) throws Exception {
		Field field = Game.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(game);
	}

	static void set(String name, Object value) throws Exception {
		Field field = Game.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(game, value);
	}

	static int number(String name) throws Exception {
		return ((Number) value(name)).intValue();
	}

	static Object call(String name) throws Exception {
		Method method = Game.class.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(game);
	}

	/** The cells of the board as players, the animation bit taken off. */
	static byte[] board() throws Exception {
		return Game.maskBoard((byte[]) value("board"));
	}

	static int count(byte player) throws Exception {
		int n = 0;
		for (byte cell : board()) {
			n += cell == player ? 1 : 0;
		}
		return n;
	}

	/** The colour that the phone's screen shows at (x, y), as 0xRRGGBB. */
	static int pixel(int x, int y) {
		Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for the game");
			}
			Thread.sleep(10);
		}
	}
}
