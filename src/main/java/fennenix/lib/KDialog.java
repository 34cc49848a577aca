/*
 * Wraps toasts and AlertDialog building so callers get one int callback. Buttons are renumbered 0
 * to 2 in the order given, list items keep their index, and a cancel arrives as -1.
 */
package fennenix.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short messages and dialogs. A dialog reports the chosen item or button by its index, and -1 when
 * it is cancelled.
 */
public class KDialog {
	public interface OnClickListener {
		void onClick(int id);
	}

	// Shows msg for the given seconds. center is kept for callers; text toasts place themselves.
	public static void splash(Context ctx, String msg, double seconds, boolean center) {
		// A toast has only two lengths, so the long one is picked above 2 seconds and then
		// cancelled at the exact time: 1.5 gives a short toast cut off at 1500 ms.
		final Toast t = Toast.makeText(ctx, msg, (seconds > 2)? Toast.LENGTH_LONG: Toast.LENGTH_SHORT);
		t.show();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				t.cancel();
			}
		}, (long)(seconds * 1000));
	}

	// list dialog: the item's index goes to l
	public static void dlg(Context ctx, Drawable icon, String title, String[] items, boolean cancelable, final OnClickListener l) {
		// Item clicks pass which through click unchanged, since item indexes are 0 or more.
		AlertDialog.Builder b = new AlertDialog.Builder(ctx).setIcon(icon).setTitle(title).setItems(items, click(l));
		show(b, cancelable, l);
	}

	// message dialog with up to three buttons (null = none): 0, 1 and 2 go to l
	public static void dlg(Context ctx, Drawable icon, String title, String message, String b1, String b2, String b3,
								  boolean cancelable, final OnClickListener l) {
		AlertDialog.Builder b = new AlertDialog.Builder(ctx).setIcon(icon).setTitle(title).setMessage(message);
		if (b1 != null) b.setPositiveButton(b1, click(l));
		if (b2 != null) b.setNeutralButton(b2, click(l));
		if (b3 != null) b.setNegativeButton(b3, click(l));
		show(b, cancelable, l);
	}

	public static void showDlg(Activity a, Dialog d) {
		d.show();
	}

	// which is an item index, or BUTTON_POSITIVE (-1), BUTTON_NEUTRAL (-3) or BUTTON_NEGATIVE (-2)
	private static DialogInterface.OnClickListener click(final OnClickListener l) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// Example: the neutral button arrives as -3 and is reported as 1. Remapping
				// positive to 0 leaves -1 free for cancel.
				l.onClick(which == DialogInterface.BUTTON_POSITIVE? 0:
						  which == DialogInterface.BUTTON_NEUTRAL? 1:
						  which == DialogInterface.BUTTON_NEGATIVE? 2: which);
			}
		};
	}

	private static void show(AlertDialog.Builder b, boolean cancelable, final OnClickListener l) {
		// l must be non-null: both clicks and cancel call it directly.
		b.setCancelable(cancelable).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				l.onClick(-1);
			}
		});
		b.show();
	}
}
