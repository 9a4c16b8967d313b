/*
 * Checks Game's static rules and the resource bank without pressing keys: winning lines, a full
 * board, applying moves, opponents, search-node expansion and asset slicing. Boards are 9-byte
 * arrays, 0 empty, 1 crosses, 2 noughts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

/** The rules that the games rest on, and the resource bank that every screen loads from. */
public class RulesTest {
	/**
	 * The eight winning lines as cell indices, cells numbered 0 to 8 row by row.
	 */
	static final int[][] LINES = { { 0, 1, 2 }, { 3, 4, 5 }, { 6, 7, 8 }, { 0, 3, 6 }, { 1, 4, 7 },
		{ 2, 5, 8 }, { 0, 4, 8 }, { 2, 4, 6 } };

	@Test
	public void everyRowColumnAndDiagonalWinsOnlyForItsPlayer() {
		for (int[] line : LINES) {
			byte[] board = new byte[9];
			for (int cell : line) {
				board[cell] = 2;
			}
			assertTrue(Game.hasWinningLine(board, (byte) 2));
			assertFalse(Game.hasWinningLine(board, (byte) 1));
			// A cross in the line's middle cell breaks the noughts' line.
			board[line[1]] = 1;
			assertFalse(Game.hasWinningLine(board, (byte) 2));
		}
		// a piece still animating counts for its player
		assertTrue(Game.hasWinningLine(new byte[] { 5, 1, 5, 0, 0, 0, 0, 0, 0 }, (byte) 1));
		// 5 and 6 are crosses and noughts still animating, so the 6, 2, 6 on the 2-4-6 diagonal
		// must count as a noughts line.
		assertTrue(Game.hasWinningLine(new byte[] { 0, 0, 6, 0, 2, 0, 6, 0, 0 }, (byte) 2));
		// a full board with no line
		assertFalse(Game.hasWinningLine(new byte[] { 1, 2, 1, 1, 2, 2, 2, 1, 1 }, (byte) 1));
	}

	@Test
	public void boardIsFullOnlyWithoutEmptyCells() {
		// The 5 is an animating cross, so that cell counts as filled.
		assertTrue(Game.isBoardFull(new byte[] { 1, 2, 1, 1, 2, 2, 2, 1, 5 }));
		assertFalse(Game.isBoardFull(new byte[] { 1, 2, 1, 1, 0, 2, 2, 1, 1 }));
	}

	@Test
	public void moveIsAppliedOnlyToAnEmptyCell() {
		byte[] board = { 0, 2, 0, 0, 0, 0, 0, 0, 0 };
		// Position -1 is off the board and cell 1 is taken, so both are refused and the board
		// stays as it was.
		assertFalse(Game.applyMove(board, new Move((byte) -1, (byte) 1)));
		assertFalse(Game.applyMove(board, new Move((byte) 1, (byte) 1)));
		assertArrayEquals(new byte[] { 0, 2, 0, 0, 0, 0, 0, 0, 0 }, board);
		assertTrue(Game.applyMove(board, new Move((byte) 8, (byte) 5)));
		assertEquals(5, board[8]);
	}

	@Test
	public void opponentIsOnlyForCrossesAndNoughts() {
		assertEquals(2, Game.opponentOf((byte) 1));
		assertEquals(1, Game.opponentOf((byte) 2));
		for (byte player : new byte[] { 0, 3, 5, 6 }) {
			try {
				Game.opponentOf(player);
				fail("opponent of " + player);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void nodeExpandsEachEmptyCellOnceThenIsTerminal() {
		// Empty cells are 2, 5 and 7, which the loop must see exactly once each; every child's
		// move is by noughts and leaves crosses to play.
		byte[] board = { 1, 2, 0, 1, 2, 0, 2, 0, 1 };
		GameNode root = new GameNode(board, null);
		boolean[] seen = new boolean[9];
		GameNode child;
		while ((child = root.expandNext()) != null) {
			int cell = child.getMove().position;
			assertFalse(seen[cell]);
			seen[cell] = true;
			assertEquals(2, child.getMove().getPlayer());
			assertEquals(1, child.getPlayer());
		}
		assertArrayEquals(new boolean[] { false, false, true, false, false, true, false, true, false }, seen);
		// Expansion leaves the root's array untouched.
		assertArrayEquals(new byte[] { 1, 2, 0, 1, 2, 0, 2, 0, 1 }, board);
		assertNull(root.expandNext());
		assertTrue(root.isTerminal());
	}

	@Test
	public void assetIsTheBytesBetweenTheEndsOfItsNeighbours() throws Exception {
		byte[] bank = read("/r");
		// r.o holds each asset's end offset as a big-endian int, so asset 0 spans 0 to first and
		// asset 1 first to second.
		DataInputStream ends = new DataInputStream(RulesTest.class.getResourceAsStream("/r.o"));
		int first = ends.readInt(), second = ends.readInt();
		ImageBank images = new ImageBank();
		assertArrayEquals(Arrays.copyOfRange(bank, 0, first), images.getImageData(0));
		assertArrayEquals(Arrays.copyOfRange(bank, first, second), images.getImageData(1));
	}

	static byte[] read(String resource) throws Exception {
		InputStream in = RulesTest.class.getResourceAsStream(resource);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies in 4096-byte chunks until the stream reports its end.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
