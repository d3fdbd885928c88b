/*
 * Runs the DownJoy game center inside a Robolectric NativeActivity and checks it through the
 * GameCenter interface: setup from the manifest, the product list from the asset and from a
 * configured URL, login, logout, account switching, purchase and the foreground check. setUp
 * builds a fresh activity for each test and installs an Events listener, so a test reads the
 * callbacks it caused as one space-separated string from take. The Downjoy SDK answers each dialog
 * at once on the calling thread, so the tests read events right after a call returns. Only the URL
 * download needs the main looper to be run.
 */
package com.velmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.downjoy.Downjoy;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownJoyGameCenterTest {
	private ActivityController<NativeActivity> mController;
	private GameCenter mGameCenter;
	/**
	 * Replaced for one step in purchaseWaitsForTheLoginThenPays and restored afterwards.
	 */
	private Events mEvents = new Events();

	@Before
	public void setUp() {
		// setup() drives create, start and resume, so before each test the game center exists and
		// has had onStart and onResume.
		mController = Robolectric.buildActivity(NativeActivity.class).setup();
		mGameCenter = mController.get().getGameCenter();
		mGameCenter.setListener(mEvents);
	}

	/**
	 * The fixed user, zone and description come back as uid, zid and desc in the payment's ext
	 * info, which purchaseWaitsForTheLoginThenPays decodes.
	 */
	private GameCenter.Payment payment(String identifier) {
		GameCenter.Payment payment = new GameCenter.Payment();
		payment.identifier = identifier;
		payment.userId = "42";
		payment.zoneId = "3";
		payment.description = "gold";
		return payment;
	}

	private void awaitProductCfg() throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The download thread posts onProductCfg to the main looper, which stays idle until then;
		// this waits up to 400 × 25 ms = 10 s for the post and then runs it with idle().
		for (int i = 0; i < 400 && looper.isIdle(); ++i) {
			Thread.sleep(25);
		}
		looper.idle();
	}

	@Test
	public void setUpReadsTheManifestAndRefusesWithoutAnId() {
		// The call is expected to succeed and to have created the Downjoy instance whose manifest
		// options are checked next.
		assertTrue(mGameCenter.hide(""));
		Downjoy downjoy = Downjoy.getInstance();
		assertTrue(downjoy.isShowDownjoyIconAfterLogined());
		assertEquals(5, downjoy.getInitLocation()); // RightBottom
		assertFalse(downjoy.isRestartOnSwitchAccount());

		// Without DownJoyAppId in the meta-data, a second activity's game center refuses login and
		// purchase and reports empty ids and products. Because each getInstance with arguments
		// replaces the shared instance, the final equality shows that no new Downjoy was created.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.velmenex.mobile").applicationInfo.metaData
				.remove("DownJoyAppId");
		GameCenter unset = Robolectric.buildActivity(NativeActivity.class).setup().get().getGameCenter();
		assertFalse(unset.login());
		assertFalse(unset.purchase(payment("com.velmenex.mobile.gold60")));
		assertEquals("", unset.getUserId());
		assertEquals("", unset.getSessionId());
		assertTrue(unset.getProducts().isEmpty());
		assertEquals(downjoy, Downjoy.getInstance());
	}

	@Test
	public void productsFromTheAsset() {
		mGameCenter.hide("");
		List<GameCenter.Product> products = mGameCenter.getProducts();
		// The asset holds three products, and the second is gold300 priced at 30. Its source reads
		// DownJoy rather than the asset's name.
		assertEquals(3, products.size());
		GameCenter.Product product = products.get(1);
		assertEquals("com.velmenex.mobile.gold300", product.identifier);
		assertEquals(30f, product.price, 0f);
		assertEquals("300", product.detail);
		assertEquals("CNY", product.currency);
		assertEquals("DownJoy", product.source);
		assertEquals(2, product.priority);
	}

	@Test
	public void productsFromTheConfiguredURL() throws Exception {
		// A single product, served from a local HTTP server that port 0 binds to a free port.
		byte[] xml = "<ProductCfg><Product Id=\"gem\" Description=\"Gem\" Price=\"1.5\" Amount=\"1\" Currency=\"CNY\" Priority=\"9\" Ext1=\"\" Ext2=\"\"/></ProductCfg>"
				.getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/products.xml", exchange -> {
			exchange.sendResponseHeaders(200, xml.length);
			exchange.getResponseBody().write(xml);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/products.xml";
		// A TestGlobal.xml in the external files dir is read in place of Global.xml, whose
		// DownJoyCfgURL is empty, so the game center gets this server's URL.
		Files.write(new File(mController.get().getExternalFilesDir(null), "TestGlobal.xml").toPath(),
				("<Global><Config Name=\"DownJoyCfgURL\" Value=\"" + url + "\"/></Global>").getBytes(StandardCharsets.UTF_8));
		try {
			mGameCenter.hide("");
			assertEquals(3, mGameCenter.getProducts().size()); // the asset's, until the download is in
			awaitProductCfg();
		} finally {
			// Stopping the server here makes the later fetch fail.
			server.stop(0);
		}
		assertEquals("gem", mGameCenter.getProducts().get(0).identifier);
		assertEquals(1.5f, mGameCenter.getProducts().get(0).price, 0f);

		mController.pause().resume(); // fetches again, and fails
		awaitProductCfg();
		// The failed fetch hands null to onProductCfg, and the downloaded list stays: one product,
		// not the asset's three.
		assertEquals(1, mGameCenter.getProducts().size());
	}

	@Test
	public void loginTellsTheGameAndKeepsTheAccount() {
		assertEquals("", mGameCenter.getUserId());
		// enterAccount sets the account that the next login dialog returns; until it is called,
		// the dialog reports an error.
		assertTrue(mGameCenter.login()); // no account entered: the dialog is closed
		assertEquals("leave", mEvents.take());
		assertFalse(mGameCenter.isLoggedIn());

		Downjoy.getInstance().enterAccount("123", "player");
		assertTrue(mGameCenter.login());
		assertEquals("login leave", mEvents.take());
		assertEquals("123", mGameCenter.getUserId());
		assertEquals("player", mGameCenter.getUserName());
		assertNotEquals("", mGameCenter.getSessionId());
		// The session id is the dialog's random token, and the auth token is expected to be that
		// same value.
		assertEquals(mGameCenter.getSessionId(), mGameCenter.getAuthToken());
		assertEquals("DJ", mGameCenter.getUserTag());
	}

	@Test
	public void logoutAndSwitchAccountFromTheMemberCenter() {
		mGameCenter.hide("");
		Downjoy downjoy = Downjoy.getInstance();
		downjoy.enterAccount("1", "first");
		mGameCenter.login();
		assertTrue(mGameCenter.logout());
		assertFalse(mGameCenter.isLoggedIn());
		assertEquals("", mGameCenter.getUserName());

		mGameCenter.login();
		// Only an empty position opens the member center; take then clears the events left by the
		// login before it.
		assertFalse(mGameCenter.show("toolbar"));
		assertTrue(mGameCenter.show(""));
		mEvents.take();
		downjoy.enterAccount("2", "second");
		// Switching account in the member center is expected to log out, log in the newly entered
		// account and leave, in that order.
		downjoy.pressSwitchAccount();
		assertEquals("logout login leave", mEvents.take());
		assertEquals("second", mGameCenter.getUserName());
	}

	@Test
	public void purchaseWaitsForTheLoginThenPays() throws Exception {
		mGameCenter.hide("");
		Downjoy downjoy = Downjoy.getInstance();
		// Null and unknown identifiers are refused at once. A known product while logged out
		// starts a login, which fails with no account entered, so the payment is reported as
		// failed.
		assertFalse(mGameCenter.purchase(null));
		assertFalse(mGameCenter.purchase(payment("unknown")));
		assertTrue(mGameCenter.purchase(payment("com.velmenex.mobile.gold60"))); // no account: the login fails it
		assertEquals("pay1 leave", mEvents.take());

		// the payment waits while the login runs; a second one is refused meanwhile
		final boolean[] second = { true };
		// onLogin fires while the first purchase still waits on its login, so a purchase made from
		// inside it must be refused.
		mGameCenter.setListener(new Events() {
			@Override
			public void onLogin(Activity activity, GameCenter gameCenter) {
				second[0] = gameCenter.purchase(payment("com.velmenex.mobile.gold300"));
			}
		});
		downjoy.enterAccount("42", "player");
		assertTrue(mGameCenter.purchase(payment("com.velmenex.mobile.gold60")));
		assertFalse(second[0]);
		assertEquals(6f, downjoy.getPaymentMoney(), 0f);
		assertEquals("60 Gold", downjoy.getPaymentName());
		// The ext info is Base64 of a UTF-8 JSON object holding the payment's user, zone,
		// description and product id.
		JSONObject ext = new JSONObject(new String(Base64.decode(downjoy.getPaymentExtInfo(), Base64.DEFAULT), "UTF-8"));
		assertEquals("42", ext.getString("uid"));
		assertEquals("3", ext.getString("zid"));
		assertEquals("gold", ext.getString("desc"));
		assertEquals("com.velmenex.mobile.gold60", ext.getString("id"));

		mGameCenter.setListener(mEvents);
		assertTrue(mGameCenter.purchase(payment("com.velmenex.mobile.gold60")));
		assertEquals("pay1 leave", mEvents.take());
		// setPaid makes later payment dialogs report success, so onPay then gets 0.
		downjoy.setPaid(true);
		assertTrue(mGameCenter.purchase(payment("com.velmenex.mobile.gold680")));
		assertEquals("pay0 leave", mEvents.take());
	}

	@Test
	public void isAppOnForeground() {
		DownJoyGameCenter gameCenter = (DownJoyGameCenter) mGameCenter;
		// Robolectric's default process list puts the app in the foreground; a single cached
		// process with the package name makes the check fail.
		assertTrue(gameCenter.isAppOnForeground());
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = "com.velmenex.mobile";
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) mController.get().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		assertFalse(gameCenter.isAppOnForeground());
	}
}
