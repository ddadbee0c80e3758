/*
 * Checks the server for a client update, downloads the package and hands it to the system
 * installer. On resume it either asks the server for update data or, when the "come_form" extra is
 * true, starts the download at once from the global parameters. Server replies arrive in
 * handleMMHttpEvent and download progress in handleDLEvent; both are listener callbacks registered
 * in onResume and removed in onPause. Flag "1" leads to an optional update the user may abandon,
 * and "2" to an enforced update whose abandon or completion exits the whole app. State is shared
 * through GlobalSettingParameter fields, fileName, mDownloadItem and the mCurrentDialog slot that
 * most dialogs here overwrite.
 */
package mobi.dravavex.mobilemusic.ui.activity.more;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylevia.lib.Controller;
import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_WAP;
import com.cylevia.lib.download.DLController;
import com.cylevia.lib.download.DLEventListener;
import com.cylevia.lib.download.DownloadItem;
import com.cylevia.lib.download.DownloadTask;
import com.cylevia.lib.http.HttpController;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.Util;
import com.cylevia.lib.util.XMLParser;

import java.io.File;
import java.util.Date;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;

/**
 * 版本更新界面
 * 
 */
public class MobileMusicUpdateActivity extends Activity implements DLEventListener, MMHttpEventListener {

	private static final MyLogger logger = MyLogger
			.getLogger("MobileMusicUpdateActivity");

	/**
	 * The request whose reply this screen waits for. handleMMHttpEvent ignores replies with
	 * another transaction id and clears this field once the matching reply arrives, so a second
	 * reply with the same id is dropped.
	 */
	private MMHttpTask mCurrentTask;
	/**
	 * Holds whichever dialog is showing: the download progress dialog, or a confirm, install or
	 * error dialog. The download end, failure and 2020 events dismiss it and set it to null.
	 */
	private Dialog mCurrentDialog;

	/**
	 * 立即更新按钮
	 */
	private Button mDoUpdate = null;

	/**
	 * 强制更新按钮
	 */
	private Button mDoEnforceUpdate = null;

	/**
	 * 稍后更新按钮
	 */
	private Button mCancelUpdate = null;

	/**
	 * 确定按钮
	 */
	private Button mOk = null;

	/**
	 * 显示该信息 不开启 进度条
	 */
	private TextView mMsg;

	/**
	 * 进度条
	 */
	private ProgressBar mProgressBar;

	/**
	 * 已经是最新版本布局
	 */
	private LinearLayout mIsTheLatestVersionLayout = null;

	/**
	 * 有新版本需要更新
	 */
	private LinearLayout mNeedUpdateApkLayout = null;

	/**
	 * 有新版本需要强制更新
	 */
	private LinearLayout mEnforceNeedUpdateApkLayout = null;

	private Controller mController;
	private HttpController mHttpController;
	private DLController mDLController;

	private Dialog mConfirmDialog = null;

	/**
	 * Built by doUpdate or doEnforceUpdate and handed to the DownloadTask. handleDLEvent reads its
	 * size counters and file path, so those events assume one of those methods ran first.
	 */
	private DownloadItem mDownloadItem;
	/**
	 * mDlSizeView and mProgress live inside the progress dialog's inflated view, not in the
	 * activity layout. They stay null until a download has been submitted.
	 */
	private TextView mDlSizeView;
	private ProgressBar mProgress;

	/**
	 * The last path segment of the update URL, set when a download is prepared. The cancel
	 * handlers delete "<fileName>.part" from the update store directory.
	 */
	private String fileName;

	/**
	 * Taken from the "come_form" extra, and false when the intent has no extras. When true,
	 * onResume skips the server check and starts the download from the parameters already held in
	 * GlobalSettingParameter.
	 */
	private boolean comeForm;

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Cancel and OK share one branch: both delete a partial download file and close the
			// screen. If no download was prepared, fileName is still null and the built path ends
			// in "null.part".
			switch (v.getId()) {
			case R.id.cancel_update:
			case R.id.ok:
				File updatefile = new File(
						GlobalSettingParameter.LOCAL_PARAM_UPDATE_STORE_SD_DIR
								+ fileName + ".part");
				if (updatefile.exists()) {
					updatefile.delete();
				}
				finish();
				break;
			case R.id.do_update_apk:
				doUpdate();
				break;
			case R.id.do_enforce_update_apk:
				doEnforceUpdate();
				break;
			}
		}
	};

	public MobileMusicUpdateActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_update_apk);
		// getExtras() returns null when the starting intent carried no extras, hence the check.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			comeForm = bundle.getBoolean("come_form");
		}

		// 初始化界面
		mIsTheLatestVersionLayout = (LinearLayout) this
				.findViewById(R.id.apk_latest_version_li);
		mNeedUpdateApkLayout = (LinearLayout) this
				.findViewById(R.id.need_update_li);
		mEnforceNeedUpdateApkLayout = (LinearLayout) this
				.findViewById(R.id.enforce_need_update_layout);

		mMsg = (TextView) this.findViewById(R.id.msg);
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		mDoUpdate = (Button) findViewById(R.id.do_update_apk);
		mDoEnforceUpdate = (Button) findViewById(R.id.do_enforce_update_apk);
		mDoEnforceUpdate.setOnClickListener(mOnClickListener);
		mDoUpdate.setOnClickListener(mOnClickListener);
		mCancelUpdate = (Button) findViewById(R.id.cancel_update);
		mCancelUpdate.setOnClickListener(mOnClickListener);
		mOk = (Button) findViewById(R.id.ok);
		mOk.setOnClickListener(mOnClickListener);

		// All HTTP and download work in this screen goes through the controllers taken from this
		// Controller instance.
		mController = Controller.getInstance((MobileMusicApplication) getApplication());
		mHttpController = mController.getHttpController();
		mDLController = mController.getDLController();

	}

	@Override
	public void onResume() {
		logger.v("onResume() ---> Enter");
		super.onResume();
		// Listeners are registered per event code, not per request. They are removed again in
		// onPause, so events that arrive while the screen is paused are not delivered here.
		mController.addHttpEventListener(3003, this);
		mController.addHttpEventListener(3005, this);
		mController.addHttpEventListener(3004, this);
		mController.addHttpEventListener(3006, this);
		mController.addHttpEventListener(3007, this);
		mController.addHttpEventListener(3008, this);

		mController.addDLEventListener(2015, this);
		mController.addDLEventListener(2017, this);
		mController.addDLEventListener(2019, this);
		mController.addDLEventListener(2018, this);
		mController.addDLEventListener(2020, this);
		// onResume runs on every return to the foreground, so each resume repeats either the
		// download submission or the server check.
		if (comeForm) {
			mProgressBar.setVisibility(View.VISIBLE);
			// Only "1" and "2" start a download; any other value leaves just the progress bar
			// showing.
			if (GlobalSettingParameter.SERVER_INIT_PARAM_NEED_UPDATE
					.equals("1"))
				this.doUpdate();
			else if (GlobalSettingParameter.SERVER_INIT_PARAM_NEED_UPDATE
					.equals("2"))
				this.doEnforceUpdate();
		} else {
			mProgressBar.setVisibility(View.INVISIBLE);
			// Request type 1008 is used on a WAP connection and 5011 otherwise; onHttpResponse
			// treats both replies the same way.
			MMHttpRequest req = MMHttpRequestBuilder
					.buildRequest(NetUtil.isNetStateWap() ? 1008 : 5011);
			mCurrentTask = mHttpController.sendRequest(req);
		}
		logger.v("onResume() ---> Exit");
	}

	@Override
	public void onPause() {
		logger.v("onDestroy() ---> Enter");
		super.onPause();
		mController.removeHttpEventListener(3003, this);
		mController.removeHttpEventListener(3005, this);
		mController.removeHttpEventListener(3004, this);
		mController.removeHttpEventListener(3006, this);
		mController.removeHttpEventListener(3007, this);
		mController.removeHttpEventListener(3008, this);

		mController.removeDLEventListener(2015, this);
		mController.removeDLEventListener(2017, this);
		mController.removeDLEventListener(2019, this);
		mController.removeDLEventListener(2018, this);
		mController.removeDLEventListener(2020, this);

		logger.v("onPause() ---> Exit");
	}

	/**
	 * 处理新版本的时候的更新操作
	 * 
	 */
	private void doUpdate() {

		// Hides the optional-update buttons; the failure branches below show the message layout in
		// their place.
		mNeedUpdateApkLayout.setVisibility(View.GONE);

		if (!Util.checkExternalStorage()) {
			mMsg.setText(R.string.sdcard_missing_message_common);
			mIsTheLatestVersionLayout.setVisibility(View.VISIBLE);
			return;
		}
		// The file name is the text after the last slash: for "dir/app.apk" startPos is 3 and
		// fileName is "app.apk". With no slash, lastIndexOf returns -1 and the whole string is
		// used.
		int startPos = GlobalSettingParameter.SERVER_INIT_PARAM_UPDATE_URL
				.lastIndexOf("/");
		fileName = GlobalSettingParameter.SERVER_INIT_PARAM_UPDATE_URL
				.substring(startPos + 1);
		// The update URL is the item's address, and fileName is passed twice. The item also gets
		// the WAP proxy host and port and the current download network type.
		mDownloadItem = new DownloadItem(
				-1L,
				1,
				GlobalSettingParameter.SERVER_INIT_PARAM_UPDATE_URL,
				new Date().getTime(), new Date().getTime(), null, fileName,
				fileName, -1000L, 0L, 0L,
				MusicBusinessDefine_WAP.CMCC_WAP_PROXY_HOST,
				MusicBusinessDefine_WAP.CMCC_WAP_PROXY_PORT,
				-300, "", "", "", NetUtil.getDownLoadNetType());
		logger.v("nw--->filename--->"
				+ GlobalSettingParameter.SERVER_INIT_PARAM_UPDATE_URL);
		final DownloadTask downloadTask = new DownloadTask(mDownloadItem);
		// When submission succeeds, a progress dialog is shown whose one listener opens the
		// abandon confirmation. When it fails, error code -5 goes straight to the install dialog
		// using the item's file path, and -2 shows a not-enough-space message. Any other code
		// leaves the screen without a message.
		if (mDLController.submitUpdateDlTask(downloadTask)) {
            View downloadView = this.getLayoutInflater().inflate(R.layout.dialog_progress_horizontal, null);
            mDlSizeView = (TextView) downloadView.findViewById(R.id.text1);
            mProgress = (ProgressBar) downloadView.findViewById(R.id.progress);
            mProgress.setProgress(0);
            mDlSizeView.setText(R.string.downloading_connecting_common);
            mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleView(
                    this,
                    this.getText(R.string.update_package_download_update_activity),
                    getText(R.string.update_package_download_update_activity),
                    downloadView, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showConfirmDialog(downloadTask);
                        }
                    });
        } else if (downloadTask.getErrCode() == -5) {
			// 直接进入安装界面
			showInstallDialog(mDownloadItem.getFilePath());
		} else if (downloadTask.getErrCode() == -2) {
			mMsg.setText(R.string.space_not_enough_common);
			mIsTheLatestVersionLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 处理新版本的时候的更新操作
	 * 
	 */
	private void doEnforceUpdate() {

		// Follows the same steps as doUpdate, and only the dialogs differ: the progress dialog
		// opens showEnforceConfirmDialog, and code -5 leads to showEnforceInstallDialog.
		mNeedUpdateApkLayout.setVisibility(View.GONE);

		if (!Util.checkExternalStorage()) {
			mMsg.setText(R.string.sdcard_missing_message_common);
			mIsTheLatestVersionLayout.setVisibility(View.VISIBLE);
			return;
		}
		int startPos = GlobalSettingParameter.SERVER_INIT_PARAM_UPDATE_URL
				.lastIndexOf("/");
		fileName = GlobalSettingParameter.SERVER_INIT_PARAM_UPDATE_URL
				.substring(startPos + 1);
		mDownloadItem = new DownloadItem(
				-1L,
				1,
				GlobalSettingParameter.SERVER_INIT_PARAM_UPDATE_URL,
				new Date().getTime(), new Date().getTime(), null, fileName,
				fileName, -1000L, 0L, 0L,
				MusicBusinessDefine_WAP.CMCC_WAP_PROXY_HOST,
				MusicBusinessDefine_WAP.CMCC_WAP_PROXY_PORT,
				-300, "", "", "", NetUtil.getDownLoadNetType());
		logger.v("nw--->filename--->"
				+ GlobalSettingParameter.SERVER_INIT_PARAM_UPDATE_URL);
		final DownloadTask downloadTask = new DownloadTask(mDownloadItem);
		if (mDLController.submitUpdateDlTask(downloadTask)) {
			View downloadView = this.getLayoutInflater().inflate(
					R.layout.dialog_progress_horizontal, null);
			mDlSizeView = (TextView) downloadView.findViewById(R.id.text1);
			mProgress = (ProgressBar) downloadView.findViewById(R.id.progress);
			mProgress.setProgress(0);
			mDlSizeView.setText(R.string.downloading_connecting_common);
			mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleView(
					MobileMusicUpdateActivity.this,
					MobileMusicUpdateActivity.this
							.getText(R.string.update_package_download_update_activity),
					getText(R.string.update_package_download_update_activity),
					downloadView, null, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MobileMusicUpdateActivity.this
									.showEnforceConfirmDialog(downloadTask);
						}
					});
		} else if (downloadTask.getErrCode() == -5) {
			// 直接进入安装界面
			showEnforceInstallDialog(mDownloadItem.getFilePath());
		} else if (downloadTask.getErrCode() == -2) {
			mMsg.setText(R.string.space_not_enough_common);
			mIsTheLatestVersionLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Asks whether to quit the enforced update. Confirming cancels the task, deletes the partial
	 * file, finishes the screen and exits the app. Declining dismisses this dialog, which at this
	 * point is what mCurrentDialog holds, and clears that field.
	 */
	public void showEnforceConfirmDialog(final DownloadTask downloadTask) {
		mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(
				MobileMusicUpdateActivity.this,
				getText(R.string.update_package_download_update_activity),
				getText(R.string.comfirn_quit_enforce_update_update_activity),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDLController.cancelSingleTask(downloadTask);
						File updatefile = new File(
								GlobalSettingParameter.LOCAL_PARAM_UPDATE_STORE_SD_DIR
										+ fileName + ".part");
						if (updatefile.exists()) {
							updatefile.delete();
						}
						finish();
						Util.exitMobileMusicApp(false);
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

	public void showConfirmDialog(final DownloadTask downloadTask) {
		// A one-element array lets the listener below refer to the dialog it belongs to. The
		// dialog does not exist yet when the listener is created, and a captured local must be
		// effectively final.
		final Dialog[] confirm = new Dialog[1];
		// Unlike the enforced version, this does not overwrite mCurrentDialog, so that field still
		// points to the progress dialog and can be shown again.
		confirm[0] = DialogUtil
				.show2BtnDialogWithIconTitleMsg(
						MobileMusicUpdateActivity.this,
						getText(R.string.update_package_download_update_activity),
						getText(R.string.comfirn_quit_update_update_activity),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Cancels the task and removes the partial file before finishing,
								// leaving the app running.
								mDLController.cancelSingleTask(downloadTask);
								File updatefile = new File(
										GlobalSettingParameter.LOCAL_PARAM_UPDATE_STORE_SD_DIR
												+ fileName + ".part");
								if (updatefile.exists()) {
									updatefile.delete();
								}
								finish();
							}
						}, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// back to the progress, the download going on (gone when it ended meanwhile)
								confirm[0].dismiss();
								if (mCurrentDialog != null) {
									MobileMusicUpdateActivity.this.mCurrentDialog
											.show();
								}
							}
						});
	}

	/**
	 * 显示安装界面
	 * 
	 * @param filePath
	 */
	private void showEnforceInstallDialog(final String filePath) {
		// Both choices end by exiting the app: installing first starts the system package
		// installer, while declining exits directly.
		mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(this,
				getText(R.string.update_optional_title_entry_list_activity),
				getText(R.string.install_client_now_update_enforce_activity),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri data = Uri.fromFile(new File(filePath));
						// ACTION_VIEW with the package-archive MIME type opens the system
						// installer. FLAG_ACTIVITY_NEW_TASK starts it in its own task, so it
						// outlives this screen finishing and the app exiting.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setDataAndType(data,
								"application/vnd.android.package-archive");
						startActivity(intent);
						MobileMusicUpdateActivity.this.finish();
						Util.exitMobileMusicApp(false);
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Util.exitMobileMusicApp(false);
					}
				});
		// Non-cancelable, so Back or an outside tap cannot close it without one of the two
		// choices.
		mCurrentDialog.setCancelable(false);
	}

	/**
	 * 显示安装界面
	 * 
	 * @param filePath
	 */
	private void showInstallDialog(final String filePath) {
		// In the optional install, both installing and declining finish only this screen, not the
		// app.
		mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(this,
				getText(R.string.update_optional_title_entry_list_activity),
				getText(R.string.install_client_now_update_activity),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri data = Uri.fromFile(new File(filePath));
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setDataAndType(data,
								"application/vnd.android.package-archive");
						startActivity(intent);
						MobileMusicUpdateActivity.this.finish();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mCurrentDialog != null) {
							mCurrentDialog.dismiss();
							mCurrentDialog = null;
						}
						MobileMusicUpdateActivity.this.finish();
					}
				});
	}

	@Override
	public void handleDLEvent(Message msg) {
		// Each code is handled by what it does here: 2015 sets the bar's maximum and progress,
		// 2017 only the progress, 2018 reports failure, 2019 installs, and 2020 just closes the
		// dialog.
		switch (msg.what) {
		case 2015:
			// Sizes are in bytes, and the label uses integer division: 153600 of 1048576 bytes
			// reads "150KB/1024KB", and anything under 1024 bytes shows as 0KB.
			mProgress.setMax((int) mDownloadItem.getFileSize());
			mProgress.setProgress((int) mDownloadItem.getDownloadSize());
			String dlsize = mDownloadItem.getDownloadSize() / 1024 + "KB/"
					+ mDownloadItem.getFileSize() / 1024 + "KB";
			mDlSizeView.setText(dlsize);
			break;
		case 2017:
			mProgress.setProgress((int) mDownloadItem.getDownloadSize());
			String size = mDownloadItem.getDownloadSize() / 1024 + "KB/"
					+ mDownloadItem.getFileSize() / 1024 + "KB";
			mDlSizeView.setText(size);
			break;
		case 2018:
			if (mCurrentDialog != null) {
				mCurrentDialog.dismiss();
				mCurrentDialog = null;
			}
			onDLTaskFail(msg);
			break;
		// For flag "1" the user is asked first. For "2" the installer starts immediately and the
		// app exits without a dialog. Any other flag value closes the progress dialog and does
		// nothing else.
		case 2019:
			if (mCurrentDialog != null) {
				mCurrentDialog.dismiss();
				mCurrentDialog = null;
			}
			if (GlobalSettingParameter.SERVER_INIT_PARAM_NEED_UPDATE
					.equals("1")) {
				showInstallDialog(mDownloadItem.getFilePath());
			} else if (GlobalSettingParameter.SERVER_INIT_PARAM_NEED_UPDATE
					.equals("2")) {
				Uri data = Uri.fromFile(new File(mDownloadItem.getFilePath()));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(data,
						"application/vnd.android.package-archive");
				this.startActivity(intent);
				MobileMusicUpdateActivity.this.finish();
				Util.exitMobileMusicApp(false);
			}
			break;
		case 2020:
			if (mCurrentDialog != null) {
				mCurrentDialog.dismiss();
				mCurrentDialog = null;
			}
			break;

		default:
			break;
		}
	}

	public void onDLTaskFail(Message msg) {
		// The failed task comes in msg.obj. Error code -3 is shown as a network error and every
		// other code as an unknown error, both in the message layout with the progress bar hidden.
		DownloadTask task = (DownloadTask) msg.obj;
		switch (task.getErrCode()) {
		case -3:
			mMsg.setText(R.string.network_error_common);
			mProgressBar.setVisibility(View.GONE);
			mIsTheLatestVersionLayout.setVisibility(View.VISIBLE);
			break;
		default:
			mMsg.setText(R.string.unknow_error_common);
			mProgressBar.setVisibility(View.GONE);
			mIsTheLatestVersionLayout.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void handleMMHttpEvent(Message msg) {
		logger.v("handleMMHttpEvent() ---> Enter");

		// A null task, or no pending request, also means the event is dropped.
		MMHttpTask task = (MMHttpTask) msg.obj;
		if ((task == null) || (mCurrentTask == null)
				|| (task.getTransId() != mCurrentTask.getTransId())) {
			// not for this activity
			logger.v("Thus http message is not for this activity");
			return;
		}

		// Any matching reply closes the current dialog and clears the pending request before
		// dispatch, including codes such as 3005 that the switch passes to default.
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}

		mCurrentTask = null;

		switch (msg.what) {
		case 3003:
			onHttpResponse(task);
			break;

		case 3004:
			onSendHttpRequestFail(task);
			break;

		case 3006:
			onSendHttpRequestTimeOut(task);
			break;

		// 3007 and 3008 show the same network error text as a failed send.
		case 3007:
		case 3008:
			mMsg.setText(R.string.network_error_common);
			mIsTheLatestVersionLayout.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}

		logger.v("handleMMHttpEvent() ---> Exit");
	}

	private void onSendHttpRequestTimeOut(MMHttpTask task) {
		logger.v("onSendHttpRequestTimeOut() ---> Enter");
		mMsg.setText(R.string.connect_timeout_common);
		mIsTheLatestVersionLayout.setVisibility(View.VISIBLE);
		logger.v("onSendHttpRequestTimeOut() ---> Exit");
	}

	private void onSendHttpRequestFail(MMHttpTask task) {
		logger.v("onSendHttpRequestFail() ---> Enter");
		mMsg.setText(R.string.network_error_common);
		mIsTheLatestVersionLayout.setVisibility(View.VISIBLE);
		logger.v("onSendHttpRequestFail() ---> Exit");
	}

	private void onHttpResponse(MMHttpTask task) {
		// The request type decides parsing; types other than 1008 and 5011 are ignored.
		int type = task.getRequest().getReqType();

		byte[] data = task.getResponseBody();

		XMLParser xml;
		switch (type) {
		case 1008:
		case 5011:
			xml = new XMLParser(data);
			logger.v("nw--->更新包内容---》" + new String(data));
			// A reply without a root element or a "code" tag shows a parse-error dialog and stops
			// before any global field is written.
			if ((xml.getRoot() == null)
					|| (xml.getValueByTag("code") == null)) {
				mCurrentDialog = DialogUtil
						.show1BtnDialogWithTitleMsg(
								this,
								getText(R.string.title_information_common),
								getText(R.string.fail_to_parse_xml_common),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (mCurrentDialog != null) {
											mCurrentDialog.dismiss();
											mCurrentDialog = null;
										}
									}
								});
				break;
			}
			String code = xml.getValueByTag("code");
			// Any code other than "000000" shows the server's "info" text and stops, so the global
			// update fields keep their old values.
			if (!code.equals("000000")) {
				mCurrentDialog = DialogUtil
						.show1BtnDialogWithTitleMsg(
								this,
								this.getText(R.string.update_optional_title_entry_list_activity),
								xml.getValueByTag("info"),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (mCurrentDialog != null) {
											mCurrentDialog.dismiss();
											mCurrentDialog = null;
										}
									}
								});
				break;
			}
			// These globals are written before the flag is checked, and doUpdate and
			// doEnforceUpdate read them later, so the download uses the URL from this reply.
			GlobalSettingParameter.SERVER_INIT_PARAM_UPDATE_INFO = xml
					.getValueByTag("updateinfo");
			GlobalSettingParameter.SERVER_INIT_PARAM_UPDATE_URL = xml
					.getValueByTag("updateurl");
			GlobalSettingParameter.SERVER_INIT_PARAM_UPDATE_VERSION = xml
					.getValueByTag("updateversion");
			GlobalSettingParameter.SERVER_INIT_PARAM_NEED_UPDATE = xml
					.getValueByTag("flag");

			mProgressBar.setVisibility(View.GONE);
			// Flag "1" shows the optional-update buttons, "2" the enforced-update button, and
			// anything else the latest-version layout. In every case the server's update text goes
			// into mMsg.
			if (GlobalSettingParameter.SERVER_INIT_PARAM_NEED_UPDATE
					.equals("1"))
				mNeedUpdateApkLayout.setVisibility(View.VISIBLE);
			else if (GlobalSettingParameter.SERVER_INIT_PARAM_NEED_UPDATE
					.equals("2"))
				mEnforceNeedUpdateApkLayout.setVisibility(View.VISIBLE);
			else
				mIsTheLatestVersionLayout.setVisibility(View.VISIBLE);

				mMsg.setText(GlobalSettingParameter.SERVER_INIT_PARAM_UPDATE_INFO);

			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning true consumes these keys, so Back cannot close the screen; the user leaves
		// only through the layout buttons or the dialogs.
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_STAR:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_SYM: {
			return true;
		}

		default:
			return super.onKeyDown(keyCode, event);
		}
	}

}
