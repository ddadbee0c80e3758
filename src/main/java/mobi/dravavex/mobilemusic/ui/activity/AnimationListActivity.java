package mobi.dravavex.mobilemusic.ui.activity;

import android.app.ListActivity;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ListAdapter;

import com.cylevia.lib.util.MyLogger;

import mobi.dravavex.mobilemusic.R;

/**
 * The base of the list screens: a ListActivity whose list can come in with its rows animated.
 */
public class AnimationListActivity extends ListActivity {
	private static final MyLogger logger = MyLogger.getLogger("AnimationListActivity");

	// sets the adapter and lets the rows slide in
	public void setAnimationListAdapter(ListAdapter adapter) {
		logger.v("setAnimationListAdapter() ---> Enter");
		setListAdapter(adapter);
		getListView().setLayoutAnimation(new LayoutAnimationController(
				AnimationUtils.loadAnimation(this, R.anim.push_up_in)));
		getListView().startLayoutAnimation();
		logger.v("setAnimationListAdapter() ---> Exit");
	}
}
