/**
 * Models a tic-tac-toe position as a node in a game tree, holding a nine-cell board and the move
 * that produced it. expandNext yields one child per call, resuming from saved row and column
 * fields, and returns null once no empty cell remains.
 */
public class GameNode {
	private byte[]		cells;
	private byte		startRow = 0;
	private byte		startCol = 0;
	private Boolean		terminalCache = null;
	private Move		move = null;
	private GameNode[]	children = new GameNode[9];
	private byte		childCount = 0;
	public byte			score = 0;
	
	public GameNode (byte[] board, Move previousMove) {
		this.cells = board;
		this.move = previousMove;
	}
	
	public Move getMove() {
		return this.move;
	}
	
	public byte getPlayer() {
		// With no previous move, player 2 moves first; otherwise the turn alternates.
		return (this.move == null ? (byte) 2 : Game.opponentOf(this.move.getPlayer()));
	}
	
	public boolean isTerminal() {
		if (this.terminalCache == null) {
			// Before expandNext sets the cache, terminal status is recomputed on every call.
			return(Game.isBoardFull(this.cells) || 
					Game.hasWinningLine(this.cells, (byte) 2) || 
					Game.hasWinningLine(this.cells, (byte) 1));
		} else {
			return this.terminalCache.booleanValue();
		}
	}
	
	public byte evaluate (byte forPlayer) {
		if (Game.hasWinningLine(this.cells, forPlayer)) { return 127; }
		if (Game.hasWinningLine(this.cells, Game.opponentOf(forPlayer))) { return -128; }
		return 0;
	}
	
	public GameNode expandNext () {
		boolean firstRow = true;
		for (byte currentRow = startRow; currentRow < 3; currentRow++) {
			for (byte currentCol = ((firstRow) ? this.startCol : 0); 
				currentCol < 3; currentCol++ ) {
					// Column-major indexing: row 1, column 2 gives 1 + 3*2 = 7.
					byte position = (byte)(currentRow + (3 * currentCol));
					Move thisMove = new Move(position, getPlayer());
					if (cells[position] == 0) {
						byte[] boardCopy = Game.maskBoard(cells);
						boardCopy[position] = getPlayer();
						GameNode newChild = new GameNode(boardCopy, thisMove);
						children[childCount++] = newChild;
						// Saves the cell after this one so the next call resumes there, wrapping
						// to the next row after column 2.
						if (currentCol >= 2) {
							this.startRow = (byte)(currentRow + 1);
							this.startCol = 0;
						} else {
							this.startRow = currentRow;
							this.startCol = (byte)(currentCol + 1);
						}
						terminalCache = new Boolean(false);
						return newChild;
					}
			}
			firstRow = false;
		}
		terminalCache = new Boolean(true);
		return null;
	}
}
