/*
 * Signs a user in to Weibo with a name and password typed into two fields, then saves the returned
 * token pair through AccessInfoHelper and closes. onCreate binds the views and gives all three
 * buttons one click listener, which branches on the view id; clicks from the third button reach
 * the default branch. The activity also takes HTTP events, matching each incoming task against
 * mCurrentTask by transaction id.
 */
package mobi.dravavex.mobilemusic.ui.activity.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cylevia.lib.Controller;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.util.MyLogger;
import com.dravavex.lib.weibo.AccessInfo;
import com.dravavex.lib.weibo.AccessInfoHelper;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;

import weibo4j.Weibo;

/**
 * [Purpose] login micro bo interface
 * [Descr] This file contains the implement of MicrobolandingActivity  
 * 
 *
 */ 
public class MicrobolandingActivity extends Activity implements MMHttpEventListener {

	private static final MyLogger logger = MyLogger.getLogger("MicrobolandingActivity");
	private Controller mController;
	private TitleBarView titleBar;
	private Button loginMicro;
	private Button registerMicroNew;
	private Button resetMicroPassword;
	private MMHttpTask mCurrentTask;
	private EditText mLoginMicroUsername;
	private EditText mLoginMicroPassword;
	private String userName;
	private String passWroid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_more_micro_bo_landing_layout);
		// initial controller
		mController = Controller.getInstance(((MobileMusicApplication) MicrobolandingActivity.this.getApplication()));
		// initial titleFloatBar
		titleBar = (TitleBarView) findViewById(R.id.micro_bo_landing);
		titleBar.setCurrentActivity(MicrobolandingActivity.this);
		titleBar.setTitle(R.string.login_login_activity);
		titleBar.setButtons(0);
		// initial intenface view
		mLoginMicroUsername = (EditText) findViewById(R.id.login_micro_username_edittext);
		mLoginMicroPassword = (EditText) findViewById(R.id.login_micro_password_edittext);
		loginMicro = (Button) findViewById(R.id.login_micro);
		registerMicroNew = (Button) findViewById(R.id.register_micro_new);
		resetMicroPassword = (Button) findViewById(R.id.reset_micro_password);
		// initial click event
		loginMicro.setOnClickListener(loginClickListener);
		registerMicroNew.setOnClickListener(loginClickListener);
		resetMicroPassword.setOnClickListener(loginClickListener);
	}
	

	/**
	 * onResume
	 */
	@Override
	protected void onResume() {
		logger.v("onResume() ---> Enter");
		super.onResume();
		logger.v("onResume() ---> Exit");
	}

	private View.OnClickListener loginClickListener = new View.OnClickListener() {

		// intent is kept across clicks; each click on the register button replaces it with a new
		// Intent.
		Intent intent = null;

		@Override
		public void onClick(View v) {
			logger.v("loginClickListener--onClick() ---> Enter");
			switch (v.getId()) {
			case R.id.login_micro:
				userName = mLoginMicroUsername.getText().toString().trim();
				passWroid = mLoginMicroPassword.getText().toString().trim();
				// Both values are trimmed first, so input of only spaces counts as empty and
				// blocks the login.
				if (userName == null || "".equals(userName) || passWroid == null || "".equals(passWroid)) {
					String sWarning;
					// The user name is checked first: if both fields are empty, only the user-name
					// warning shows.
					if (userName == null || "".equals(userName)) {
						sWarning = getResources().getText(R.string.username_empty_common).toString();
					} else {
						sWarning = getResources().getText(R.string.password_empty_common).toString();
					}
					Toast.makeText(MicrobolandingActivity.this, sWarning, Toast.LENGTH_SHORT).show();
					return;
				}
				// signs in through the Weibo SDK and stores the token; More then offers the management
				String[] token = new Weibo().getToken(userName, passWroid);
				AccessInfo accessInfo = new AccessInfo();
				accessInfo.setAccessToken(token[0]);
				accessInfo.setAccessSecret(token[1]);
				AccessInfoHelper accessDBHelper = new AccessInfoHelper(MicrobolandingActivity.this);
				// The helper is opened before create and closed right after, and the record is
				// written before finish closes the screen.
				accessDBHelper.open();
				accessDBHelper.create(accessInfo);
				accessDBHelper.close();
				finish();
				break;
			case R.id.register_micro_new:
				// The register button opens MobileMusicLoginCancellation, which shows the account
				// name and a logout button.
				intent = new Intent(MicrobolandingActivity.this, MobileMusicLoginCancellation.class);
				startActivity(intent);
				break;
			default:
				break;
			}
			logger.v("loginClickListener--onClick() ---> Exit");
		}
	};

	@Override
	public void handleMMHttpEvent(Message msg) {
		logger.v("handleMMHttpEvent() ---> Enter");
		MMHttpTask task = (MMHttpTask) msg.obj;
		// An event is taken only if its transaction id equals that of mCurrentTask; clearing
		// mCurrentTask on a match makes any later event for the same task fall to the else branch.
		if (task != null && mCurrentTask != null && task.getTransId() == mCurrentTask.getTransId()) {
			mCurrentTask = null;
			// The switch has no cases, so a matching event only clears mCurrentTask.
			switch (msg.what) {
			default:
				break;
			}
			logger.v("handleMMHttpEvent() ---> Exit");
		} else {
			logger.v("Thus http message is not for this activity");
		}
	}
}
