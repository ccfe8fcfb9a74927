/*
 * Fetches a key string from the native library loaded at class init and returns it through the
 * caller's KeyTransform.
 */
package io.dcloud.encryption;

class K {
    static {
        System.loadLibrary("so");
    }

    public static native String key();

    public static String applyKey(KeyTransform keyTransform) {
        String temp = key();
        return keyTransform.transform(temp);
    }

    public interface KeyTransform {
        String transform(String key);
    }
}
