package com.velmenex.mobile;

import android.app.Activity;

/**
 * The game's part in the tests: the listener that records, in order, what the game center tells
 * the game.
 */
class Events implements GameCenter.Listener {
	private StringBuilder mEvents = new StringBuilder();

	@Override
	public void onLogin(Activity activity, GameCenter gameCenter) {
		mEvents.append("login ");
	}

	@Override
	public void onLogout(Activity activity, GameCenter gameCenter) {
		mEvents.append("logout ");
	}

	@Override
	public void onLeave(Activity activity, GameCenter gameCenter) {
		mEvents.append("leave ");
	}

	@Override
	public void onPay(Activity activity, GameCenter gameCenter, int result) {
		mEvents.append("pay" + result + " ");
	}

	/**
	 * What was told since the last take.
	 */
	String take() {
		String events = mEvents.toString().trim();
		mEvents.setLength(0);
		return events;
	}
}
