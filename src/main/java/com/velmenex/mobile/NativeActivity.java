package com.velmenex.mobile;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * The game's activity. It creates the game center, hands it to the game and passes its own
 * lifecycle on to it.
 */
public class NativeActivity extends Activity {
	final static String TAG = "NativeActivity";

	private GameCenter mGameCenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGameCenter = new DownJoyGameCenterFactory().create(this);
	}

	public GameCenter getGameCenter() {
		return mGameCenter;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mGameCenter.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGameCenter.onResume();
	}

	@Override
	protected void onPause() {
		mGameCenter.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		mGameCenter.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mGameCenter.onDestroy();
		super.onDestroy();
	}

	/**
	 * The application's meta-data from the manifest, or null when it can't be read.
	 */
	private Bundle getAppMetaData() {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
			return null;
		}
	}

	/**
	 * Any stored value is given as text, since the manifest stores a number as an Integer.
	 */
	public String getAppMetaData(String name, String defaultValue) {
		Bundle metaData = getAppMetaData();
		if (metaData == null || !metaData.containsKey(name)) {
			return defaultValue;
		}
		return String.valueOf(metaData.get(name));
	}

	public boolean getAppMetaData(String name, boolean defaultValue) {
		Bundle metaData = getAppMetaData();
		if (metaData == null) {
			return defaultValue;
		}
		return metaData.getBoolean(name, defaultValue);
	}
}
