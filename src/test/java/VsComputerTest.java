import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: you play crosses by digit or cursor; the computer answers and blocks your line. */
public class VsComputerTest {
	@Test
	public void computerAnswersRefusesOccupiedCellAndBlocks() throws Exception {
		Phone.toMainMenu();
		Phone.press(Phone.FIRE);
		Phone.choose(0);
		assertEquals(1, Phone.number("gameState"));
		assertEquals("Player (X)", Phone.call("describeTurn"));

		Phone.press('6');
		assertEquals(1, Phone.board()[5]);
		long placed = (Long) Phone.value("lastMoveTime");
		assertEquals("Computer (O)", Phone.call("describeTurn"));
		Phone.waitFor(() -> Phone.count((byte) 2) == 1);
		assertTrue((Long) Phone.value("lastMoveTime") - placed >= 600);
		int computer = 0;
		while (Phone.board()[computer] != 2) {
			computer++;
		}

		// its cell is refused and the turn stays
		byte[] before = Phone.board();
		Phone.move('1' + computer);
		assertArrayEquals(before, Phone.board());
		assertEquals("Player (X)", Phone.call("describeTurn"));

		// by cursor, a second cross in line with the first, where blocking still saves the computer
		boolean middle = computer != 3 && computer != 4 && computer != 6 && computer != 7;
		int cross = middle ? 3 : 2;
		int[] keys = middle ? new int[] { Phone.LEFT } : new int[] { Phone.UP, Phone.RIGHT };
		for (int key : keys) {
			Phone.move(key);
		}
		assertEquals(cross, Phone.number("cursorCell"));
		// its highlight stands on that cell, also where the board is wider than a 176 px screen
		Phone.set("boardDrawX", -32);
		Phone.nextFrame();
		Phone.nextFrame();
		short[] cell = ((short[][]) Phone.value("cellPositions"))[0];
		int y = Phone.number("boardDrawY") + cell[cross * 2 + 1];
		assertEquals(0xFFFF60, Phone.pixel(-32 + cell[cross * 2] + 10, y - 10));
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.board()[cross]);
		int block = middle ? 4 : 8;
		Phone.waitFor(() -> Phone.board()[block] == 2);
	}

	@Test
	public void searchBlocksTheLineAboutToBeCompleted() throws Exception {
		Phone.start();
		byte[] board = { 1, 1, 0, 0, 2, 0, 0, 0, 0 };
		assertEquals(2, Phone.game.searchBestMove(board, new Move((byte) 1, (byte) 1), (byte) 2).position);
	}
}
