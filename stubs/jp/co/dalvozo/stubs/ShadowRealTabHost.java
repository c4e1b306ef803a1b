package jp.co.dalvozo.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host fill-in, not a stand-in: Robolectric's own TabHost shadow looks its tab bar up in the
 * Activity's content only, so a TabHost inflated in a view (ConfigView) or a dialog (IndexListView)
 * gets none and fails. These empty shadows let Android's real TabHost and TabSpec run.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}
}
