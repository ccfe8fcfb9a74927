/*
 * Declares the completion callback for DNetItem network requests.
 */
package io.dcloud.daps;

public class DAps {

	/**
	 * DNetItem请求结束的回调；message为返回的内容，失败时为null
	 */
	public interface DApsListener {
		void onCompleted(DNetItem item, String message);
	}
}
