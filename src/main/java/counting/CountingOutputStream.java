/*
 * Discards every written byte and only adds up how many were passed in, which getCount reports as
 * a long.
 */
package counting;

import java.io.OutputStream;

final class CountingOutputStream extends OutputStream {

    private long count = 0L;

    @Override
    public void write(int b) {
        count += 1;
    }

    @Override
    public void write(byte[] buffer) {
        count += buffer.length;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) {
        // The final test catches int overflow: offset 10 with length Integer.MAX_VALUE wraps to a
        // negative sum.
        if (offset < 0 || offset > buffer.length || length < 0 || offset + length > buffer.length || offset + length < 0) {
            throw new IndexOutOfBoundsException();
        }
        count += length;
    }

    long getCount() {
        return count;
    }
}
