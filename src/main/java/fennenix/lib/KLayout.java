/*
 * Builds screens in code: each add method makes a view, gives it an id and LayoutParams from its
 * rule array and size, then adds it. Ids come from one static counter shared by all layouts and by
 * ID, so named and automatic ids do not collide. Stacking links each view added without rules to
 * the view added last.
 */
package fennenix.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

/**
 * A RelativeLayout whose int[] rules are (verb, subject) pairs for LayoutParams.addRule, 94 standing
 * for true. Sizes are in px, 0 meaning wrap content. The "h" and "v" forms stack each view added
 * without rules right of, or below, the one added before.
 */
public class KLayout extends RelativeLayout {
	// Ids handed out for names and for views given id 0; they start above the small ids callers use.
	private static final HashMap<String, Integer> ids = new HashMap<String, Integer>();
	/**
	 * Static, so ids are unique across the process, not just within one layout.
	 */
	private static int nextId = 0x10000;
	private final int stack;	// 0: none; RIGHT_OF or BELOW
	private int lastId = 0;

	public KLayout(Context ctx) {
		this(ctx, "");
	}

	public KLayout(Context ctx, String orientation) {
		super(ctx);
		// Any orientation other than "h" and "", including "v", stacks below.
		stack = orientation.equals("h")? RIGHT_OF: orientation.equals("")? 0: BELOW;
	}

	public static int ID(String s) {
		Integer id = ids.get(s);
		// The first request for a name takes the next id; later requests return that same id.
		if (id == null) ids.put(s, id = nextId++);
		return id;
	}

	public <T extends View> T addView(T v, int[] rules, int w, int h) {
		LayoutParams lp = new LayoutParams(w == 0? LayoutParams.WRAP_CONTENT: w, h == 0? LayoutParams.WRAP_CONTENT: h);
		if (rules == null || rules.length == 0) {
			// An empty array counts as no rules. The first view finds lastId 0 and so gets no
			// stacking rule.
			if (stack != 0 && lastId != 0) lp.addRule(stack, lastId);
		} else {
			// A trailing odd entry is ignored. Example {3, 69, 11, 94}: BELOW 69 and
			// ALIGN_PARENT_RIGHT TRUE.
			for (int i = 0; i+1 < rules.length; i += 2)
				lp.addRule(rules[i], rules[i+1] == 94? TRUE: rules[i+1]);
		}
		// A view without an id gets one, so the next stacked view can refer to it.
		if (v.getId() == NO_ID) v.setId(nextId++);
		// Set for views with rules too, so stacking always follows the most recently added view.
		lastId = v.getId();
		addView(v, lp);
		return v;
	}

	private <T extends View> T addView(int id, T v, int[] rules, int w, int h) {
		// 0 keeps the view's own id; for a new view that is NO_ID, which is then replaced
		// automatically.
		if (id != 0) v.setId(id);
		return addView(v, rules, w, h);
	}

	public Button addButton(int id, int[] rules, int w, int h, String text) {
		Button b = addView(id, new Button(getContext()), rules, w, h);
		b.setText(text);
		return b;
	}

	public Button addButton(int id, String text) {
		return addButton(id, null, 0, 0, text);
	}

	public TextView addTextView(int id, int[] rules, int w, int h, String text) {
		TextView t = addView(id, new TextView(getContext()), rules, w, h);
		t.setText(text);
		return t;
	}

	public TextView addTextView(int id, String text) {
		return addTextView(id, null, 0, 0, text);
	}

	public EditText addEditText(int id, String text) {
		EditText e = addView(id, new EditText(getContext()), null, 0, 0);
		e.setText(text);
		return e;
	}

	// a blank spacer
	public View addDivider(int id, int[] rules, int w, int h) {
		return addView(id, new View(getContext()), rules, w, h);
	}

	public static Point getScreenSize(Activity a) {
		Point p = new Point();
		a.getWindowManager().getDefaultDisplay().getSize(p);
		return p;
	}

	// "Fullscreen" hides the status bar, "Titleless" the title bar; call before setContentView.
	public static void setScreenStyle(Activity a, String style) {
		if (style.contains("Titleless")) a.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (style.contains("Fullscreen"))
			a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static void exitApp(Activity a) {
		a.finish();
	}

	public static void msgBox(Context ctx, String msg) {
		new AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton("OK", null).show();
	}

	public static void showKeyboard(Context ctx, EditText et) {
		// Focus comes first so the keyboard is shown for this field.
		et.requestFocus();
		((InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
	}
}
