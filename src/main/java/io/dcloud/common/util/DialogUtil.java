package io.dcloud.common.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Dialogs in the engine's look.
 */
public class DialogUtil {

	/** A dialog builder with the device's light alert theme. */
	public static AlertDialog.Builder initDialogTheme(Context context) {
		return new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
	}
}
