/*
 * Checks init: valid arguments fetch the media config and store it under the app's files, a repeat
 * init fetches nothing, and bad arguments send nothing at all.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.admixer.ads.AdMixer;
import com.admixer.common.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class InitTest extends SdkTestBase {

	@Test
	public void initLoadsTheConfigOnceAndKeepsItInTheAppsFiles() {
		init("1001", "2001");
		waitFor(() -> requests("media_conf").size() == 2);

		String first = requests("media_conf").get(0);
		// The first request names the key and both units, joined by a comma, and carries an adid
		// parameter.
		assertTrue(first, first.contains("media_key=KEY") && first.contains("adunit_id=1001,2001") && first.contains("&adid="));
		assertTrue(new File(context().getFilesDir(), "admixer/media_conf").isFile());

		AdMixer.init(context(), "KEY", new ArrayList<>(Arrays.asList("1001", "2001")));
		settle();
		assertEquals(2, requests("media_conf").size());
	}

	@Test
	public void aMistakeInTheArgumentsSendsNoRequest() {
		// An empty key, an empty unit list and a unit of "banner" are each refused before any
		// request; the advertising id stays null as well.
		AdMixer.init(context(), "", new ArrayList<>(Arrays.asList("1001")));
		AdMixer.init(context(), "KEY", new ArrayList<>(Collections.<String>emptyList()));
		AdMixer.init(context(), "KEY", new ArrayList<>(Arrays.asList("banner")));
		settle();
		assertEquals(0, server.requests().size());
		assertEquals(null, Constants.getAdvertisingId());
	}
}
