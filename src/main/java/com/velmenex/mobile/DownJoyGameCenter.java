/*
 * Adapts the Downjoy SDK to the BaseGameCenter interface. It reads app IDs and toolbar options
 * from manifest metadata, sets the SDK up once on the constructing thread, then drives the login,
 * logout, member-center and payment dialogs through SDK callbacks. Login results live in mUserId,
 * mUserName and mSessionId, which isLoggedIn and the getters read. A purchase made while logged
 * out is parked in mPayment and login is opened; onLoginSuccess replays it through
 * handlePendingPayment, while login errors, logout and account switches report it as failed
 * through clearPendingPayment.
 */
package com.velmenex.mobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.downjoy.CallbackListener;
import com.downjoy.Downjoy;
import com.downjoy.DownjoyError;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DownJoyGameCenter extends BaseGameCenter {
	final static String TAG = "DownJoyGameCenter";

	/**
	 * Captured at construction. initPlatform does nothing on any other thread, so calls made from
	 * other threads keep returning false or "" until setup has run on this one.
	 */
	private Thread mMainThread = Thread.currentThread();
	private NativeActivity mActivity = null;

	/**
	 * Set once the metadata check passes. onResume checks this flag, while the public entry points
	 * check mInited.
	 */
	private boolean mPlatformInited = false;
	private boolean mInited = false;
	/**
	 * Set by onDestroy. Login callbacks check it so they neither notify the listener nor replay a
	 * purchase after teardown.
	 */
	private boolean mDestroyed = false;
	private String mUserId;
	private String mUserName;
	private String mSessionId;
	/**
	 * Holds at most one purchase deferred until login; purchase refuses new requests while it is
	 * non-null.
	 */
	private Payment mPayment;

	protected Listener mListener;
	/**
	 * Starts empty, so getProducts returns nothing and purchase rejects every identifier until a
	 * config is loaded.
	 */
	private ArrayList<ProductConfig> mProducts = new ArrayList<ProductConfig>();

	public DownJoyGameCenter(Activity activity) {
		super(activity);
		mActivity = (NativeActivity) activity;
	}

	@Override
	public boolean isAvailabe() {
		return true;
	}

	@Override
	public String getName() {
		return "DownJoy";
	}

	@Override
	public int getFeatures() {
		return 65553;
	}

	/**
	 * loadProductCfg yields null when nothing could be read, and the current list and source are
	 * then left as they are.
	 */
	private void load(String file, Context context) {
		ProductCfg cfg = loadProductCfg(file, context);
		if (cfg != null) {
			mProducts = cfg.mProducts;
			this.setProductCfgSource(cfg.mSource);
		}
	}

	/**
	 * The list is cleared before loading, so a failed load leaves it empty rather than holding
	 * stale products.
	 */
	public void reloadProducts() {
		mProducts.clear();
		load("DownJoyProductCfg.xml", mActivity);
		queryProducts();
	}

	/**
	 * Does nothing after the first success. If any of the three IDs is missing from the metadata,
	 * it returns with both flags still false, so every later public call retries the check and
	 * keeps failing.
	 */
	void initPlatform() {
		if (Thread.currentThread() != mMainThread) {
			return;
		}

		if (!mPlatformInited) {
			String chanelId = "1";
			String appid = mActivity.getAppMetaData("DownJoyAppId", "");
			String appkey = mActivity.getAppMetaData("DownJoyAppKey", "");
			String merchantId = mActivity.getAppMetaData("DownJoyMerchantId", "");
			boolean showToolbar = mActivity.getAppMetaData("DownJoyToolbar", false);
			String toolbarLocation = mActivity.getAppMetaData("DownJoyToolbarLocation", "LeftTop");
			if (merchantId.isEmpty() || appid.isEmpty() || appkey.isEmpty()) {
				Log.e(TAG, "DownJoyMerchantId, DownJoyAppId or DownJoyAppKey is not set in AndroidManifest.xml");
				return;
			}

			setupProductCfgURL("DownJoyCfgURL");
			
			mPlatformInited = true;
			// 初始化SDK
			Downjoy.getInstance(mActivity, merchantId, appid, chanelId, appkey);
			// 是否在登陆页之后显示浮标，true为显示，false为不显示
			Downjoy.getInstance().showDownjoyIconAfterLogined(showToolbar);
			// Matching ignores case, so "rightbottom" gives 5. Any value not listed here,
			// including the default "LeftTop", keeps position 0.
			if (showToolbar) { // Show toolbar
				// 如开启浮标，则浮标默认显示位置 0,1,2,3,4,5,6,7对应左上，左，左下，右上，右，右下，上，下，默认值为0
				int pos = 0;
				if (toolbarLocation.equalsIgnoreCase("Left")) {
					pos = 1;
				} else if (toolbarLocation.equalsIgnoreCase("LeftBottom")) {
					pos = 2;
				} else if (toolbarLocation.equalsIgnoreCase("RightTop")) {
					pos = 3;
				} else if (toolbarLocation.equalsIgnoreCase("Right")) {
					pos = 4;
				} else if (toolbarLocation.equalsIgnoreCase("RightBottom")) {
					pos = 5;
				} else if (toolbarLocation.equalsIgnoreCase("Top")) {
					pos = 6;
				} else if (toolbarLocation.equalsIgnoreCase("Bottom")) {
					pos = 7;
				}
				Downjoy.getInstance().setInitLocation(pos);
			}
			
			// 是否在切换账号之后重启游戏
			boolean restartOnSwitchAccount = mActivity.getAppMetaData("DownJoyRestartOnSwitchAccount", true);
			Downjoy.getInstance().setRestartOnSwitchAccount(restartOnSwitchAccount);

			// Only from this point do the public methods use the SDK; the product reload below
			// depends on setup having finished.
			mInited = true;

			// Go on initialization after platform initialization.

			reloadProducts();
		}
	}

	@Override
	public boolean isLoggedIn() {
		// Both null (before any login) and "" (after clearLoginResult) count as logged out.
		return !TextUtils.isEmpty(mUserId);
	}

	@Override
	public boolean login() {
		// Returns true once the dialog is opened, not when login succeeds; the outcome arrives
		// through the callbacks below.
		Log.i(TAG, "login()");
		initPlatform();
		if (!mInited) {
			return false;
		}
		queryProducts();

		Downjoy.getInstance().openLoginDialog(mActivity, new CallbackListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void onLoginSuccess(Bundle bundle) {
				String dj_mid = bundle.getString("dj_mid"); // 用户id
				String dj_username = bundle.getString("dj_username"); // 用户名称
				String dj_token = bundle.getString("dj_token");

				mUserId = dj_mid;
				mUserName = dj_username;
				mSessionId = dj_token;

				Log.i(TAG, "Login user: " + dj_mid + " " + dj_username);

				// The listener hears about the login before any parked purchase is replayed, so
				// the game sees the user before the payment dialog opens.
				if (!mDestroyed && mListener != null) {
					mListener.onLogin(mActivity, DownJoyGameCenter.this);
				}

				if (!mDestroyed) {
					handlePendingPayment();
				}

				// Every login outcome ends with onLeave, so the game is told the SDK dialog has
				// closed whatever the result.
				onLeave();
			}

			@Override
			public void onLoginError(DownjoyError error) {
				String msg = error.getMErrorMessage();
				Log.e(TAG, "Login error: " + msg);

				// A purchase that was waiting on this login is reported to the listener as failed
				// (result 1) and dropped.
				if (!mDestroyed && mPayment != null) {
					clearPendingPayment();
				}

				onLeave();
			}

			@Override
			public void onError(Error error) {
				String msg = error.getMessage();
				Log.e(TAG, "Login error: " + msg);

				if (!mDestroyed && mPayment != null) {
					clearPendingPayment();
				}
				onLeave();
			}
		});
		return true;
	}

	private void clearLoginResult() {
		mUserId = "";
		mUserName = "";
		mSessionId = "";
	}

	@Override
	public boolean logout() {
		initPlatform();
		if (!mInited) {
			return false;
		}

		// The login fields are cleared only in the success callback, and a failed logout keeps the
		// user logged in locally.
		Downjoy.getInstance().logout(mActivity, new CallbackListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void onLogoutSuccess() {
				clearLoginResult();
			}

			@Override
			public void onLogoutError(DownjoyError error) {
				int errorCode = error.getMErrorCode() ;
				String errorMessage = error.getMErrorMessage() ;
				Log.e(TAG, "Logout error:" + errorCode+"|"+errorMessage);
			}

			@Override
			public void onError(Error error) {
				String msg = error.getMessage();
				Log.e(TAG, "Logout error: " + msg);
			}
		});

		// Runs right away without waiting for the logout callback, so any parked purchase is
		// reported as failed immediately.
		clearPendingPayment();

		return true;
	}

	@Override
	public boolean switchAccount() {
		Log.i(TAG, "switchAccount()");
		initPlatform();
		if (!mInited) {
			return false;
		}

		logout();

		// logout has already set mPayment to null, so this call finds nothing, and onPay fires at
		// most once per parked purchase.
		clearPendingPayment();

		return login();
	}

	@Override
	public String getSessionId() {
		initPlatform();
		if (!mInited) {
			return "";
		}
		if (!isLoggedIn()) {
			return "";
		}
		return mSessionId;
	}

	@Override
	public String getAuthToken() {
		initPlatform();
		if (!mInited) {
			return "";
		}
		if (!isLoggedIn()) {
			return "";
		}
		return mSessionId;
	}

	@Override
	public String getUserName() {
		initPlatform();
		if (!mInited) {
			return "";
		}
		if (!isLoggedIn()) {
			return "";
		}
		return mUserName;
	}

	@Override
	public String getUserId() {
		initPlatform();
		if (!mInited) {
			return "";
		}
		if (!isLoggedIn()) {
			return "";
		}
		return mUserId;
	}
	
	@Override
	public String getUserTag() {
		return "DJ";
	}

	/**
	 * Clears the login locally and tells the listener only when a user was logged in; the switch
	 * runs in both cases.
	 */
	private void logoutAndSwitchAccount() {
		if (isLoggedIn()) {
			clearLoginResult();
			clearPendingPayment();

			if (mListener != null) {
				mListener.onLogout(mActivity, this);
			}
		}
		switchAccount();
	}
	
	@Override
	public boolean show(String position) {
		Log.i(TAG, "show(): " + position);
		initPlatform();
		if (!mInited) {
			return false;
		}

		// Only the empty position opens the member center; any other position returns false
		// without calling the SDK.
		if (position.equals("")) { // toolbar
			Downjoy.getInstance().openMemberCenterDialog(mActivity, new CallbackListener() {

				private static final long serialVersionUID = 1L;

				@Override
				public void onSwitchAccountAndRestart() {
					Log.i(TAG, "onSwitchAccountAndRestart");
					logoutAndSwitchAccount();
				}

				@Override
				public void onError(Error error) {
					String msg = error.getMessage();
					Log.e(TAG, "onError:" + msg);
				}
			});
			return true;
		}
		return false;
	}

	@Override
	public boolean hide(String position) {
		Log.i(TAG, "hide(): " + position);
		initPlatform();
		return mInited;
	}

	@Override
	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	public String generateOrderId() {
		return UUID.randomUUID().toString();
	}

	@Override
	public boolean recharge(RechargeArgs args) {
		initPlatform();
		if (!mInited) {
			return false;
		}
		if (!isLoggedIn()) {
			return false;
		}
		return false;
	}

	@Override
	public boolean canMakePurchase() {
		return true;
	}

	@Override
	public List<Product> getProducts() {
		ArrayList<Product> results = new ArrayList<Product>();
		for (ProductConfig cfg : mProducts) {
			Product product = new Product();
			product.identifier = cfg.id;
			product.price = cfg.price;
			product.detail = String.valueOf(cfg.amount);
			product.currency = cfg.currency;
			product.source = getName();
			product.priority = cfg.priority;
			product.ext1 = cfg.ext1;
			product.ext2 = cfg.ext2;
			results.add(product);
		}
		return results;
	}

	@Override
	public boolean purchase(final Payment payment) {
		if (payment == null || payment.identifier == null) {
			return false;
		}

		Log.i(TAG, "purchase: " + payment.identifier);
		initPlatform();
		if (!mInited) {
			return false;
		}
		final Downjoy downjoy = Downjoy.getInstance();

		// get product
		ProductConfig product = null;
		for (ProductConfig cfg : mProducts) {
			if (cfg.id.equals(payment.identifier)) {
				product = cfg;
				break;
			}
		}
		if (product == null) {
			return false;
		}

		if (this.mPayment != null) {
			return false;
		}

		if (!isLoggedIn()) {
			// purchase is resumed after login succeeds
			mPayment = payment;
			login();
			return true;
		}

		// ext is the JSON of uid, zid, optional desc and id, UTF-8 encoded and then Base64.DEFAULT
		// encoded, so the result wraps with line breaks.
		String ext = null;
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("uid", payment.userId); // 玩家账号数字ID
			jsonObj.put("zid", payment.zoneId); // 游戏区服数字ID
			if (!TextUtils.isEmpty(payment.description)) {
				jsonObj.put("desc", payment.description);
			}
			jsonObj.put("id", payment.identifier);
			ext = jsonObj.toString();
			try {
				ext = Base64.encodeToString(ext.getBytes("UTF-8"), Base64.DEFAULT);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				ext = "";
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String orderId = payment.orderId;
		if (TextUtils.isEmpty(orderId)) {
			orderId = generateOrderId();
		}

		Log.i(TAG, "puchasing " + product.description + " " + product.price);

		// The price and description sent to the dialog come from the product config, not from the
		// payment.
		downjoy.openPaymentDialog(mActivity, product.price, product.description, ext, new CallbackListener() {

			private static final long serialVersionUID = 1L;

			@Override
			public void onPaymentSuccess(String orderNo) {

				Log.i(TAG, "Purchase order id: " + orderNo);
				// 0 reports success and 1 reports failure; each payment outcome is followed by
				// onLeave.
				onPayResult(0);
				onLeave();
			}

			@Override
			public void onPaymentError(DownjoyError error, String orderNo) {
				int errorCode = error.getMErrorCode();
				String msg = error.getMErrorMessage();
				Log.e(TAG, "onPaymentError:" + errorCode + "|" + msg + "\n orderNo:" + orderNo);

				onPayResult(1);

				onLeave();
			}

			@Override
			public void onError(Error error) {
				String msg = error.getMessage();
				Log.e(TAG, "onError:" + msg);

				onPayResult(1);

				onLeave();
			}
		});

		return true;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause()");
		Downjoy dj = Downjoy.getInstance();
		// Guards against getInstance() returning null.
		if (dj != null) {
			dj.pause();
		}
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");
		// Does nothing until setup has run; once it has, products are queried again on each
		// resume.
		if (mPlatformInited) {
			queryProducts();

			Downjoy dj = Downjoy.getInstance();
			if (dj != null) {
				dj.resume(mActivity);
			}
		}
	}

	@Override
	public void onStop() {
		Log.i(TAG, "onStop()");
	}

	@Override
	public void onDestroy() {
		// Set before the SDK is destroyed, so login callbacks that arrive later skip the listener
		// and the purchase replay.
		mDestroyed = true;

		Downjoy dj = Downjoy.getInstance();
		if (dj != null) {
			dj.destroy();
		}
	}

	/**
	 * Looks for a running process whose name equals the package name and whose importance is
	 * IMPORTANCE_FOREGROUND. A null process list gives false.
	 */
	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device

		Context context = mActivity.getApplicationContext();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = context.getPackageName();

		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return false;

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected void onProductCfg(ProductCfg cfg) {
		if (cfg != null) {
			mProducts = cfg.mProducts;
		}
	}

	public void onLeave() {
		if (mListener != null) {
			mListener.onLeave(mActivity, this);
		}
	}

	/**
	 * With no listener set, the result is dropped silently; the same holds for onLeave.
	 */
	public void onPayResult(int result) {
		if (mListener != null) {
			mListener.onPay(mActivity, this, result);
		}
	}

	public void clearPendingPayment() {
		// onPay fires only when a purchase was actually parked, so calling this with nothing
		// pending sends no event.
		if (mPayment != null) { // clear pending payment
			onPayResult(1);
		}
		mPayment = null;
	}

	/**
	 * mPayment is cleared before the purchase call because purchase rejects any request while it
	 * is non-null. If the user is no longer logged in, the parked payment is discarded without an
	 * onPay call.
	 */
	public void handlePendingPayment() {
		if (this.mPayment != null) {
			Payment payment = this.mPayment;
			this.mPayment = null;
			if (this.isLoggedIn()) {
				this.purchase(payment);
			}
		}
	}

}
