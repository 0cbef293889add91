/*
 * Stand-in for the watermark reader library's read result: found when it carries a payload.
 */
package com.talbemex.reader;

public class WatermarkReadResult {
    private final Payload mPayload;

    public WatermarkReadResult(Payload payload) {
        mPayload = payload;
    }

    public boolean getWatermarkFound() {
        return mPayload != null;
    }

    public Payload getPayload() {
        return mPayload;
    }
}
