/*
 * Checks GlobalCfg: where load finds its file, how repeated and valueless elements are read, how a
 * value becomes a boolean, and that a file that can't be parsed keeps the values loaded earlier.
 */
package com.velmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalCfgTest {
	/**
	 * The activity's external files dir is where the test files are written and where load looks
	 * for TestGlobal.xml.
	 */
	private NativeActivity mActivity = Robolectric.buildActivity(NativeActivity.class).setup().get();

	private File write(String name, String xml) throws Exception {
		File file = new File(mActivity.getExternalFilesDir(null), name);
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void testFileWinsOverTheAssetAndLaterConfigOverwrites() throws Exception {
		GlobalCfg cfg = new GlobalCfg();
		cfg.load("Global.xml", mActivity);
		// With no test file, the asset has DownJoyCfgURL present but empty.
		assertEquals("", cfg.get("DownJoyCfgURL", "none"));

		// With TestGlobal.xml present, the asset's keys are gone, the first MainURL wins, an
		// element without attributes reads as empty and the last Zone Config wins.
		write("TestGlobal.xml", "<Global><MainURL URL=\"first\"/><MainURL URL=\"second\"/><BBS/>"
				+ "<Config Name=\"Zone\" Value=\"1\"/><Config Name=\"Zone\" Value=\"2\"/></Global>");
		cfg = new GlobalCfg();
		cfg.load("Global.xml", mActivity);
		assertEquals("none", cfg.get("DownJoyCfgURL", "none"));
		assertEquals("first", cfg.get("MainURL", ""));
		assertEquals("", cfg.get("BBS", "none"));
		assertEquals("2", cfg.get("Zone", ""));
	}

	@Test
	public void flagsAndAFileThatCannotBeParsed() throws Exception {
		GlobalCfg cfg = new GlobalCfg();
		cfg.load(write("flags.xml", "<Global><Config Name=\"one\" Value=\"1\"/><Config Name=\"yes\" Value=\"TRUE\"/>"
				+ "<Config Name=\"zero\" Value=\"0\"/><Config Name=\"other\" Value=\"maybe\"/></Global>"));
		// "1" and "TRUE" read as true, "0" and other text as false; only a missing key yields the
		// default.
		assertTrue(cfg.get("one", false));
		assertTrue(cfg.get("yes", false));
		assertFalse(cfg.get("zero", true));
		assertFalse(cfg.get("other", true));
		assertTrue(cfg.get("missing", true));

		// The unclosed root can't be parsed, so the earlier load's values stay.
		cfg.load(write("broken.xml", "<Global><Config Name=\"one\" Value=\"0\"/>"));
		assertTrue(cfg.get("one", false));
	}
}
