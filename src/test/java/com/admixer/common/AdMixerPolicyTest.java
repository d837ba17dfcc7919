/*
 * Tests AdMixerPolicy directly, without init. configure feeds a media-config body to updateConfig
 * with three adapters registered, picks draws repeated adapter choices for one unit, and network
 * reads one network's stats through getObject. The tests cover priority and portion selection,
 * counting of load results and a config that is refused.
 */
package com.admixer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.admixer.SdkTestBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AdMixerPolicyTest extends SdkTestBase {
	final AdMixerPolicy policy = new AdMixerPolicy();
	final HashMap<String, String> adapters = new HashMap<>();

	void configure(String... units) throws Exception {
		for (String name : new String[] {"a", "b", "c"})
			adapters.put(name, "com.example." + name);
		policy.updateConfig(context(), adapters, new JSONObject(mediaConf(units)).getJSONObject("body"));
	}

	List<String> picks(String unitId, int count, boolean newSerial) {
		Object unit = policy.getAdunit(unitId);
		List<String> picks = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// With newSerial, each pick starts a new ad serial; without it, all picks share the
			// current serial.
			if (newSerial)
				policy.increaseAdSerial(unit);
			picks.add(policy.selectAdapter(context(), unit));
		}
		return picks;
	}

	JSONObject network(String unitId, int index) throws Exception {
		// The getObject result is read as JSON whose items array holds the networks in the order
		// the config lists them.
		JSONArray items = ((JSONObject) policy.getObject(10002, unitId)).getJSONArray("items");
		return items.getJSONObject(index);
	}

	@Test
	public void priorityTakesTheNextUsableNetworkOncePerSerial() throws Exception {
		configure(unit("1", 0, 0, "missing:100", "a:100", "b:100", "c:100"));
		// After setObject(20001, "a"), picks within one serial skip "missing" and a and give b and
		// then c, then null once none is left; a new serial starts again at b.
		policy.setObject(20001, "a");
		assertEquals(List.of("b", "c"), picks("1", 2, false));
		assertNull(policy.selectAdapter(context(), policy.getAdunit("1")));
		assertEquals(List.of("b"), picks("1", 1, true));
	}

	@Test
	public void priorityPortionFollowsTheSharesWithTheFirstAsBackup() throws Exception {
		configure(unit("1", 0, 1, "a:0", "b:50", "c:50"));
		// Strategy 1, with a at 0 and b and c at 50 each, alternates b and c across serials and
		// never picks a.
		assertEquals(List.of("b", "c", "b", "c"), picks("1", 4, true));

		// setObject(20001) on b drops b's rolling portion to 0 and gives c all of it, 1.0;
		// setObject(20002) on b brings b back to 0.5.
		policy.setObject(20001, "b");
		assertEquals(0.0, network("1", 1).getDouble("rollingPortion"), 0);
		assertEquals(1.0, network("1", 2).getDouble("rollingPortion"), 0);
		policy.setObject(20002, "b");
		assertEquals(0.5, network("1", 1).getDouble("rollingPortion"), 0);
	}

	@Test
	public void loadResultsAreCountedApartWithTheirAverageTime() throws Exception {
		configure(unit("1", 0, 0, "a:100"));
		Object unit = policy.getAdunit("1");
		policy.updateLoadResult(context(), 0, null, 100, unit, "a");
		// The average covers all three results: (100 + 200 + 600) / 3 = 300, while successes,
		// timeouts and other failures each have their own counter.
		policy.updateLoadResult(context(), -2147483644, "Load Timeout", 200, unit, "a");
		policy.updateLoadResult(context(), -2147483640, "no fill", 600, unit, "a");
		JSONObject a = network("1", 0);
		assertEquals(1, a.getInt("loadSuccessCount"));
		assertEquals(1, a.getInt("timeoutCount"));
		assertEquals(1, a.getInt("loadFailCount"));
		assertEquals(300, a.getLong("avrLoadingTime"));
	}

	@Test
	public void aConfigMissingARequiredKeyLeavesTheFormerUnits() throws Exception {
		configure(unit("1", 0, 0, "a:100"));
		// Removing interval from unit 2 makes updateConfig refuse the whole new config, so unit 1
		// from the earlier config stays and unit 2 is never added.
		policy.updateConfig(context(), adapters, new JSONObject(mediaConf(unit("2", 0, 0, "a:100").replace("\"interval\":30,", ""))).getJSONObject("body"));
		assertNotNull(policy.getAdunit("1"));
		assertNull(policy.getAdunit("2"));
	}
}
