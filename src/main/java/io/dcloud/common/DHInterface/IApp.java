package io.dcloud.common.DHInterface;

import android.content.Intent;

/**
 * A web app run by the web runtime, as the host hands it in.
 */
public interface IApp extends IReflectAble {
	boolean isStreamApp();

	/** The absolute path or URL of path, taken relative to base when it is relative. */
	String convert2AbsFullPath(String base, String path);

	String obtainAppId();

	/** The intent that launched this app; changes to it are kept for a restart. */
	Intent obtainWebAppIntent();

	String obtainAppVersionName();
}
