/*
 * Checks ChessEngine's move rules and search on hand-set boards; set writes piece codes straight
 * into board as square, code pairs without touching the position hash.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ChessEngineTest
{
	final ChessEngine engine = new ChessEngine(new Rc4Generator(null, new byte[] {1}));

	void set(int side, int... pieces)
	{
		engine.board = new byte[90];
		engine.side = side;
		for (int i = 0; i < pieces.length; i += 2)
			engine.board[pieces[i]] = (byte) pieces[i + 1];
	}

	@Test
	public void opening()
	{
		assertEquals(44, engine.legal());
		assertFalse(engine.inCheck());
	}

	@Test
	public void rules()
	{
		// kings at (4,9) and (3,0); a horse at (4,5) with its upper leg blocked; an elephant at (6,9) with
		// one eye blocked; a cannon at (0,5) below a screen at (0,3) and a black rook at (0,0)
		set(0, 85, 1, 3, 9, 49, 4, 40, 7, 87, 3, 79, 5, 45, 6, 27, 15, 0, 13);
		assertFalse(engine.legal(49 << 8 | 30));
		assertTrue(engine.legal(49 << 8 | 38));
		assertFalse(engine.legal(87 << 8 | 71));
		assertTrue(engine.legal(87 << 8 | 67));
		assertTrue(engine.legal(45 << 8 | 0));
		assertFalse(engine.legal(45 << 8 | 27));
		assertFalse(engine.legal(85 << 8 | 84));
		assertTrue(engine.legal(85 << 8 | 76));
		// the king at (4,8) may not step next to a horse's reach, a screened cannon's line or a pawn's front
		set(0, 76, 1, 5, 9, 64, 12, 32, 14, 50, 7, 58, 15);
		assertFalse(engine.legal(76 << 8 | 75));
		assertFalse(engine.legal(76 << 8 | 77));
		assertFalse(engine.legal(76 << 8 | 67));
		assertTrue(engine.legal(76 << 8 | 85));
	}

	@Test
	public void givesMateInOne()
	{
		set(1, 85, 1, 3, 9, 72, 13, 8, 13);
		// Black rooks on (0,8) and (8,0) face red's king at (4,9); a depth-2 search must find the
		// mate.
		engine.make(engine.search(2));
		assertTrue(engine.inCheck());
		assertEquals(0, engine.legal());
	}

	@Test
	public void takesHangingRook()
	{
		set(1, 86, 1, 3, 9, 36, 5, 19, 12);
		// The black horse at (1,2) takes the red rook at (0,4).
		assertEquals(19 << 8 | 36, engine.search(2));
	}

	@Test
	public void repetitionIsDraw()
	{
		// a rook down, black takes the move back to the starting position, a draw
		set(0, 86, 1, 3, 9, 81, 5, 8, 12);
		engine.make(81 << 8 | 72);
		engine.make(8 << 8 | 25);
		engine.make(72 << 8 | 81);
		// The hashes match because the XOR of keys returns to its earlier value when the board
		// does, even though set never filled position in.
		assertEquals(25 << 8 | 8, engine.search(2));
	}
}
