package com.velmenex.mobile;

import android.app.Activity;

import java.util.List;

/**
 * The game's view of an account and payment platform. The game hands in a Listener and hears
 * the results of login, logout and payment through it.
 */
public interface GameCenter {

	public interface Listener {
		public void onLogin(Activity activity, GameCenter gameCenter);

		public void onLogout(Activity activity, GameCenter gameCenter);

		/**
		 * The platform's own screen was left, whatever its outcome.
		 */
		public void onLeave(Activity activity, GameCenter gameCenter);

		/**
		 * result 0 means paid, 1 means any failure.
		 */
		public void onPay(Activity activity, GameCenter gameCenter, int result);
	}

	public static class Product {
		public String identifier;
		public float price;
		public String detail;
		public String currency;
		public String source;
		public int priority;
		public String ext1;
		public String ext2;
	}

	public static class Payment {
		public String identifier;
		public String orderId;
		public String userId;
		public String zoneId;
		public String description;
	}

	public static class RechargeArgs {
	}

	public boolean isAvailabe();

	public String getName();

	public int getFeatures();

	public boolean isLoggedIn();

	public boolean login();

	public boolean logout();

	public boolean switchAccount();

	public String getSessionId();

	public String getAuthToken();

	public String getUserName();

	public String getUserId();

	public String getUserTag();

	public boolean show(String position);

	public boolean hide(String position);

	public void setListener(Listener listener);

	public String generateOrderId();

	public boolean recharge(RechargeArgs args);

	public boolean canMakePurchase();

	public List<Product> getProducts();

	public boolean purchase(Payment payment);

	public void onStart();

	public void onPause();

	public void onResume();

	public void onStop();

	public void onDestroy();
}
