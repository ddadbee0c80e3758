/*
 * Collects feedback text and an optional phone number, then hands them to whichever app answers a
 * plain-text ACTION_SEND intent, and closes once one is found. A watcher keeps the character
 * counter in step with the text field, and the send button runs sendFeedBack.
 */
package mobi.dravavex.mobilemusic.ui.activity.more;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevia.lib.util.MyLogger;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;

/**
 * The feedback form: the text and the user's phone number, handed to an app that sends it.
 */
public class MobileMusicFeedBackActivity extends Activity {

	private static final MyLogger logger = MyLogger.getLogger("MobileMusicFeedBackActivity");

	private EditText mFeedBackEditText;

	private EditText mPhoneNumEditText;

	private TextView mCharNumCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_more_feed_back_layout);
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.mobile_feed_back);
		titleBar.setCurrentActivity(this);
		titleBar.setTitle(R.string.feedback);
		titleBar.setButtons(1);

		mFeedBackEditText = (EditText) findViewById(R.id.feed_back_username_edittext);
		mPhoneNumEditText = (EditText) findViewById(R.id.feed_back_user_phone_num_edittext);
		mCharNumCount = (TextView) findViewById(R.id.char_num_count);
		// Starts at 0 because the watcher fires only on later edits.
		mCharNumCount.setText(getString(R.string.feedback_num, 0));
		// the count follows the text
		mFeedBackEditText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Counts the raw length, spaces included, although sendFeedBack trims the text
				// before checking it.
				mCharNumCount.setText(getString(R.string.feedback_num, s.length()));
			}
		});
		((Button) findViewById(android.R.id.button1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedBack();
			}
		});
		logger.v("onCreate() ---> Exit");
	}

	// an empty text is refused; otherwise the text, and the phone number when given, go to a sending app
	private void sendFeedBack() {
		logger.v("sendFeedBack() ---> Enter");
		// The text is trimmed, so text made only of whitespace counts as empty.
		String text = mFeedBackEditText.getText().toString().trim();
		if (text.length() == 0) {
			Toast.makeText(this, R.string.wrong_feedback_msg, Toast.LENGTH_SHORT).show();
			return;
		}
		String phone = mPhoneNumEditText.getText().toString().trim();
		if (phone.length() > 0) {
			// For example, text "hi" and phone "123" give "hi", a line break, the phone label, a
			// colon and "123".
			text = text + "\n" + getString(R.string.feed_back_phone_num) + ": " + phone;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback));
		intent.putExtra(Intent.EXTRA_TEXT, text);
		try {
			startActivity(intent);
			// finish runs only after startActivity returns, so when no app is found the form stays
			// open with its text.
			finish();
		} catch (ActivityNotFoundException e) {
			// Thrown when no installed app handles the intent.
			Toast.makeText(this, R.string.feedback_send_failed, Toast.LENGTH_SHORT).show();
		}
		logger.v("sendFeedBack() ---> Exit");
	}
}
