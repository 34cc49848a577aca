/*
 * Checks KLayout's stacking in both orientations, rule pairs overriding it, size defaults,
 * automatic ids and named ids.
 */
package fennenix.lib;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KLayoutTest {
	static int[] rules(View v) {
		return ((RelativeLayout.LayoutParams)v.getLayoutParams()).getRules();
	}

	@Test
	public void stackedViewsGoBelowOrRightOfTheOneBeforeAndRulesOverrideIt() {
		KLayout v = new KLayout(RuntimeEnvironment.getApplication(), "v");
		View t = v.addTextView(0, "title");
		View e = v.addEditText(69, "");
		// Explicit rules replace stacking: BELOW comes from the pair, not from the edit text added
		// before.
		View s = v.addTextView(0, new int[]{3, 69, 11, 94}, 0, 0, "[Save]");
		// Automatic ids start at 0x10000, far above the small ids callers pass.
		assertTrue(t.getId() != 0 && t.getId() != 69 && t.getId() > 102);
		assertEquals(t.getId(), rules(e)[RelativeLayout.BELOW]);
		assertEquals(69, rules(s)[RelativeLayout.BELOW]);
		assertEquals(RelativeLayout.TRUE, rules(s)[RelativeLayout.ALIGN_PARENT_RIGHT]);
		assertEquals(0, rules(s)[RelativeLayout.LEFT_OF]);
		assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, s.getLayoutParams().width);

		KLayout h = new KLayout(RuntimeEnvironment.getApplication(), "h");
		// An empty rule array stacks like null, and a width of 320 is used as given.
		View a = h.addView(new View(RuntimeEnvironment.getApplication()), new int[]{}, 320, 0);
		View b = h.addButton(2, "b");
		assertEquals(320, a.getLayoutParams().width);
		assertEquals(a.getId(), rules(b)[RelativeLayout.RIGHT_OF]);
		assertEquals(0, rules(b)[RelativeLayout.BELOW]);

		View p = new KLayout(RuntimeEnvironment.getApplication()).addButton(3, "p");
		// A layout built without an orientation links nothing.
		assertEquals(0, rules(p)[RelativeLayout.BELOW] + rules(p)[RelativeLayout.RIGHT_OF]);
		assertEquals(KLayout.ID("Shutter"), KLayout.ID("Shutter"));
		assertNotEquals(KLayout.ID("Shutter"), KLayout.ID("Timer"));
	}
}
