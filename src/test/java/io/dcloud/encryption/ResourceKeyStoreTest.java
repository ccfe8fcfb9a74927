/*
 * Checks the per-package key table built by ResourceKeyStore.parseResources. Also checks that
 * BaseInfo.handleEncryption returns null for each input shown here.
 */
package io.dcloud.encryption;

import static org.junit.Assert.*;

import android.content.Context;

import io.dcloud.common.util.BaseInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceKeyStoreTest {

	@Test public void keysReplacedOnlyByAValidEntry() throws Exception {
		ResourceKeyStore ks = ResourceKeyStore.getInstance();
		// Only a.js is kept. b.js has no algorithm, and c.js is not an object.
		ResourceKeyStore.parseResources("p", new JSONObject("{resources:{'a.js':{algorithm:'aes',key:'k1'},'b.js':{key:'x'},'c.js':1}}"));
		assertEquals("{a.js=k1}", ks.getResources("p").toString());
		// This input, an empty object and a null object below all contain no valid entry, so the
		// existing table for "p" stays unchanged.
		ResourceKeyStore.parseResources("p", new JSONObject("{resources:{'b.js':{key:'x'}}}"));
		ResourceKeyStore.parseResources("p", new JSONObject("{}"));
		ResourceKeyStore.parseResources("p", null);
		assertEquals("{a.js=k1}", ks.getResources("p").toString());
		ResourceKeyStore.parseResources("p", new JSONObject("{resources:{'d.js':{algorithm:'aes',key:'k2'}}}"));
		// A valid entry replaces the whole table instead of being merged in, so a.js is gone.
		assertEquals("{d.js=k2}", ks.getResources("p").toString());
	}

	/** No key and no decoder: null for plain, headed or cut-short data, so the bytes are read as they are. */
	@Test public void nothingIsDecrypted() {
		Context ctx = RuntimeEnvironment.getApplication();
		assertNull(BaseInfo.handleEncryption(ctx, "{\"id\":\"A\"}".getBytes()));
		assertNull(BaseInfo.handleEncryption(ctx, new byte[]{5, 15, 53, 43, 0, 0, 2, 1, 9, 9, 7}));
		assertNull(BaseInfo.handleEncryption(ctx, new byte[]{5, 15, 53, 43, 0, 1, 0, 1, 9}));
	}
}
