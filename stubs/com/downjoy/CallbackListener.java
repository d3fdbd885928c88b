package com.downjoy;

import android.os.Bundle;

import java.io.Serializable;

/**
 * Stand-in for the DownJoy SDK, which no registry serves: the SDK's answers to a dialog or a
 * call. Each callback is empty; a caller overrides those it needs.
 */
public class CallbackListener implements Serializable {
	private static final long serialVersionUID = 1L;

	public void onLoginSuccess(Bundle bundle) {
	}

	public void onLoginError(DownjoyError error) {
	}

	public void onLogoutSuccess() {
	}

	public void onLogoutError(DownjoyError error) {
	}

	public void onSwitchAccountAndRestart() {
	}

	public void onPaymentSuccess(String orderNo) {
	}

	public void onPaymentError(DownjoyError error, String orderNo) {
	}

	public void onError(Error error) {
	}
}
