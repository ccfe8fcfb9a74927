/*
 * Stand-in for android.support.v4.content.FileProvider of the Android support library
 * (not served by Maven Central). Only getUriForFile, which StreamApp_Updataer.installAPK
 * reaches by reflection: a content Uri of the given authority for the file, as a
 * FileProvider configured with <root-path name="root" path="/"/> gives.
 */
package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider
{
	public static Uri getUriForFile(Context context, String authority, File file)
	{
		return new Uri.Builder().scheme("content").authority(authority)
				.appendPath("root").appendEncodedPath(Uri.encode(file.getAbsolutePath(), "/").substring(1)).build();
	}
}
