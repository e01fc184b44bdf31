/**
 * Groups six integer fields with a 128-entry integer slot array.
 */
final class Lookup {
	int cursor;
	int limit;
	int mark;
	int depth;
	int rate;
	int count;
	int[] slots;

	Lookup(ChessEngine engine) {
		this.slots = new int[128];
	}
}
