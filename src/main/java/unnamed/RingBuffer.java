/*
 * Fixed-capacity FIFO queue over an object array with wrapping read and write indices. push throws
 * when the buffer is full, and pop throws when it is empty, clearing the slot it returns.
 */
package unnamed;

public final class RingBuffer {
    public Object[] slots;
    public int readIndex;
    private int writeIndex;
    public int stamp;
    public int size;

    public RingBuffer(int capacity) {
        if (capacity < 1) {
            throw new RuntimeException();
        } else {
            slots = new Object[capacity];
        }
    }

    /**
     * Wraps an existing array as a full buffer, with reading and writing both starting at index 0.
     */
    public RingBuffer(Object[] array) {
        if (array == null) {
            throw new RuntimeException();
        } else {
            slots = array;
            size = array.length;
        }
    }

    public final void push(Object o) {
        int next = (writeIndex + 1) % slots.length;
        if (size >= slots.length) {
            throw new RuntimeException();
        } else {
            slots[writeIndex] = o;
            writeIndex = next;
            ++size;
        }
    }

    public final Object pop() {
        int next = (readIndex + 1) % slots.length;
        if (size > 0) {
            Object obj = slots[readIndex];
            slots[readIndex] = null;
            readIndex = next;
            --size;
            return obj;
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * The offset counts from the oldest element and is not checked against size.
     */
    public final Object peekAt(int offset) {
        return slots[(offset + readIndex) % slots.length];
    }

    public final void clear() {
        while (size > 0) {
            pop();
        }

        // stamp is only reset here.
        stamp = writeIndex = readIndex = size = 0;
    }
}
