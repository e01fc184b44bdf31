final class Record {
	byte kind;
	byte state;
	short length;
	int start;
	int end;
	int position;

	/**
	 * The engine argument is not stored; all fields start at zero.
	 */
	Record(ChessEngine engine) {
	}
}
