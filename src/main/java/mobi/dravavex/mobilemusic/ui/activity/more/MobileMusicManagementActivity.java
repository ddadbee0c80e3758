/*
 * Offers a single button that opens a dialog and, when the dialog's button is pressed, deletes the
 * stored Weibo token and closes. The first click handler keeps the dialog utility's return array
 * in user, and the dialog button's handler reads the dialog and its view from it, so it depends on
 * that first click having run.
 */
package mobi.dravavex.mobilemusic.ui.activity.more;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.dravavex.lib.weibo.AccessInfo;
import com.dravavex.lib.weibo.AccessInfoHelper;
import com.dravavex.lib.weibo.InfoHelper;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;

public class MobileMusicManagementActivity extends Activity {

	private TitleBarView titleBar;
	private Button mManagementMicro;
	private Boolean isManagement;
	/**
	 * Holds the dialog at index 0 and its content view at index 1, as read in butListener.
	 */
	private Object[] user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_more_managemen_layout);
		titleBar = (TitleBarView) findViewById(R.id.mobile_more_manageme);
		titleBar.setCurrentActivity(MobileMusicManagementActivity.this);
		titleBar.setButtons(0);

		// More opens this screen while a token is stored, so the button always shows
		// micro_bol_management_exti and every click opens the dialog.
		isManagement = false;
		mManagementMicro = (Button) findViewById(R.id.management_micro);
		mManagementMicro.setOnClickListener(onManagemenListener);
		if (isManagement) {
			mManagementMicro.setText(R.string.micro_bol_management_login);
		} else {
			mManagementMicro.setText(R.string.micro_bol_management_exti);
		}
	}

	private OnClickListener onManagemenListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!isManagement) {
				user = DialogUtil.show2BtnDialogWithMoreMicrobolView(MobileMusicManagementActivity.this, v, butListener);
			}

		}
	};

	private OnClickListener butListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			Dialog dialog = (Dialog) user[0];
			View textEntryView = (View) user[1];
			EditText userName = (EditText) textEntryView.findViewById(R.id.micro_username_edittext);
			// The typed user name is only logged; the token deletion below does not use it.
			Log.i("test", "-------------------" + userName.getText().toString());
			// Dismisses only if still showing, before the token is removed and the activity
			// finishes.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// logs out of Weibo: the stored token is deleted
			AccessInfoHelper accessDBHelper = new AccessInfoHelper(MobileMusicManagementActivity.this);
			AccessInfo accessInfo = InfoHelper.getAccessInfo(MobileMusicManagementActivity.this);
			// Deletion runs only when a stored token exists; finish runs either way.
			if (accessInfo != null) {
				accessDBHelper.open();
				accessDBHelper.delete(accessInfo);
				accessDBHelper.close();
			}
			finish();
		}
	};

}
