package io.dcloud.common.adapter.util;

import java.lang.reflect.Method;

/**
 * Calls the static methods of helper classes that may or may not be in the app, by name.
 * No such class is part of this project (resource decryption is not shipped), so these calls give
 * null.
 */
public class InvokeExecutorHelper {
	public static final InvokeExecutor RSAUtils = new InvokeExecutor("io.dcloud.encryption.RSAUtils");
	public static final InvokeExecutor AesEncryptionUtil = new InvokeExecutor("io.dcloud.encryption.AesEncryptionUtil");

	public static class InvokeExecutor {
		private final String mClassName;

		public InvokeExecutor(String className) {
			mClassName = className;
		}

		/**
		 * Calls the named static method of the class.
		 * @return its result, or null when the class or method is absent or the call fails
		 */
		public Object invoke(String method, Class[] types, Object... args) {
			try {
				Class<?> c = Class.forName(mClassName);
				Method m = c.getMethod(method, types);
				return m.invoke(null, args);
			} catch (Exception e) {
				return null;
			}
		}
	}
}
