package io.dcloud.streamdownload.utils;

import static android.net.ConnectivityManager.*;
import static android.telephony.TelephonyManager.*;
import static io.dcloud.streamdownload.utils.NetworkUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
	Context ctx = RuntimeEnvironment.getApplication();
	ShadowConnectivityManager cm = shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE));

	NetworkInfo net(int type, int sub, State state) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, sub, true, state);
		cm.setActiveNetworkInfo(info);
		return info;
	}

	/** type code, then isWifi, is3GorWifi, is2G3GorWifi */
	void check(int code, boolean wifi, boolean g3, boolean g2) {
		assertEquals(code, getNetType(ctx));
		assertEquals(wifi, isWifi(ctx));
		assertEquals(g3, is3GorWifi(ctx));
		assertEquals(g2, is2G3GorWifi(ctx));
	}

	/** The preferred APN of a CTWAP user. */
	public static class Apn extends ContentProvider {
		static MatrixCursor cursor;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			cursor = new MatrixCursor(new String[]{"user"});
			cursor.addRow(new Object[]{"ctwap"});
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test public void netTypeFromActiveNetwork() {
		net(TYPE_WIFI, 0, State.CONNECTED);
		check(WIFI_NETWORK, true, true, true);
		net(TYPE_MOBILE, NETWORK_TYPE_EDGE, State.CONNECTED);
		check(MOBILE2G_NETWORK, false, false, true);
		net(TYPE_MOBILE, NETWORK_TYPE_UMTS, State.CONNECTED);
		check(MOBILE3G_NETWORK, false, true, true);
		net(TYPE_MOBILE, NETWORK_TYPE_HSPA, State.CONNECTED);
		check(MOBILE3G_NETWORK, false, true, true);
		net(TYPE_MOBILE, NETWORK_TYPE_IDEN, State.CONNECTED);
		check(MOBILE2G_NETWORK, false, false, true);
		net(TYPE_MOBILE, NETWORK_TYPE_LTE, State.CONNECTED);
		check(MOBILE4G_NETWORK, false, false, false);
		net(TYPE_WIFI, 0, State.DISCONNECTED);
		check(TYPE_OTHER_NET, false, false, false);
		cm.setActiveNetworkInfo(null);
		check(UNAVAILABLE_NETWORK, false, false, false);
	}

	@Test public void availableWhenAnyNetworkConnectsAndWapProxy() {
		cm.setNetworkInfo(TYPE_WIFI, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, TYPE_WIFI, 0, true, State.DISCONNECTED));
		cm.setNetworkInfo(TYPE_MOBILE, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, TYPE_MOBILE, 0, true, State.DISCONNECTED));
		assertFalse(isNetworkAvailable(ctx));
		cm.setNetworkInfo(TYPE_MOBILE, ShadowNetworkInfo.newInstance(DetailedState.CONNECTING, TYPE_MOBILE, 0, true, State.CONNECTING));
		assertTrue(isNetworkAvailable(ctx));

		shadowOf(net(TYPE_MOBILE, NETWORK_TYPE_EDGE, State.CONNECTED)).setExtraInfo("CMWAP");
		assertTrue(isNeedProxyWap(ctx));
		shadowOf(net(TYPE_MOBILE, NETWORK_TYPE_EDGE, State.CONNECTED)).setExtraInfo("ctwap");
		assertFalse(isNeedProxyWap(ctx));
		shadowOf(net(TYPE_WIFI, 0, State.CONNECTED)).setExtraInfo("cmwap");
		assertFalse(isNeedProxyWap(ctx));
		// the preferred APN is read and its cursor closed, also when its user decides
		Robolectric.setupContentProvider(Apn.class, "telephony");
		net(TYPE_MOBILE, NETWORK_TYPE_EDGE, State.CONNECTED);
		assertFalse(isNeedProxyWap(ctx));
		assertTrue(Apn.cursor.isClosed());

		// estimated at 20 KB/s against 5 s, whatever the network
		assertEquals(CONTRACT_DOWNLOAD_TYPE_WGT, getDownloadType(ctx, 99));
		assertEquals(CONTRACT_DOWNLOAD_TYPE_STREAM, getDownloadType(ctx, 100));
	}
}
