/*
 * Lets tab screens run under Robolectric by providing its own shadows for TabHost, TabSpec,
 * TabActivity, ActivityGroup and LocalActivityManager. Local starts each tab's activity through an
 * ActivityController, keyed by tab id, and keeps a lifecycle state string for it. Its dispatch
 * methods are called by the parent activity's lifecycle, and they carry the parent's resume,
 * pause, stop and destroy through to the tabs. Group makes the parent's isFinishing ask Local
 * whether any tab activity is finishing. A tab started while the parent is not resumed stays
 * "started" until the parent's next dispatchResume.
 */
package mobi.dravavex.mobilemusic;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

/**
 * The device's tab screens. Robolectric fakes TabHost and TabActivity and cannot run
 * LocalActivityManager's own start of a tab's activity: here TabHost and TabActivity run their own
 * code, and each tab's activity runs through an ActivityController as a child of its TabActivity.
 * Use with @Config(shadows = { ShadowTabs.Host.class, ShadowTabs.Spec.class, ShadowTabs.Tabs.class,
 * ShadowTabs.Group.class, ShadowTabs.Local.class }).
 */
public class ShadowTabs {

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	/**
	 * Extends Group so a TabActivity gets the same child-finishing rule as a plain ActivityGroup.
	 */
	@Implements(TabActivity.class)
	public static class Tabs extends Group {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
		@RealObject
		private ActivityGroup mGroup;

		// a tab's activity that finishes finishes its TabActivity too, as Activity.finish does for a child
		@Override
		@Implementation
		protected boolean isFinishing() {
			// The check runs on every call: the first time a tab activity is finishing while the
			// group is not, the group is finished, so the super call below returns true.
			if (!super.isFinishing() && Shadow.<Local>extract(mGroup.getLocalActivityManager()).childFinishing()) {
				mGroup.finish();
			}
			return super.isFinishing();
		}
	}

	// the activities of one TabActivity's tabs; the current one follows its parent's pause and resume
	@Implements(LocalActivityManager.class)
	public static class Local {
		private Activity mParent;
		/**
		 * A LinkedHashMap keeps tabs in start order, so dispatchStop and dispatchDestroy walk them
		 * in that order.
		 */
		private final Map<String, ActivityController<? extends Activity>> mControllers = new LinkedHashMap<String, ActivityController<? extends Activity>>();
		/**
		 * Holds "started", "resumed", "paused" or "stopped" per tab id; an id with no entry has no
		 * live activity.
		 */
		private final Map<String, String> mStates = new LinkedHashMap<String, String>();
		private String mCurrent;
		/**
		 * True between the parent's dispatchResume and dispatchPause; only then does startActivity
		 * resume the tab it shows.
		 */
		private boolean mResumed;

		@Implementation
		protected void __constructor__(Activity parent, boolean singleMode) {
			// singleMode is not kept; the parent supplies the class loader and becomes each tab
			// activity's parent.
			mParent = parent;
		}

		@Implementation
		@SuppressWarnings("unchecked")
		protected Window startActivity(String id, Intent intent) {
			// Switching to another tab pauses the old one but leaves it unstopped, ready to resume
			// on return.
			if (mCurrent != null && !mCurrent.equals(id)) {
				pause(mCurrent);
			}
			ActivityController<? extends Activity> c = mControllers.get(id);
			// An intent that is not filterEquals to the old one (action, data, type, class or
			// categories differ; extras are not compared) replaces the tab's activity.
			if (c != null && !c.getIntent().filterEquals(intent)) {
				destroyActivity(id, true);
				c = null;
			}
			if (c == null) {
				try {
					c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
							intent.getComponent().getClassName(), true, mParent.getClassLoader()), intent);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				// Sets the private Activity.mParent and the shadow's parent, so the tab activity
				// sees the TabActivity as its parent.
				ReflectionHelpers.setField(Activity.class, c.get(), "mParent", mParent);
				Shadow.<ShadowActivity>extract(c.get()).setParent(mParent);
				mControllers.put(id, c);
				// Brought only to "started"; resuming waits for mResumed.
				c.create().start().postCreate(null);
				mStates.put(id, "started");
			}
			mCurrent = id;
			if (mResumed) {
				resume(id);
			}
			return c.get().getWindow();
		}

		private void resume(String id) {
			ActivityController<? extends Activity> c = mControllers.get(id);
			// A stopped tab is restarted before its resume, in the platform's lifecycle order.
			if ("stopped".equals(mStates.get(id))) {
				c.restart();
			}
			if (!"resumed".equals(mStates.get(id))) {
				c.resume().postResume();
				mStates.put(id, "resumed");
			}
		}

		private void pause(String id) {
			if ("resumed".equals(mStates.get(id))) {
				mControllers.get(id).pause();
				mStates.put(id, "paused");
			}
		}

		private void stop(String id) {
			pause(id);
			// A tab that was started but never resumed can be stopped directly.
			if ("paused".equals(mStates.get(id)) || "started".equals(mStates.get(id))) {
				mControllers.get(id).stop();
				mStates.put(id, "stopped");
			}
		}

		/**
		 * Called from Group.isFinishing; checks every tab, not only the current one.
		 */
		boolean childFinishing() {
			for (ActivityController<? extends Activity> c : mControllers.values()) {
				if (c.get().isFinishing()) {
					return true;
				}
			}
			return false;
		}

		/**
		 * No saved state is restored here, and saveInstanceState saves none.
		 */
		@Implementation
		protected void dispatchCreate(android.os.Bundle state) {
		}

		@Implementation
		protected android.os.Bundle saveInstanceState() {
			return null;
		}

		@Implementation
		protected void dispatchResume() {
			mResumed = true;
			if (mCurrent != null) {
				resume(mCurrent);
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (mCurrent != null) {
				pause(mCurrent);
			}
			mResumed = false;
		}

		@Implementation
		protected void dispatchStop() {
			// Stops every tab, not just the current one; stop leaves tabs already stopped as they
			// are.
			for (String id : mControllers.keySet()) {
				stop(id);
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			// Iterates over a copy because destroyActivity removes entries from mControllers.
			for (String id : new java.util.ArrayList<String>(mControllers.keySet())) {
				destroyActivity(id, finishing);
			}
		}

		@Implementation
		protected Window destroyActivity(String id, boolean finish) {
			ActivityController<? extends Activity> c = mControllers.remove(id);
			// An unknown id, or one already destroyed, gives null and changes nothing.
			if (c == null) {
				return null;
			}
			stop(id);
			c.destroy();
			mStates.remove(id);
			// Destroying the shown tab leaves none current, so getCurrentActivity returns null.
			if (id.equals(mCurrent)) {
				mCurrent = null;
			}
			return c.get().getWindow();
		}

		@Implementation
		protected void removeAllActivities() {
			dispatchDestroy(true);
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return mCurrent == null ? null : mControllers.get(mCurrent).get();
		}

		@Implementation
		protected String getCurrentId() {
			return mCurrent;
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> c = mControllers.get(id);
			return c == null ? null : c.get();
		}
	}
}
