package com.s16.volley;

/**
 * A byte array that grows as bytes are appended.
 */
public final class ByteArrayBuffer {

    private byte[] mBuffer;
    private int mLength;

    public ByteArrayBuffer(int capacity) {
        mBuffer = new byte[capacity];
    }

    public void append(byte[] b, int off, int len) {
        int newLength = mLength + len;
        if (newLength > mBuffer.length) {
            byte[] grown = new byte[Math.max(mBuffer.length << 1, newLength)];
            System.arraycopy(mBuffer, 0, grown, 0, mLength);
            mBuffer = grown;
        }
        System.arraycopy(b, off, mBuffer, mLength, len);
        mLength = newLength;
    }

    /**
     * The backing array; only the first length() bytes are used.
     */
    public byte[] buffer() {
        return mBuffer;
    }

    public int length() {
        return mLength;
    }
}
