/*
 * Shows a debug text as a toast for 1.5 seconds.
 */
package fennenix.lib;

import android.content.Context;

// debugging messages
public class dbs {
	public static void dbt(Context ctx, String s) {
		KDialog.splash(ctx, s, 1.5, true);
	}
}
