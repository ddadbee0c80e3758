package mobi.dravavex.mobilemusic.ui.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.Util;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.activity.LoginActivity;

/**
 * Screen helpers the screens share: the login screen, the network prompt, the warning popup, the waiting dialog.
 */
public class Uiutil {
	private static final MyLogger logger = MyLogger.getLogger("Uiutil");

	// the network prompt on screen, so that a second event does not stack another
	private static Dialog mCurrentDialog = null;

	// opens the login screen; fromType tells it where the user came from
	public static void login(Context context, int fromType) {
		logger.v("login() ---> Enter");
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra("FROMTYPE", fromType);
		context.startActivity(intent);
		logger.v("login() ---> Exit");
	}

	public static void ifSwitchToWapDialog(Context context) {
		ifSwitchToWapDialog(context, false);
	}

	// tells the user what the network change means, from the state recorded at start-up and the
	// current one; with finishActivity the screen closes with the dialog
	public static void ifSwitchToWapDialog(final Context context, final boolean finishActivity) {
		logger.v("ifSwitchToWapDialog() ---> Enter");
		if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
			logger.v("ifSwitchToWapDialog() ---> Exit");
			return;
		}
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrentDialog != null) {
					mCurrentDialog.dismiss();
					mCurrentDialog = null;
				}
				if (finishActivity) {
					((Activity) context).finish();
				}
			}
		};
		int currentState = NetUtil.getNetWorkState(context);
		boolean wasWap = NetUtil.netState == NetUtil.NET_STATE_CMWAP || NetUtil.netState == 7 || NetUtil.netState == 5;
		if (!wasWap || currentState == NetUtil.NET_STATE_CMNET || currentState == NetUtil.NET_STATE_WLAN_TO_MOBILE
				|| currentState == NetUtil.NET_STATE_WLAN) {
			if (wasWap) {
				// WAP was in use: exit the app, or stay
				mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(context,
						context.getText(R.string.title_information_common),
						context.getString(R.string.wlan_disconnect_cmwap_open_util),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Util.exitMobileMusicApp(false);
							}
						}, close);
			} else if (NetUtil.netState == NetUtil.NET_STATE_NONE) {
				mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(context,
						context.getText(R.string.network_error_common),
						context.getString(R.string.wlan_disconnect_title_util), close);
			}
		} else {
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(context,
					context.getText(R.string.title_information_common),
					context.getString(R.string.net_disconnect_util), close);
		}
		logger.v("ifSwitchToWapDialog() ---> Exit");
	}

	// shows the drawable in a small window below the anchor view; the caller dismisses it
	public static PopupWindow popupWarningIcon(Context context, View anchor, int drawableRes) {
		logger.v("popupWarningIcon() ---> Enter");
		View view = LayoutInflater.from(context).inflate(R.layout.window_add_playlist_warn, null);
		((ImageView) view.findViewById(R.id.icon)).setImageResource(drawableRes);
		PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setAnimationStyle(R.style.PopupAnimation);
		popup.showAsDropDown(anchor);
		logger.v("popupWarningIcon() ---> Exit");
		return popup;
	}

	// a spinner saying data is loading; backing out of it calls the listener
	public static Dialog showWaitingDialog(Context context, DialogInterface.OnCancelListener listener) {
		logger.v("showWaitingDialog() ---> Enter");
		Dialog dialog = DialogUtil.showIndeterminateProgressDialog(context, R.string.dataloading);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(listener);
		logger.v("showWaitingDialog() ---> Exit");
		return dialog;
	}
}
