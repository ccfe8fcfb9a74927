/*
 * Robolectric test of StreamApp_SortMap: it checks the order of sortInsert entries, how install
 * and read types place apps in the installed list, and that deleting an app resets its install
 * state. It also checks that the test flag is recorded only for the app marked in preferences.
 */
package io.dcloud.appstream;

import static org.junit.Assert.*;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.BaseInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamAppSortMapTest {
	@Test
	public void onlineAndInstalledOrderDeleteAndTestMode() {
		DeviceInfo.initPath(RuntimeEnvironment.getApplication());
		// Marks C, and only C, as running in test mode, which the last assertions read back
		// through BaseInfo.sAppIsTests.
		PlatformUtil.getOrCreateBundle("pdr").edit().putString("test_runingC", "true").commit();
		StreamApp_SortMap m = new StreamApp_SortMap();
		AppInfoNode a = new AppInfoNode();
		a.nInstallState = 1;
		m.sortInsert("B", new AppInfoNode());
		m.sortInsert("A", a);
		// B, inserted first and not installed, is expected at index 0 ahead of the installed A.
		assertEquals("B", m.getAppidAtIndex(0));
		assertSame(a, m.getObjectAtIndex(1));
		m.sortInstalldeData("A", a, StreamApp_SortMap.ADD_2_INSTALLED_LIST_TYPE_INSTALL);
		m.sortInstalldeData("B", new AppInfoNode(), StreamApp_SortMap.ADD_2_INSTALLED_LIST_TYPE_READ);
		m.sortInstalldeData("C", new AppInfoNode(), StreamApp_SortMap.ADD_2_INSTALLED_LIST_TYPE_INSTALL);
		// Installing A and then C puts each at the front, while the read type appends B, giving
		// C,A,B.
		assertEquals("C,A,B", ids(m));
		m.sortInstalldeData("B", new AppInfoNode(), StreamApp_SortMap.ADD_2_INSTALLED_LIST_TYPE_INSTALL);
		// Installing B again moves it to the front without adding a second entry.
		assertEquals("B,C,A", ids(m));
		m.deleteInstalldeData("A");
		assertEquals("B,C", ids(m));
		assertEquals(0, a.nInstallState);
		assertEquals(2, m.installedLenght());
		assertEquals("__am=t", BaseInfo.sAppIsTests.get("C"));
		assertNull(BaseInfo.sAppIsTests.get("B"));
	}

	/**
	 * Joins the installed appids in list order with commas, so a whole order fits in one
	 * comparison.
	 */
	static String ids(StreamApp_SortMap m) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < m.installedLenght(); i++) {
			sb.append(i > 0 ? "," : "").append(m.getInstalledAppID(i));
		}
		return sb.toString();
	}
}
