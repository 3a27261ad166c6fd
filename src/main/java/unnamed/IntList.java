/*
 * Appends ints to an array that doubles when full, with size counting the values stored so far.
 */
package unnamed;

/**
 * A growable list of ints.
 */
public final class IntList {
    private int[] values;
    public int size;

    public IntList(int capacity) {
        values = new int[capacity < 1 ? 1 : capacity];
    }

    public final void add(int value) {
        if (size == values.length) {
            // The constructor's minimum capacity of 1 keeps doubling from staying at zero: 1 grows
            // to 2, then 4.
            int[] grown = new int[size << 1];
            System.arraycopy(values, 0, grown, 0, size);
            values = grown;
        }
        values[size++] = value;
    }

    public final int get(int index) {
        return values[index];
    }
}
