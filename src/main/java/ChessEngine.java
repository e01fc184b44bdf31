/**
 * Plays xiangqi on a 90-square board: make and undo move pieces, keep an XOR hash in position and
 * stack one Record per move, while generate lists pseudo-legal moves by piece type. legal and
 * search both make each move and drop it if attacked finds the mover's king exposed. search is
 * negamax alpha-beta, scoring leaves with evaluate and repeated positions as draws. Moves are
 * encoded start << 8 | end, and every make must be undone before its level returns.
 */
public final class ChessEngine
{
	static final int KING = 1, ADVISOR = 2, ELEPHANT = 3, HORSE = 4, ROOK = 5, CANNON = 6, PAWN = 7;
	static final int MATE = 10000;
	private static final int[] VALUES = {0, 0, 20, 20, 40, 90, 45, 10};
	/**
	 * Directions 0-3 are the orthogonal steps, with y growing downward, and 4-7 are the diagonals.
	 */
	private static final int[] DX = {0, 0, -1, 1, -1, 1, -1, 1}, DY = {-1, 1, 0, 0, -1, -1, 1, 1};
	private static final byte[] ROW = {ROOK, HORSE, ELEPHANT, ADVISOR, KING, ADVISOR, ELEPHANT, HORSE, ROOK};
	// square y * 9 + x, black at the top; a piece is side * 8 + type, red 0, black 1
	byte[] board;
	int side;
	int position;
	int moves;
	private int ply;
	private int best;
	/**
	 * position is the XOR of the key of each piece on its square.
	 */
	private int[][] keys = new int[16][90];
	private Record[] history = new Record[1024];
	private Lookup[] lists = new Lookup[16];

	ChessEngine(Rc4Generator generator)
	{
		for (int p = 1; p < 16; p++)
			for (int sq = 0; sq < 90; sq++)
				keys[p][sq] = generator.nextInt();
		for (int i = 0; i < history.length; i++)
			history[i] = new Record(this);
		for (int i = 0; i < lists.length; i++)
			lists[i] = new Lookup(this);
		reset();
	}

	void reset()
	{
		board = new byte[90];
		side = position = moves = 0;
		for (int x = 0; x < 9; x++) {
			put(x, ROW[x] + 8);
			put(81 + x, ROW[x]);
			if (x % 2 == 0) {
				put(27 + x, PAWN + 8);
				put(54 + x, PAWN);
			}
		}
		put(19, CANNON + 8);
		put(25, CANNON + 8);
		put(64, CANNON);
		put(70, CANNON);
	}

	private void put(int sq, int p)
	{
		board[sq] = (byte) p;
		position ^= keys[p][sq];
	}

	void make(int mv)
	{
		// The Record saves the captured piece and the old hash so undo restores both without
		// recomputing.
		Record r = history[moves++];
		r.start = mv >> 8;
		r.end = mv & 0xFF;
		r.captured = board[r.end];
		r.position = position;
		int p = board[r.start];
		position ^= keys[p][r.start] ^ keys[p][r.end] ^ keys[r.captured][r.end];
		board[r.end] = (byte) p;
		board[r.start] = 0;
		side ^= 1;
	}

	void undo()
	{
		Record r = history[--moves];
		board[r.start] = board[r.end];
		board[r.end] = r.captured;
		position = r.position;
		side ^= 1;
	}

	static boolean on(int x, int y)
	{
		return x >= 0 && x < 9 && y >= 0 && y < 10;
	}

	private boolean free(int x, int y)
	{
		return on(x, y) && board[y * 9 + x] == 0;
	}

	private void add(Lookup l, int from, int x, int y)
	{
		// Keeps only empty or enemy targets, so callers may pass any square.
		if (on(x, y) && (board[y * 9 + x] == 0 || board[y * 9 + x] >> 3 != side))
			l.slots[l.count++] = from << 8 | y * 9 + x;
	}

	private void generate(Lookup l)
	{
		l.count = 0;
		for (int sq = 0; sq < 90; sq++) {
			int p = board[sq], x = sq % 9, y = sq / 9;
			if (p == 0 || p >> 3 != side)
				continue;
			switch (p & 7) {
			case KING:
			case ADVISOR:
				// Kings step orthogonally and advisors diagonally, both inside files 3-5 and their
				// own rows (red 7-9, black 0-2).
				for (int d = (p & 7) == KING ? 0 : 4, e = d + 4; d < e; d++)
					if (x + DX[d] > 2 && x + DX[d] < 6 && (side == 0 ? y + DY[d] > 6 : y + DY[d] < 3))
						add(l, sq, x + DX[d], y + DY[d]);
				break;
			case ELEPHANT:
				for (int d = 4; d < 8; d++)
					if (free(x + DX[d], y + DY[d]) && (y + 2 * DY[d] > 4) == (side == 0))
						add(l, sq, x + 2 * DX[d], y + 2 * DY[d]);
				break;
			case HORSE:
				// From (4,5) with d = 0 and a free leg at (4,4), the horse reaches (3,3) and
				// (5,3).
				for (int d = 0; d < 4; d++)
					if (free(x + DX[d], y + DY[d]))
						for (int e = -1; e < 2; e += 2)
							add(l, sq, x + 2 * DX[d] + e * DY[d], y + 2 * DY[d] + e * DX[d]);
				break;
			case PAWN:
				add(l, sq, x, y + (side == 0 ? -1 : 1));
				if ((y < 5) == (side == 0)) {
					add(l, sq, x - 1, y);
					add(l, sq, x + 1, y);
				}
				break;
			default:
				// Rook and cannon take empty squares up to the first piece; a rook may take that
				// piece, while a cannon jumps it and may take only the next one.
				for (int d = 0; d < 4; d++) {
					boolean screen = false;
					for (int tx = x + DX[d], ty = y + DY[d]; on(tx, ty); tx += DX[d], ty += DY[d]) {
						int t = board[ty * 9 + tx];
						if (t == 0 && !screen)
							add(l, sq, tx, ty);
						else if (t != 0 && (screen || (p & 7) == ROOK)) {
							add(l, sq, tx, ty);
							break;
						} else if (t != 0)
							screen = true;
					}
				}
			}
		}
	}

	// whether the king of side s is attacked, the other king facing it included
	private boolean attacked(int s)
	{
		int k = 0, o = (s ^ 1) << 3;
		while (board[k] != (s << 3 | KING))
			k++;
		int x = k % 9, y = k / 9;
		for (int d = 0; d < 4; d++) {
			int n = 0;
			for (int tx = x + DX[d], ty = y + DY[d]; on(tx, ty); tx += DX[d], ty += DY[d]) {
				int t = board[ty * 9 + tx];
				if (t == 0)
					continue;
				// The first piece met may be a rook, the facing king or an adjacent pawn; only a
				// cannon counts as the second.
				if (n++ > 0) {
					if (t == (o | CANNON))
						return true;
					break;
				}
				if (t == (o | ROOK) || t == (o | KING)
						|| t == (o | PAWN) && tx == x + DX[d] && ty == y + DY[d] && DY[d] != (s == 0 ? 1 : -1))
					return true;
			}
			for (int e = -1; e < 2; e += 2) {
				// Square of a horse that reaches the king through the leg at (hx + DX[d], hy +
				// DY[d]).
				int hx = x - 2 * DX[d] - e * DY[d], hy = y - 2 * DY[d] - e * DX[d];
				if (on(hx, hy) && board[hy * 9 + hx] == (o | HORSE) && board[(hy + DY[d]) * 9 + hx + DX[d]] == 0)
					return true;
			}
		}
		return false;
	}

	boolean inCheck()
	{
		return attacked(side);
	}

	// fills this ply's Lookup with the legal moves and returns how many there are
	int legal()
	{
		Lookup l = lists[ply];
		generate(l);
		int n = 0;
		for (int i = 0; i < l.count; i++) {
			make(l.slots[i]);
			// side has flipped, so side ^ 1 is the mover; legal moves are packed to the front.
			if (!attacked(side ^ 1))
				l.slots[n++] = l.slots[i];
			undo();
		}
		return l.count = n;
	}

	boolean legal(int mv)
	{
		for (int i = legal() - 1; i >= 0; i--)
			if (lists[ply].slots[i] == mv)
				return true;
		return false;
	}

	private int evaluate()
	{
		int v = 0;
		for (int sq = 0; sq < 90; sq++) {
			int p = board[sq], w = VALUES[p & 7];
			// A crossed pawn counts double: red (p < 8) has crossed in rows 0-4.
			if ((p & 7) == PAWN && (sq / 9 < 5) == (p < 8))
				w *= 2;
			v += p == 0 ? 0 : p >> 3 == side ? w : -w;
		}
		return v;
	}

	private boolean repeated()
	{
		// Only every second earlier hash has the same side to move.
		for (int i = moves - 2; i >= 0; i -= 2)
			if (history[i].position == position)
				return true;
		return false;
	}

	// the computer's move for the side to move, 0 when it has none
	int search(int depth)
	{
		best = 0;
		search(depth, -MATE, MATE);
		return best;
	}

	private int search(int depth, int alpha, int beta)
	{
		if (depth == 0)
			return evaluate();
		Lookup l = lists[ply];
		generate(l);
		// Captures are swapped to the front and searched first.
		for (int i = 0, j = 0; i < l.count; i++)
			if (board[l.slots[i] & 0xFF] != 0) {
				int t = l.slots[i];
				l.slots[i] = l.slots[j];
				l.slots[j++] = t;
			}
		// With no legal move the score stays ply - MATE, a loss that is less bad the later it
		// comes.
		int score = ply - MATE;
		for (int i = 0; i < l.count && score < beta; i++) {
			make(l.slots[i]);
			if (!attacked(side ^ 1)) {
				ply++;
				// A repetition scores 0 as a draw without searching deeper.
				int v = repeated() ? 0 : -search(depth - 1, -beta, -Math.max(alpha, score));
				ply--;
				if (v > score) {
					score = v;
					if (ply == 0)
						best = l.slots[i];
				}
			}
			undo();
		}
		return score;
	}
}
