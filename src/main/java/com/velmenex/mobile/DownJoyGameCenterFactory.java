/*
 * Creates a DownJoyGameCenter bound to the given activity.
 */
package com.velmenex.mobile;

import android.app.Activity;

public class DownJoyGameCenterFactory extends GameCenterFactory {

	@Override
	public GameCenter create(Activity activity) {
		return new DownJoyGameCenter(activity);
	}

}
