/*
 * Checks that the manifest's launcher intent starts NativeActivity, that it creates the DownJoy
 * game center, and that pause, resume and destroy reach the Downjoy SDK. A final step shows that
 * after destroy a login tells the listener only leave.
 */
package com.velmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.downjoy.Downjoy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Android launches NativeActivity as the manifest's launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeActivityTest {

	@Test
	public void launchesTheDownJoyGameCenterAndPassesTheLifecycleOn() {
		// The launch intent resolves to the manifest's MAIN/LAUNCHER activity.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.velmenex.mobile");
		assertEquals(NativeActivity.class.getName(), launch.getComponent().getClassName());
		ActivityController<NativeActivity> controller = Robolectric.buildActivity(NativeActivity.class, launch).setup();
		GameCenter gameCenter = controller.get().getGameCenter();
		assertTrue(gameCenter instanceof DownJoyGameCenter);
		assertEquals("DownJoy", gameCenter.getName());

		assertEquals("", gameCenter.getUserId()); // sets the SDK up
		Downjoy downjoy = Downjoy.getInstance();
		controller.pause().resume();
		assertTrue(downjoy.isPaused());
		assertTrue(downjoy.isResumed());
		controller.pause().stop().destroy();
		assertTrue(downjoy.isDestroyed());

		// a login answered after destroy no longer reaches onLogin
		Events events = new Events();
		gameCenter.setListener(events);
		// The account is entered so the dialog succeeds, yet login is not told.
		downjoy.enterAccount("1", "late");
		gameCenter.login();
		assertEquals("leave", events.take());
	}
}
