/*
 * Single callback that reports a found flag together with a payoff string.
 */
package com.talbemex.watermark;

public interface TalbemexWatermarkInterface {	
	public void displayPayoff(boolean found, String payoff);
}
