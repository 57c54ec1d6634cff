/*
 * Stand-in for the phone's tab hosting: Robolectric's own TabActivity and TabHost shadows only
 * record, so these let the framework's TabHost run, and the LocalActivityManager starts the tab
 * activities with Robolectric's controllers, as a phone starts them inside the TabActivity.
 */
package standin;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

public class Tabs {

	@Implements(TabActivity.class)
	public static class ShadowRunningTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class ShadowRunningTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class ShadowRunningTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class ShadowTabActivityManager {
		private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
		private ActivityController<? extends Activity> current;
		private boolean resumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> tab = started.get(id);
			if (tab != current)
				dispatchPause(false);
			if (tab == null) {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				tab = Robolectric.buildActivity(cls, intent).create().start().postCreate(null);
				started.put(id, tab);
			}
			current = tab;
			dispatchResume();
			return tab.get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return started.containsKey(id) ? started.get(id).get() : null;
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : current.get();
		}

		/**
		 * The saved state is ignored, whereas the framework's manager restores each tab activity
		 * from it.
		 */
		@Implementation
		protected void dispatchCreate(Bundle state) {
		}

		/**
		 * Nothing is saved here, unlike the framework's manager, which collects each tab
		 * activity's state.
		 */
		@Implementation
		protected Bundle saveInstanceState() {
			return null;
		}

		@Implementation
		protected void dispatchResume() {
			if (current != null && !resumed)
				current.resume();
			resumed = current != null;
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (current != null && resumed)
				current.pause();
			resumed = false;
		}

		/**
		 * This does nothing, while the framework's manager stops the current tab activity.
		 */
		@Implementation
		protected void dispatchStop() {
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			dispatchPause(finishing);
			for (ActivityController<? extends Activity> tab : started.values())
				tab.stop().destroy();
			started.clear();
			current = null;
		}
	}
}
