package com.downjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the DownJoy SDK, a sign-in and payment service that no registry serves. No
 * dialog is shown and no server is called: each call answers at once. The user is played by a
 * caller: enterAccount is the account typed into the login dialog, pressSwitchAccount the press
 * of "switch account" in the member center. A payment answers unpaid unless the caller's own
 * setPaid(true) said paid.
 */
public class Downjoy {
	private static Downjoy sInstance;

	private boolean mShowIconAfterLogined;
	private int mInitLocation;
	private boolean mRestartOnSwitchAccount;
	private String mEnteredMid;
	private String mEnteredUsername;
	private CallbackListener mMemberCenterListener;
	private boolean mPaid;
	private float mPaymentMoney;
	private String mPaymentName;
	private String mPaymentExtInfo;
	private boolean mPaused;
	private boolean mResumed;
	private boolean mDestroyed;

	public static Downjoy getInstance(Context context, String merchantId, String appId, String serverSeqNum, String appKey) {
		sInstance = new Downjoy();
		return sInstance;
	}

	/**
	 * The instance made last, null before any.
	 */
	public static Downjoy getInstance() {
		return sInstance;
	}

	public void showDownjoyIconAfterLogined(boolean show) {
		mShowIconAfterLogined = show;
	}

	public void setInitLocation(int location) {
		mInitLocation = location;
	}

	public void setRestartOnSwitchAccount(boolean restart) {
		mRestartOnSwitchAccount = restart;
	}

	/**
	 * The account that the next login dialog logs in.
	 */
	public void enterAccount(String mid, String username) {
		mEnteredMid = mid;
		mEnteredUsername = username;
	}

	/**
	 * With no account entered, the user closed the dialog.
	 */
	public void openLoginDialog(Activity activity, CallbackListener listener) {
		if (mEnteredMid == null) {
			listener.onLoginError(new DownjoyError(100, "login dialog closed"));
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("dj_mid", mEnteredMid);
		bundle.putString("dj_username", mEnteredUsername);
		bundle.putString("dj_token", UUID.randomUUID().toString());
		listener.onLoginSuccess(bundle);
	}

	public void logout(Context context, CallbackListener listener) {
		listener.onLogoutSuccess();
	}

	public void openMemberCenterDialog(Activity activity, CallbackListener listener) {
		mMemberCenterListener = listener;
	}

	/**
	 * The user's press of "switch account" in the member center last opened.
	 */
	public void pressSwitchAccount() {
		mMemberCenterListener.onSwitchAccountAndRestart();
	}

	public void setPaid(boolean paid) {
		mPaid = paid;
	}

	public void openPaymentDialog(Activity activity, float money, String productName, String extInfo, CallbackListener listener) {
		mPaymentMoney = money;
		mPaymentName = productName;
		mPaymentExtInfo = extInfo;
		String orderNo = UUID.randomUUID().toString();
		if (mPaid) {
			listener.onPaymentSuccess(orderNo);
		} else {
			listener.onPaymentError(new DownjoyError(200, "not paid"), orderNo);
		}
	}

	public void pause() {
		mPaused = true;
	}

	public void resume(Activity activity) {
		mResumed = true;
	}

	public void destroy() {
		mDestroyed = true;
	}

	public boolean isShowDownjoyIconAfterLogined() {
		return mShowIconAfterLogined;
	}

	public int getInitLocation() {
		return mInitLocation;
	}

	public boolean isRestartOnSwitchAccount() {
		return mRestartOnSwitchAccount;
	}

	public float getPaymentMoney() {
		return mPaymentMoney;
	}

	public String getPaymentName() {
		return mPaymentName;
	}

	public String getPaymentExtInfo() {
		return mPaymentExtInfo;
	}

	public boolean isPaused() {
		return mPaused;
	}

	public boolean isResumed() {
		return mResumed;
	}

	public boolean isDestroyed() {
		return mDestroyed;
	}
}
