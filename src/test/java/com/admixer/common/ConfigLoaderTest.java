/*
 * Tests the config-loading path. AdMixer.init, or ConfigLoader.initialize followed by
 * requestConfig, fetches media_conf from the local server, AdConfigManager keeps the result, and a
 * listener registered under "test" counts ready and failed outcomes. The tests cover repeated
 * identical answers, falling back to a cached file, retry intervals after failures and per-unit
 * interval defaults.
 */
package com.admixer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.admixer.SdkTestBase;
import com.admixer.ads.AdMixer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ConfigLoaderTest extends SdkTestBase {
	/**
	 * Counters raised from the listener callbacks; tests poll them through waitFor.
	 */
	int ready, failed;

	void listen() {
		AdConfigManager.getInstance().addConfigListener("test", new ConfigLoader.ConfigListener() {
			public void onServerConfigReady() {
				ready++;
			}
			public void onServerConfigFailed() {
				failed++;
			}
		});
	}

	@Test
	public void anEqualHashUpdatesThePolicyOnceButListenersHearReadyEachTime() {
		listen();
		init("1001", "2001");
		// Two ready calls with a load count of 0 show that a second answer with the same hash did
		// not update the policy again; the 300 s media_conf_interval becomes 300000 ms.
		waitFor(() -> ready == 2);
		assertEquals(0, AdConfigManager.getInstance().getConfigLoadCount());
		assertEquals(300 * 1000, ConfigLoader.getInstance().getReloadIntervalMs());
	}

	@Test
	public void aFailedLoadWithNothingInMemoryFallsBackToTheCachedFile() throws Exception {
		File cache = new File(Constants.getCachedConfigPath(context()));
		cache.getParentFile().mkdirs();
		// The cache file is seeded from the answers file the server normally sends, while the
		// server now sends text that is not JSON.
		Files.copy(new File("stubs/answers/media_conf.json").toPath(), cache.toPath());
		server.answer("media_conf", "not json");
		Constants.setAdvertisingId("id");
		listen();
		// Bypasses AdMixer.init: the unit id is added to adUnitIds by hand, and a single request
		// is started with requestConfig(false, 0).
		AdConfigManager.getInstance().adUnitIds.add("1001");
		ConfigLoader.getInstance().initialize(context(), "KEY", AdConfigManager.getInstance().adUnitIds);
		ConfigLoader.getInstance().requestConfig(false, 0);
		waitFor(() -> ready == 1);
		assertNotNull(AdConfigManager.getInstance().getAdunit("1001"));
		// The cached file fills in the unit, yet the reload interval is the 2000 ms short retry
		// because the network answer failed.
		assertEquals(2000, ConfigLoader.getInstance().getReloadIntervalMs());
	}

	@Test
	public void onlyAnEmptyOrUnreadableAnswerTakesTheShortRetry() {
		server.answer("media_conf", "{\"error_code\":5,\"error_msg\":\"unknown media\"}");
		listen();
		AdMixer.init(context(), "KEY", new ArrayList<>(Arrays.asList("1001")));
		// An answer with a nonzero error_code fails twice and keeps the regular collectIntervalMs;
		// only the later 404 with an empty body sets the 2000 ms retry.
		waitFor(() -> failed == 2);
		assertEquals(Constants.collectIntervalMs, ConfigLoader.getInstance().getReloadIntervalMs());

		Constants.currentMediaConfUrl = server.url("missing");
		AdConfigManager.getInstance().reloadConfig();
		waitFor(() -> failed == 3);
		assertEquals(2000, ConfigLoader.getInstance().getReloadIntervalMs());
	}

	@Test
	public void aConfigWithoutItsReloadIntervalCountsAsFailed() {
		server.answer("media_conf", "{\"error_code\":0,\"error_msg\":\"\",\"body\":{\"adunit\":[]}}");
		listen();
		AdMixer.init(context(), "KEY", new ArrayList<>(Arrays.asList("1001")));
		waitFor(() -> ready == 2);
		// A body without media_conf_interval still leads to two ready callbacks, but the load
		// count of -1 marks the load as failed.
		assertEquals(-1, AdConfigManager.getInstance().getConfigLoadCount());
	}

	@Test
	public void intervalsAreSecondsTurnedIntoMsWithDefaults() {
		init("1001", "2001");
		AdConfigManager manager = AdConfigManager.getInstance();
		// The 30 s interval and 10 s fullscreen_timeout written by unit() become 30000 and 10000
		// ms; the unknown unit 9999 gets Constants.requestTimeout and defaultTimeoutMs.
		assertEquals(30 * 1000, manager.getAdInterval("1001"));
		assertEquals(10 * 1000, manager.getFullscreenTimeout("2001"));
		assertEquals(Constants.requestTimeout, manager.getAdInterval("9999"));
		assertEquals(Constants.defaultTimeoutMs, manager.getFullscreenTimeout("9999"));
	}

	@Test
	public void registerAdapterRefusesAClassThatDoesNotExist() {
		// Registering by class name fails for a class that cannot be found and leaves no entry; an
		// existing adapter class is accepted.
		assertFalse(AdConfigManager.getInstance().registerAdapter("other", "com.example.NoSuchAdapter"));
		assertNull(AdConfigManager.getInstance().getAdapterClass("other"));
		assertTrue(AdConfigManager.getInstance().registerAdapter("other", "com.admixer.mediation.AdMixerAdapter"));
	}
}
