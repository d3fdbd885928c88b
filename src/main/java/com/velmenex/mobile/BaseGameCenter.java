package com.velmenex.mobile;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * What every game center shares: the product list, read from an asset and refreshed from the
 * URL that Global.xml names.
 */
public abstract class BaseGameCenter implements GameCenter {
	final static String TAG = "BaseGameCenter";

	public static class ProductConfig {
		public String id;
		public String description;
		public float price;
		public int amount;
		public String currency;
		public int priority;
		public String ext1;
		public String ext2;
	}

	public static class ProductCfg {
		public ArrayList<ProductConfig> mProducts = new ArrayList<ProductConfig>();
		/** The asset's name or the URL that the list came from. */
		public String mSource;
	}

	private Activity mActivity;
	private String mProductCfgSource;
	private String mProductCfgURL;

	public BaseGameCenter(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Returns null when the asset is missing or can't be parsed.
	 */
	protected ProductCfg loadProductCfg(String file, Context context) {
		try {
			return loadProductCfg(context.getAssets().open(file), file);
		} catch (IOException e) {
			Log.e(TAG, "Cannot open " + file + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * One Product element a product. Returns null when the XML or a number can't be parsed. The
	 * stream is closed here.
	 */
	private ProductCfg loadProductCfg(InputStream is, String source) {
		try {
			Document doc = new GlobalCfg().getDomElement(is);
			if (doc == null) {
				return null;
			}
			ProductCfg cfg = new ProductCfg();
			cfg.mSource = source;
			NodeList nl = doc.getElementsByTagName("Product");
			for (int i = 0; i < nl.getLength(); ++i) {
				Element e = (Element) nl.item(i);
				ProductConfig product = new ProductConfig();
				product.id = e.getAttribute("Id");
				product.description = e.getAttribute("Description");
				product.price = Float.parseFloat(e.getAttribute("Price"));
				product.amount = Integer.parseInt(e.getAttribute("Amount"));
				product.currency = e.getAttribute("Currency");
				product.priority = Integer.parseInt(e.getAttribute("Priority"));
				product.ext1 = e.getAttribute("Ext1");
				product.ext2 = e.getAttribute("Ext2");
				cfg.mProducts.add(product);
			}
			return cfg;
		} catch (NumberFormatException e) {
			Log.e(TAG, source + ": " + e.getMessage());
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.w(TAG, e.getMessage());
			}
		}
	}

	protected void setProductCfgSource(String source) {
		mProductCfgSource = source;
	}

	/**
	 * The URL is the Config value named key in Global.xml, or in TestGlobal.xml where the app's
	 * files dir has one.
	 */
	protected void setupProductCfgURL(String key) {
		GlobalCfg cfg = new GlobalCfg();
		cfg.load("Global.xml", mActivity);
		mProductCfgURL = cfg.get(key, "");
		Log.i(TAG, "Product list URL: " + mProductCfgURL);
	}

	/**
	 * Downloads the product list off the main thread and hands it to onProductCfg on the UI
	 * thread: null when the download or the parse failed. Without a URL nothing happens.
	 */
	protected void queryProducts() {
		final String url = mProductCfgURL;
		if (TextUtils.isEmpty(url)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				ProductCfg cfg = null;
				try {
					cfg = loadProductCfg(new URL(url).openStream(), url);
				} catch (IOException e) {
					Log.e(TAG, "Cannot fetch " + url + ": " + e.getMessage());
				}
				final ProductCfg result = cfg;
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onProductCfg(result);
					}
				});
			}
		}).start();
	}

	/**
	 * Called on the UI thread with the list that queryProducts fetched, or null.
	 */
	protected void onProductCfg(ProductCfg cfg) {
	}
}
