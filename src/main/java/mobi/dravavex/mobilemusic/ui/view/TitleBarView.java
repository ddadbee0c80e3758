package mobi.dravavex.mobilemusic.ui.view;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.system.SystemEventListener;
import com.cylevia.lib.util.MyLogger;

import mobi.dravavex.mobilemusic.R;

/**
 * The title bar atop a screen: its title and, with setButtons(1), a button that closes the screen;
 * the screen closes too when the app exits (system event 22).
 */
public class TitleBarView extends LinearLayout implements SystemEventListener {
	private static final MyLogger logger = MyLogger.getLogger("TitleBarView");

	private TextView mTitle;

	private Button mBackButton;

	private Activity mCurrentActivity = null;

	public TitleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.title_bar_view, this, true);
		mTitle = (TextView) findViewById(R.id.title_text);
		mBackButton = (Button) findViewById(R.id.btn_right);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrentActivity != null) {
					mCurrentActivity.finish();
				}
			}
		});
	}

	public void setTitle(int resId) {
		mTitle.setText(resId);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	// the screen that the button and the app's exit close
	public void setCurrentActivity(Activity activity) {
		mCurrentActivity = activity;
		MobileMusicApplication.getInstance().getController().addSystemEventListener(22, this);
	}

	@Override
	public void handleSystemEvent(Message msg) {
		if (msg.what == 22 && mCurrentActivity != null) {
			mCurrentActivity.finish();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		MobileMusicApplication.getInstance().getController().removeSystemEventListener(22, this);
		super.onDetachedFromWindow();
	}

	// 0: no button; 1: the button that closes the screen
	public void setButtons(int buttons) {
		logger.v("setButtons() ---> Enter " + buttons);
		mBackButton.setVisibility(buttons == 1 ? View.VISIBLE : View.GONE);
		logger.v("setButtons() ---> Exit");
	}
}
