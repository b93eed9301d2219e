package com.google.ads;

/**
 * Stand-in for the ad SDK's ad request, which can't be had here: it only holds the test flag.
 */
public class AdRequest {
	private boolean testing;
	public void setTesting(boolean testing) {
		this.testing = testing;
	}
}
