/**
 * Records a board position and the player who took it.
 */
public class Move {
	public byte position = -1;
	private byte player = 0;
	
	public Move (byte position, byte player) {
		this.position = position;
		this.player = player;
	}
	
	public byte getPlayer() { return this.player; }
}
