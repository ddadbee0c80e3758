/*
 * Shows three full-screen guide pages in a SwipePager and moves the dot image to the current page
 * on each switch. The main screen opens when a switch to the last page is reported while mIsEnd is
 * set. The first such report only sets it, and a switch back to either earlier page clears it.
 */
package mobi.dravavex.mobilemusic.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cylevia.lib.util.MyLogger;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.view.SwipePager;

public class UserLeadActivity extends Activity {

	private static final MyLogger logger = MyLogger.getLogger("UserLeadActivity");

	private SwipePager mLeadGallery;

	/**
	 * One page per image; mLeadDotImages is indexed by the same screen number, so both arrays must
	 * stay the same length.
	 */
	private Integer[] mLeadImages = { R.drawable.bg_lead_1,
			R.drawable.bg_lead_2, R.drawable.bg_lead_3 };
	
	//引导页面的下方点，默认为第一个
	private Integer[] mLeadDotImages = { R.drawable.dot_1_for_player_activity,
			R.drawable.dot_2_for_player_activity, R.drawable.dot_3_for_player_activity };
	
	private boolean mIsEnd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 去除通知栏，全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.user_lead);
		
		mLeadGallery = (SwipePager) findViewById(R.id.gallery_lead);
		//设置切屏监听
		mLeadGallery.setOnScreenSwitchListener(new SwipePager.OnScreenSwitchListener() {
			@Override
			public void onScreenSwitched(int screen) {
				((ImageView) findViewById(R.id.lead_dot)).setBackgroundResource(mLeadDotImages[screen]);
				switch (screen) {
				case 0:
					mIsEnd = false;
					break;
				case 1:
					mIsEnd = false;
					break;
				case 2:
					// The first report of the last page only arms mIsEnd; the next report while
					// armed opens the main screen with tab 0.
					if (mIsEnd) {

						int tabIndex = 0;
						Intent intent = new Intent(getBaseContext(), MobileMusicMainActivity.class);
						intent.putExtra("TABINDEX", tabIndex);
						startActivity(intent);
						// 结束本Activity
						finish();
					} else {
						mIsEnd = true;
					}
					break;
				default:
					break;
				}
			}
		});
		// 设置布局参数
		for (int i=0; i<mLeadImages.length; i++) {
			ImageView imgView = new ImageView(getApplicationContext());
			imgView.setImageResource(mLeadImages[i]);
			imgView.setScaleType(ImageView.ScaleType.FIT_XY);
			imgView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			mLeadGallery.addView(imgView);
		}
		logger.v("onCreate() ---> Exit");
	}
}
