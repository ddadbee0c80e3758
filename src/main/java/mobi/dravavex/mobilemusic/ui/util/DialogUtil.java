package mobi.dravavex.mobilemusic.ui.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cylevia.lib.util.MyLogger;

import mobi.dravavex.mobilemusic.R;

/**
 * The app's dialogs: each show* method builds one on its layout, shows it and returns it; the callers dismiss it.
 */
public class DialogUtil {
	private static final MyLogger logger = MyLogger.getLogger("DialogUtil");

	// title, message and one "confirm" button
	public static Dialog show1BtnDialogWithTitleMsg(Context context, CharSequence title,
			CharSequence msg, View.OnClickListener listener) {
		logger.v("show1BtnDialogWithTitleMsg() ---> Enter");
		Dialog dialog = newDialog(context, R.layout.dialog_title_text_one_button);
		((TextView) dialog.findViewById(R.id.nw_title)).setText(title);
		((TextView) dialog.findViewById(R.id.message)).setText(msg);
		Button button = (Button) dialog.findViewById(R.id.button);
		button.setText(R.string.confirm);
		button.setOnClickListener(listener);
		dialog.show();
		logger.v("show1BtnDialogWithTitleMsg() ---> Exit");
		return dialog;
	}

	// icon, title, message, "confirm" and "cancel" buttons
	public static Dialog show2BtnDialogWithIconTitleMsg(Context context, CharSequence title,
			CharSequence msg, View.OnClickListener first, View.OnClickListener second) {
		logger.v("show2BtnDialogWithIconTitleMsg() ---> Enter");
		Dialog dialog = newDialog(context, R.layout.dialog_title_text_two_button);
		((TextView) dialog.findViewById(R.id.nw_title)).setText(title);
		((TextView) dialog.findViewById(R.id.message)).setText(msg);
		setButtons(dialog, first, second);
		dialog.show();
		logger.v("show2BtnDialogWithIconTitleMsg() ---> Exit");
		return dialog;
	}

	// icon, title, message (none when null), the caller's view, "confirm" and "cancel" buttons
	public static Dialog show2BtnDialogWithIconTitleView(Context context, CharSequence title,
			CharSequence msg, View view, View.OnClickListener first, View.OnClickListener second) {
		logger.v("show2BtnDialogWithIconTitleView() ---> Enter");
		Dialog dialog = newDialog(context, R.layout.dialog_title_text_view_two_button);
		((TextView) dialog.findViewById(R.id.nw_title)).setText(title);
		TextView message = (TextView) dialog.findViewById(R.id.message);
		if (msg == null) {
			message.setVisibility(View.GONE);
		} else {
			message.setText(msg);
		}
		((ViewGroup) dialog.findViewById(R.id.add_view)).addView(view);
		setButtons(dialog, first, second);
		dialog.show();
		logger.v("show2BtnDialogWithIconTitleView() ---> Exit");
		return dialog;
	}

	// a spinner with a message and one button, both texts from resources
	public static Dialog show1BtnProgressDialog(Context context, int msgRes, int btnRes,
			View.OnClickListener listener) {
		logger.v("show1BtnProgressDialog() ---> Enter");
		Dialog dialog = newDialog(context, R.layout.dialog_progress_text_one_button);
		((TextView) dialog.findViewById(R.id.message)).setText(msgRes);
		Button button = (Button) dialog.findViewById(R.id.button);
		button.setText(btnRes);
		button.setOnClickListener(listener);
		dialog.show();
		logger.v("show1BtnProgressDialog() ---> Exit");
		return dialog;
	}

	// a spinner with a message, no button
	public static Dialog showIndeterminateProgressDialog(Context context, int msgRes) {
		logger.v("showIndeterminateProgressDialog() ---> Enter");
		Dialog dialog = newDialog(context, R.layout.dialog_progress_circular);
		((TextView) dialog.findViewById(R.id.message)).setText(msgRes);
		dialog.show();
		logger.v("showIndeterminateProgressDialog() ---> Exit");
		return dialog;
	}

	// the Weibo account form: [0] the dialog, [1] its view holding the user name and password fields;
	// the listener is the confirm button's, cancel dismisses (the clicked view is not used)
	public static Object[] show2BtnDialogWithMoreMicrobolView(Context context, View clicked,
			View.OnClickListener listener) {
		logger.v("show2BtnDialogWithMoreMicrobolView() ---> Enter");
		final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
		View entryView = LayoutInflater.from(context).inflate(R.layout.dialog_more_miroc_view_two_view, null);
		dialog.setContentView(entryView);
		Button confirm = (Button) entryView.findViewById(R.id.micro_button);
		confirm.setText(R.string.confirm);
		confirm.setOnClickListener(listener);
		Button cancel = (Button) entryView.findViewById(R.id.button2);
		cancel.setText(R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		logger.v("show2BtnDialogWithMoreMicrobolView() ---> Exit");
		return new Object[] { dialog, entryView };
	}

	private static Dialog newDialog(Context context, int layout) {
		Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
		dialog.setContentView(layout);
		return dialog;
	}

	// a null listener leaves its button out
	private static void setButtons(Dialog dialog, View.OnClickListener first, View.OnClickListener second) {
		Button button1 = (Button) dialog.findViewById(R.id.button1);
		Button button2 = (Button) dialog.findViewById(R.id.button2);
		button1.setText(R.string.confirm);
		button2.setText(R.string.cancel);
		if (first == null) {
			button1.setVisibility(View.GONE);
		}
		if (second == null) {
			button2.setVisibility(View.GONE);
		}
		button1.setOnClickListener(first);
		button2.setOnClickListener(second);
	}
}
