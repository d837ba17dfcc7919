/*
 * Checks each precondition a view enforces before loading: AdInfo set, init run, the unit given to
 * init, one view per unit, and the unit present in the config. Each one ends in a failure event,
 * and most end before any ad request.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.admixer.ads.AdInfo;

import org.junit.Test;

public class BaseAdViewGuardsTest extends SdkTestBase {

	void assertFailsWithoutLoading(String event) {
		waitFor(() -> !events.isEmpty());
		assertEquals(event, events.get(0));
		// settle gives any late load time to show up before the test asserts that no ad request
		// was sent.
		settle();
		assertTrue(requests("ad_req").isEmpty());
	}

	@Test
	public void aViewWithoutAdInfoLoadsNothing() {
		banner(activity(), null);
		assertFailsWithoutLoading("failed:-2147483647:AdInfo not set.");
	}

	@Test
	public void aViewBeforeInitLoadsNothing() {
		banner(activity(), new AdInfo("1001"));
		assertFailsWithoutLoading("failed:-2147483647:MediaKey not init. Please check the following code - "
				+ "AdMixer.init(Context context, String mediaKey, ArrayList<String> adunits)");
	}

	@Test
	public void aUnitNotGivenToInitLoadsNothing() {
		init("1001");
		banner(activity(), new AdInfo("2001"));
		assertFailsWithoutLoading("failed:-2147483647:Adunit not init. Please check the following code - "
				+ "AdMixer.init(Context context, String mediaKey, ArrayList<String> adunits)");
	}

	@Test
	public void aSecondViewOnTheSameUnitLoadsNothing() {
		init("1001");
		Activity activity = activity();
		banner(activity, new AdInfo("1001"));
		waitFor(() -> events.contains("received:admixerrtb"));
		events.clear();
		banner(activity, new AdInfo("1001"));
		waitFor(() -> !events.isEmpty());
		assertEquals("failed:-2147483647:Ad Object with adunit ID(1001) is already Exist", events.get(0));
		// The first view's single request stays the only one.
		assertEquals(1, requests("ad_req").size());
	}

	@Test
	public void aUnitTheConfigLacksAsksForTheConfigAgain() {
		init("1001", "1003");
		int configRequests = requests("media_conf").size();
		banner(activity(), new AdInfo("1003"));
		waitFor(() -> !events.isEmpty());
		assertEquals("failed:-2147483641:Failed to load adunit config (adunit ID : 1003)", events.get(0));
		// Besides the failure, a unit missing from the config makes the SDK ask for the config
		// again.
		waitFor(() -> requests("media_conf").size() > configRequests);
	}
}
