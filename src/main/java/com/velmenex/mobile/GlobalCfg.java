/*
 * Parses an XML config into one string map and serves its values with defaults. load(fileName,
 * context) prefers a file named "Test" plus fileName in the app's external or internal files
 * directory, and otherwise opens the bundled asset. Either way getDomElement parses the stream and
 * the private load(Document) walks it. Repeated loads add to or overwrite earlier entries until
 * clear is called.
 */
package com.velmenex.mobile;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GlobalCfg {
	private static final String TAG = "GlobalCfg";

	private HashMap<String, String> mKeyValues = new HashMap<String, String>();

	public void clear() {
		mKeyValues.clear();
	}

	/**
	 * Returns null on any parser, parse or I/O error. If the parser does not support the DOCTYPE
	 * feature, only a warning is logged and parsing continues.
	 */
	public Document getDomElement(InputStream is) {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// refuse DOCTYPE declarations where the parser supports it
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			Log.w(TAG, "disallow-doctype-decl not supported");
		}
		try {

			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(is);

		} catch (ParserConfigurationException e) {
			Log.e(TAG, e.getMessage());
			return null;
		} catch (SAXException e) {
			Log.e(TAG, e.getMessage());
			return null;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return null;
		}
		return doc;
	}

	/**
	 * Same as the stream variant, but reads the XML from a string through a StringReader.
	 */
	public Document getDomElement(String xml) {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// refuse DOCTYPE declarations where the parser supports it
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			Log.w(TAG, "disallow-doctype-decl not supported");
		}
		try {

			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is);

		} catch (ParserConfigurationException e) {
			Log.e(TAG, e.getMessage());
			return null;
		} catch (SAXException e) {
			Log.e(TAG, e.getMessage());
			return null;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return null;
		}
		return doc;
	}

	/**
	 * Returns null when the asset cannot be opened; callers then skip parsing.
	 */
	private InputStream readFromAsset(String fileName, Context context) {
		InputStream fis = null;
		try {
			fis = context.getResources().getAssets().open(fileName, AssetManager.ACCESS_RANDOM);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fis;
	}

	private InputStream readFromFile(File file) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fis;
	}

	/**
	 * For each listed tag only the first element's URL attribute is stored, under the tag name. A
	 * missing attribute is stored as "" because DOM getAttribute returns an empty string. Config
	 * elements are read in document order, so a repeated Name keeps the last Value.
	 */
	private void load(Document doc) {
		if (doc != null) {
			final String[] tags = { "PatchInfo", "LoginInfo", "RegURL", "MainURL", "TutorialURL", "AccountURL", "BBS", "GM", "FlashNews",
					"UpdatePackDown" };
			for (String tag: tags) {
				NodeList nl = doc.getElementsByTagName(tag);
				if (nl != null && nl.getLength() != 0) {
					Element e = (Element) nl.item(0);
					String url = e.getAttribute("URL");
					Log.i(TAG, tag + " => " + url);
					mKeyValues.put(tag, url);
				}
			}
			
			NodeList nl = doc.getElementsByTagName("Config");
			if (nl != null && nl.getLength() != 0) {
				for (int i = 0; i < nl.getLength(); ++i) {
					Element e = (Element) nl.item(i);
					String name = e.getAttribute("Name");
					String value = e.getAttribute("Value");
					Log.i(TAG, name + " => " + value);
					mKeyValues.put(name, value);
				}
			}
		}
	}

	/**
	 * The stream is closed after parsing even when parsing returned null.
	 */
	public void load(File file) {
		InputStream is = readFromFile(file);
		if (is != null) {
			Document doc = getDomElement(is);
			load(doc);
			try {
				is.close();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	public void load(String fileName, Context context) {
		// getExternalFilesDir can return null when external storage is unavailable, so the
		// internal files directory is used as the fallback.
		File filesDir = context.getExternalFilesDir(null);
		if (filesDir == null) {
			filesDir = context.getFilesDir();
		}
		if (filesDir != null) {
			// For "Global.xml" this checks "TestGlobal.xml". If that file exists, the asset is
			// never read.
			File file = new File(filesDir, "Test" + fileName);
			if (file.exists() && file.isFile()) {
				load(file);
				return;
			}
		}
		
		InputStream is = readFromAsset(fileName, context);
		if (is != null) {
			Document doc = getDomElement(is);
			load(doc);
			try {
				is.close();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	public String get(String key, String defaultValue) {
		// containsKey is checked rather than a null result, so the default applies only to absent
		// keys.
		if (mKeyValues.containsKey(key)) {
			return mKeyValues.get(key);
		} else {
			return defaultValue;
		}
	}

	public boolean get(String key, boolean defaultValue) {
		// "1" and "true" in any case give true. "0", "false" and any other text, for example
		// "yes", give false. The default is used only when the key is missing.
		if (mKeyValues.containsKey(key)) {
			String v = mKeyValues.get(key);
			if (v.equals("1") ) {
				return true;
			} else if (v.equals("0")) {
				return false;
			} else if (v.equalsIgnoreCase("true")) {
				return true;
			} else if (v.equalsIgnoreCase("false")) {
				return false;
			} else {
				return false;
			}
		} else {
			return defaultValue;
		}
	}

}
