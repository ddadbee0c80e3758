/*
 * Shows the signed-in account and logs it out after the user confirms in a two-button dialog. The
 * confirm branch cancels the download notifications, clears the login fields in
 * GlobalSettingParameter, turns off auto-login in the LOGIN-PREF preferences and deletes any
 * stored Weibo token before finishing; the other branch only closes the dialog.
 */
package mobi.dravavex.mobilemusic.ui.activity.more;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dravavex.lib.weibo.AccessInfo;
import com.dravavex.lib.weibo.AccessInfoHelper;
import com.dravavex.lib.weibo.InfoHelper;
import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.download.DLControllerImpl;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;

/**
 * 用户登录注销页面
 * 
 */
public class MobileMusicLoginCancellation extends Activity {

	private TitleBarView titleBar;
	private Button mLoginCancellantion;
	private TextView mUserName;
	private SharedPreferences mLoginSharedPreferences;
	private Dialog mCurrentDialog;

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_more_register_new_user_layout);
		String name = null;
		String mdn = null;
		// With no account set, name and mdn both stay null.
		if (GlobalSettingParameter.useraccount != null) {
			name = GlobalSettingParameter.useraccount.mName;
			mdn = GlobalSettingParameter.useraccount.mMDN;
		}
		mUserName = (TextView) findViewById(R.id.username);
		// A null name shows the number alone, otherwise name and number joined by a slash, as A/1
		// for name A and number 1; with no account the text is set to null.
		mUserName.setText(name == null ? mdn : name + "/" + mdn);
		titleBar = (TitleBarView) findViewById(R.id.register_user_titile);
		titleBar.setCurrentActivity(MobileMusicLoginCancellation.this);
		titleBar.setTitle(R.string.mobile_music_cancellation);
		titleBar.setButtons(0);
		mLoginCancellantion = (Button) findViewById(R.id.login_cancellantion);
		mLoginCancellantion.setOnClickListener(loginCancellantionLinstener);
	}

	private View.OnClickListener loginCancellantionLinstener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// mCurrentDialog keeps the dialog so either button can dismiss it and clear the field.
			mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(MobileMusicLoginCancellation.this, getText(R.string.title_information_common), getText(R.string.title_confirm_logout_activity),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mCurrentDialog != null) {
								mCurrentDialog.dismiss();
								mCurrentDialog = null;
							}
							// cancel download notification
							DLControllerImpl.getInstance(((MobileMusicApplication) getApplication())).cancelDownloadRemainNotification();
							DLControllerImpl.getInstance(((MobileMusicApplication) getApplication())).cancelDownloadNotification();
							// clear user info
							GlobalSettingParameter.useraccount = null;
							GlobalSettingParameter.loginMobileNum = null;
							GlobalSettingParameter.loginRadomNum = null;
							// clear user preferences
							clearPreferences();
							AccessInfoHelper accessDBHelper = new AccessInfoHelper(MobileMusicLoginCancellation.this);
							AccessInfo accessInfo = InfoHelper.getAccessInfo(MobileMusicLoginCancellation.this);
							// The token row is deleted only when InfoHelper finds one, and the
							// helper is opened just around the delete.
							if (accessInfo != null) {
								accessDBHelper.open();
								accessDBHelper.delete(accessInfo);
								accessDBHelper.close();
							}
							finish();
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mCurrentDialog != null) {
								mCurrentDialog.dismiss();
								mCurrentDialog = null;
							}

						}
					});

		}

	};

	public void clearPreferences() {
		// commit writes the preference synchronously, so auto-login is already off when finish
		// runs; other keys in LOGIN-PREF are kept.
		mLoginSharedPreferences = MobileMusicLoginCancellation.this.getSharedPreferences("LOGIN-PREF", MODE_PRIVATE);
		mLoginSharedPreferences.edit().putBoolean("loginactivity.pref.auto.login", false).commit();
	}

}
