/*
 * Post part that holds raw bytes; setB stores the array reference and returns this for chaining.
 */
package com.domain.sinodynamic.tng.consumer.net.http.block;

public class BytePostPart extends PostPart {
    byte[] bytes;

    public byte[] getB() {
        return bytes;
    }

    public BytePostPart setB(byte[] bytes) {
        this.bytes = bytes;
        return this;
    }
}
