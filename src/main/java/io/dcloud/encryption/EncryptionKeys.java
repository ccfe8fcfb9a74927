/*
 * Source of the resource-decryption key values; both lookups return null regardless of their
 * arguments.
 */
package io.dcloud.encryption;

import android.content.Context;

/**
 * 资源解密用的密钥。本工程不带任何密钥（也不带解密实现），所以均返回null，
 * ResourceKeyStore.decryptData因此给出null，调用方按明文读取资源。
 */
public class EncryptionKeys {

    public static String getPublicKey(Context context, byte version) {
        return null;
    }

    public static String getAesIv() {
        return null;
    }
}
