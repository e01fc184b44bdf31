/**
 * Holds byte, short and int fields; the constructor ignores its engine argument.
 */
final class Record {
	byte captured;
	byte state;
	short length;
	int start;
	int end;
	int position;

	Record(ChessEngine engine) {
	}
}
