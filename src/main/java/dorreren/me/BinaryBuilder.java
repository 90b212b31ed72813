/*
 * Fills a fixed-size byte array by appending parts in call order, while index tracks the next
 * write position.
 */
package dorreren.me;

public class BinaryBuilder {
    private byte[] array;
    private int index = 0;
    public BinaryBuilder(int size) {
        array = new byte[size];
    }
    public BinaryBuilder add(byte[] part) {
        // A part longer than the remaining space makes arraycopy throw IndexOutOfBoundsException,
        // and index stays unchanged.
        System.arraycopy(part, 0, array, index, part.length);
        index += part.length;
        return this;
    }
    public byte[] getArray() {
        return array;
    }

    @Override
    public String toString() {
        return "Size: " + array.length + " Used: " + index;
    }
}
