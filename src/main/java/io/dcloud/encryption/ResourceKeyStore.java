/*
 * Keeps a process-wide map from a path to that path's resource-name-to-key map and fills it from a
 * JSON "resources" object. decryptData unwraps a framed byte array: it takes a length-prefixed
 * RSA-wrapped key, decrypts that key with a public key chosen by the frame's version byte, then
 * AES-decrypts the rest with it. The RSA and AES steps run through reflective InvokeExecutorHelper
 * calls.
 */
package io.dcloud.encryption;

import android.content.Context;

import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.util.JSONUtil;

import java.security.PublicKey;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 密钥存储器
 */
public class ResourceKeyStore {
    public static final String CLASS_TAG = ResourceKeyStore.class.getSimpleName();

    private ResourceKeyStore() {
    }

    /**
     * The holder class loads, and so builds the instance, only on the first getInstance call.
     */
    private static class InstanceHolder {
        public static final ResourceKeyStore INSTANCE = new ResourceKeyStore();
    }

    public static ResourceKeyStore getInstance() {
        return InstanceHolder.INSTANCE;
    }



    private HashMap<String, Map<String, String>> resourceKeys = new HashMap<>();

    public void putResources(String path, Map<String, String> resource) {
        resourceKeys.put(path, resource);
    }

    public void removeResources(String path) {
        resourceKeys.remove(path);
    }

    public Map<String, String> getResources(String path) {
        return resourceKeys.get(path);
    }

    /**
     * Each entry needs both "algorithm" and "key"; only the key string is stored under the entry's
     * name.
     */
    public static void parseResources(String path, JSONObject data) {
        if (data == null || !data.has("resources")) {
            return;
        }
        JSONObject jsonObject = JSONUtil.getJSONObject(data, "resources");
        if (jsonObject != null) {
            Map<String, String> resources = new HashMap<>();
            Iterator<String> iterator = jsonObject.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                if (jsonObject.has(key)) {
                    try {
                        // Throws if the value is not an object; the catch skips only that entry,
                        // so later entries still load.
                        JSONObject resource = jsonObject.getJSONObject(key);
                        if (resource != null && resource.has("algorithm") && resource.has("key")) {
                            // The result is discarded, so "algorithm" only has to be present.
                            resource.getString("algorithm");
                            String resourceKey = resource.getString("key");
                            resources.put(key, resourceKey);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The path's earlier map is replaced only when at least one entry was parsed, so an
            // empty or malformed "resources" keeps the old keys.
            if (resources.size() > 0) {
                ResourceKeyStore.getInstance().removeResources(path);
                ResourceKeyStore.getInstance().putResources(path,resources);
            }
        }
    }


    public static String decryptData(Context context, byte[] data) {
        // Needs the four fixed leading bytes and more than 8 bytes in all; anything else returns
        // null.
        if (data != null && data.length > 8 && data[0] == (byte) 5 && data[1] == (byte) 15 && data[2] == (byte) 53 && data[3] == (byte) 43) {
            byte version = data[7];
            String lengthHex = Integer.toHexString(data[5] & 0xff);
            String lengthHex1 = Integer.toHexString(data[6] & 0xff);
            // Bytes 5 and 6 form a big-endian unsigned key length: 0x01 and 0x00 give 256 + 0 =
            // 256 bytes of wrapped key starting at offset 8.
            int length1 = Integer.parseInt(lengthHex, 16) << 8;
            int length2 = Integer.parseInt(lengthHex1, 16);
            int length = length1 + length2;
            // A length equal to the remaining bytes passes and leaves an empty payload.
            if (length > data.length - 8) {
                return null;
            }
            byte[] keyRsa = new byte[length];

            for (int i = 0; i < length; i++) {
                keyRsa[i] = data[i + 8];
            }
            String key = null;
            try {
                // Byte 7 selects which public key is used to unwrap the key.
                String encryptPubKey = EncryptionKeys.getPublicKey(context, version);

                PublicKey publicKey = (PublicKey) InvokeExecutorHelper.RSAUtils.invoke("loadPublicKey", new Class[]{String.class}, encryptPubKey);
                byte[] finalKey = (byte[]) InvokeExecutorHelper.RSAUtils.invoke("decryptDataWithPublicKey", new Class[]{byte[].class, PublicKey.class}, keyRsa, publicKey);
                String realKey = new String(finalKey);
                // The payload is everything after the header and the wrapped key, and it is passed
                // to decrypt as a hex string.
                byte[] realData = new byte[data.length - length - 8];
                for (int i = 0; i < data.length - length - 8; i++) {
                    realData[i] = data[i + length + 8];
                }

                String realDataStr = (String) InvokeExecutorHelper.AesEncryptionUtil.invoke("byte2hex", new Class[]{byte[].class}, new Object[]{realData});
                key = (String) InvokeExecutorHelper.AesEncryptionUtil.invoke("decrypt", new Class[]{String.class, String.class, String.class}, realDataStr, realKey, EncryptionKeys.getAesIv());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return key;
        }
        return null;
    }
}
