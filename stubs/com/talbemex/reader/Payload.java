/*
 * Stand-in for the watermark reader library's Payload: the data that a read found in a frame.
 */
package com.talbemex.reader;

public class Payload {
    private final String mPayloadData;

    public Payload(String payloadData) {
        mPayloadData = payloadData;
    }

    public String getPayloadData() {
        return mPayloadData;
    }
}
