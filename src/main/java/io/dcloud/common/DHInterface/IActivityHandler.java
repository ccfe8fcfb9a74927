package io.dcloud.common.DHInterface;

import android.content.Context;

/**
 * The host's handle on a running screen.
 */
public interface IActivityHandler {
	/** The screen's context. */
	Context getContext();
}
