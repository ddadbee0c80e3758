/*
 * A menu screen whose six items each open another activity through one shared click listener,
 * which picks the target by view id. onResume refreshes the Weibo label and the logout item's
 * visibility each time the screen comes to the front, so changes made in screens opened from here
 * show on return. The listener for system event 22 is held from onCreate to onDestroy, and that
 * event closes the screen.
 */
package mobi.dravavex.mobilemusic.ui.activity.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cylevia.lib.Controller;
import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.system.SystemEventListener;
import com.cylevia.lib.util.MyLogger;
import com.dravavex.lib.weibo.InfoHelper;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;

/**
 * The "More" menu: timed close, Weibo, help, feedback, update and logout.
 */
public class MobileMusicMoreActivity extends Activity implements SystemEventListener {

	private static final MyLogger logger = MyLogger.getLogger("MobileMusicMoreActivity");

	private Controller mController;

	/**
	 * Kept as fields because onResume updates them.
	 */
	private TextView mMicroBoItem;

	private TextView mLogoutItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_more_list_layout);
		mController = Controller.getInstance((MobileMusicApplication) getApplication());
		mController.addSystemEventListener(22, this);
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.more_title_view);
		titleBar.setCurrentActivity(this);
		titleBar.setTitle(R.string.more);
		titleBar.setButtons(1);

		// mItemClicker is a field initializer, so it is already set when onCreate runs, even
		// though it is declared below.
		findViewById(R.id.more_timing_member_close).setOnClickListener(mItemClicker);
		findViewById(R.id.more_member_help).setOnClickListener(mItemClicker);
		findViewById(R.id.more_member_opinion).setOnClickListener(mItemClicker);
		findViewById(R.id.more_member_update_version).setOnClickListener(mItemClicker);
		mMicroBoItem = (TextView) findViewById(R.id.more_member_micro_bo);
		mMicroBoItem.setOnClickListener(mItemClicker);
		mLogoutItem = (TextView) findViewById(R.id.more_login_music_cancellation);
		mLogoutItem.setOnClickListener(mItemClicker);
		logger.v("onCreate() ---> Exit");
	}

	@Override
	protected void onResume() {
		logger.v("onResume() ---> Enter");
		super.onResume();
		// Weibo opens its management once a token is stored, its landing before
		mMicroBoItem.setText(InfoHelper.getAccessInfo(this) != null ? R.string.weibo_auth : R.string.weibo_no_auth);
		// logout only for a logged-in account
		mLogoutItem.setVisibility(GlobalSettingParameter.useraccount != null ? View.VISIBLE : View.GONE);
		logger.v("onResume() ---> Exit");
	}

	@Override
	protected void onDestroy() {
		mController.removeSystemEventListener(22, this);
		super.onDestroy();
	}

	public void handleSystemEvent(Message msg) {
		logger.v("handleSystemEvent() ---> Enter");
		if (msg.what == 22) {
			finish();
		}
	}

	/**
	 * A single listener serves all items. An id not in the switch leaves target null, and nothing
	 * is started.
	 */
	private View.OnClickListener mItemClicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			logger.v("onClick() ---> Enter");
			Class<?> target = null;
			switch (v.getId()) {
			case R.id.more_timing_member_close:
				target = TimingClosureActivity.class;
				break;
			case R.id.more_member_micro_bo:
				// The token is checked again at click time, using the same test as the label set
				// in onResume.
				target = InfoHelper.getAccessInfo(MobileMusicMoreActivity.this) != null
						? MobileMusicManagementActivity.class : MicrobolandingActivity.class;
				break;
			case R.id.more_member_help:
				target = MobileMusicHelpActivity.class;
				break;
			case R.id.more_member_opinion:
				target = MobileMusicFeedBackActivity.class;
				break;
			case R.id.more_member_update_version:
				target = MobileMusicUpdateActivity.class;
				break;
			case R.id.more_login_music_cancellation:
				target = MobileMusicLoginCancellation.class;
				break;
			default:
				break;
			}
			if (target != null) {
				startActivity(new Intent(MobileMusicMoreActivity.this, target));
			}
			logger.v("onClick() ---> Exit");
		}
	};
}
