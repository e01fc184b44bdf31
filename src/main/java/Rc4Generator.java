/**
 * Produces pseudo-random ints from an RC4 keystream: the constructor shuffles a 256-entry
 * permutation using the key, nextByte advances two indices and swaps entries, and nextInt packs
 * four bytes.
 */
public final class Rc4Generator {

    private int[] state = new int[256];
    private int counterIndex = 0;
    private int sumIndex = 0;

    private void swap(int i, int j) {
        int temp = state[i];
        state[i] = state[j];
        state[j] = temp;
    }

    public Rc4Generator(GameCanvas canvas, byte[] key) {
        for (int i = 0; i < 256; i++) {
            state[i] = i;
        }

        for (int i = 0, j = 0; i < 256; i++) {
            // Masking keeps signed key bytes in range, so -1 adds like 255; an empty key throws on
            // the modulo.
            j = (j + state[i] + key[i % key.length]) & 0xFF;
            swap(i, j);
        }
    }

    private int nextByte() {
        counterIndex = (counterIndex + 1) & 0xFF;
        sumIndex = (sumIndex + state[counterIndex]) & 0xFF;
        swap(counterIndex, sumIndex);
        int t = (state[counterIndex] + state[sumIndex]) & 0xFF;
        return state[t];
    }

    // Combines four keystream bytes into one int, lowest byte first.
    public final int nextInt() {
        // A top byte of 128 or more makes the result negative.
        return (nextByte() + (nextByte() << 8) + (nextByte() << 16) + (nextByte() << 24));
    }
}
