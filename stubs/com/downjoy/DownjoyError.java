package com.downjoy;

/**
 * Stand-in for the DownJoy SDK, which no registry serves: an error that the SDK reports.
 */
public class DownjoyError {
	private int mErrorCode;
	private String mErrorMessage;

	public DownjoyError(int code, String message) {
		mErrorCode = code;
		mErrorMessage = message;
	}

	public int getMErrorCode() {
		return mErrorCode;
	}

	public String getMErrorMessage() {
		return mErrorMessage;
	}
}
