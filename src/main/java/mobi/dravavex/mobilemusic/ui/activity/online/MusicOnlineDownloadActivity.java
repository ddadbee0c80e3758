/*
 * Shows the download queue as a list, with unfinished items first and completed ones after them,
 * and lets the user start or pause everything, toggle a single item, give one item priority,
 * delete items and play finished songs. The list is rebuilt from the download controller whenever
 * a list-changed event arrives, and the adapter always reads the shared mListDownloadData field.
 * Progress of the running item is not pushed by events: DownLoadingHandler re-posts a message to
 * itself every 100 ms and redraws that one row. Start, cancel, complete, failure and pause stop or
 * restart this loop. Failure events open a single dialog kept in mCurrentDialog, which later
 * events replace.
 */
package mobi.dravavex.mobilemusic.ui.activity.online;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevia.lib.BindingContainer;
import com.cylevia.lib.Controller;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.database.DBController;
import com.cylevia.lib.database.Playlist;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.download.DLController;
import com.cylevia.lib.download.DLEventListener;
import com.cylevia.lib.download.DownloadItem;
import com.cylevia.lib.download.DownloadTask;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.player.PlayerController;
import com.cylevia.lib.system.SystemEventListener;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.Util;
import com.cylevia.lib.util.XMLParser;

import java.util.ArrayList;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.UIGlobalSettingParameter;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.util.Uiutil;
import mobi.dravavex.mobilemusic.ui.widget.PlayerStatusBar;

/**
 * Registers itself for one HTTP event, one system event and ten download events in onCreate, and
 * onDestroy removes each of them again.
 */
public class MusicOnlineDownloadActivity extends ListActivity implements
		MMHttpEventListener, DLEventListener, SystemEventListener {

	public static final MyLogger logger = MyLogger
			.getLogger("MusicOnlineDownloadActivity");

	/**
	 * Menu item ids used when the long-press context menu is built and read back in
	 * onContextItemSelected.
	 */
	private final int CONTEXT_MENU_PRIORITY_DOWNLOAD = 0;

	private final int CONTEXT_MENU_DELETE_DOWNLOAD = 1;

	private Controller mController = null;

	private DLController mDLController = null;

	private ListView mListView = null;

	private Button mAllStart;

	private Button mAllPause;

	/**
	 * Launch mode read from the intent extras. A value of 2 cancels every download as soon as the
	 * screen is created.
	 */
	private int mLaunchType = -1;

	/**
	 * Holds the one dialog on screen at a time. Most paths dismiss the old dialog before storing a
	 * new one.
	 */
	private Dialog mCurrentDialog = null;

	private MobileMusicDownloadListItemAdapter mListAdapter = null;

	private DownLoadingHandler mHandler = null;

	/**
	 * Guards getView so that binding several rows does not start the progress loop more than once.
	 * It is set when the loop starts and cleared in onPause, so the next bind of a running row
	 * after resume starts the loop again.
	 */
	private boolean hasSendMessage = false;

	/**
	 * The list position of the last long-pressed row, saved while the menu is built so that
	 * onContextItemSelected can find the item again.
	 */
	private int mCurLongPressSelectedItem = -1;

	/**
	 * The backing list shared by the adapter, the context menu and the play buttons. It holds
	 * unfinished items followed by items with status 4, and it is swapped for a new list on every
	 * resume and refresh.
	 */
	private ArrayList<DownloadItem> mListDownloadData = new ArrayList<DownloadItem>();

	private PlayerController mPlayerController = null;

	private DBController mDBController = null;

	/**
	 * The warning popup from the most recent play-button click. mPopupHandler dismisses it after a
	 * delay.
	 */
	private PopupWindow mPopupWindow = null;

	/**
	 * Message code that mPopupHandler uses to close the warning popup.
	 */
	private static final int POPWINDOW_END = 100;

	private PlayerStatusBar mPlayerStatusBar = null;

	/**
	 * The controllers come from the application object, so these fields are valid only after this
	 * method runs. Every later callback uses them without a null check.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.v("onCreate() ---> Enter");
		setContentView(R.layout.activity_online_download);

		mHandler = new DownLoadingHandler();
		mController = ((MobileMusicApplication) getApplication()).getController();
		mDLController = mController.getDLController();
		mPlayerController = mController.getPlayerController();
		mDBController = mController.getDBController();
		mAllStart = (Button) findViewById(R.id.download_btn_all_start);
		mAllPause = (Button) findViewById(R.id.download_btn_all_pause);
		mPlayerStatusBar = (PlayerStatusBar) findViewById(R.id.playerStatusBar);

		mAllStart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDLController.startAllTask();
			}
		});

		mAllPause.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDLController.cancelAllTask();
			}
		});

		// Extras are optional. Without them mLaunchType stays at -1 and no downloads are
		// cancelled.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mLaunchType = extras.getInt("cmccwm.mobilemusic.download.launchType");
			if (mLaunchType == 2) {
				mDLController.cancelAllTask();
			}
		}

		// The menu is built per row, because status decides which items appear. Rows in any other
		// status get both priority download and delete, each in its own group.
		getListView().setOnCreateContextMenuListener(
				new OnCreateContextMenuListener() {

					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenuInfo menuInfo) {

						// info.position is used as an index into mListDownloadData directly. This
						// assumes the list view has no header rows, so list positions and data
						// positions match.
						AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
						DownloadItem item = mListDownloadData
								.get(info.position);
						mCurLongPressSelectedItem = info.position;
						// running (1) and completed (4) items can only be deleted
						if (item.getStatus() != 4
								&& item.getStatus() != 1) {
							menu.add(0, CONTEXT_MENU_PRIORITY_DOWNLOAD, 0,
									R.string.download_state_priority);
							menu.add(1, CONTEXT_MENU_DELETE_DOWNLOAD, 0,
									R.string.delete_common);
						} else {
							menu.add(0, CONTEXT_MENU_DELETE_DOWNLOAD, 0,
									R.string.delete_common);

						}

					}
				});

		// The same twelve codes are removed in onDestroy. A code added here must also be removed
		// there, or the controller keeps a reference to a finished activity.
		mController.addHttpEventListener(3009, this);
		mController.addSystemEventListener(22, this);
		mController.addDLEventListener(2007, this);
		mController.addDLEventListener(2002, this);
		mController.addDLEventListener(2006, this);
		mController.addDLEventListener(2003, this);
		mController.addDLEventListener(2004, this);
		mController.addDLEventListener(2021, this);
		mController.addDLEventListener(2010, this);
		mController.addDLEventListener(2009, this);
		mController.addDLEventListener(2012, this);
		mController.addDLEventListener(2014, this);
		logger.v("onCreate() ---> Exit");
	}

	/**
	 * Each status has one action. A tap on a running item cancels it, a waiting item is paused, a
	 * paused item is queued or started, and a completed item is played. For the first three, the
	 * item's network type must match the current download network and a connection must exist.
	 * Otherwise the switch dialog is shown and the method returns early.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		logger.v("onListItemClick() ---> Enter");
		DownloadItem item = (DownloadItem) l.getAdapter().getItem(position);
		switch (item.getStatus()) {
		case 2:
			// waiting -> paused
			if ((item.getNetworkType() == NetUtil.getDownLoadNetType())
					&& NetUtil.isConnection()) {
				item.setStatus(3);
				mDLController.updateDownloadItem(item);
			} else {
				Uiutil.ifSwitchToWapDialog(this);
				return;
			}

			break;
		case 1:
			// running -> cancel the task
			if ((item.getNetworkType() == NetUtil.getDownLoadNetType())
					&& NetUtil.isConnection()) {
				// The progress loop is stopped before the cancel, so it does not keep redrawing a
				// row whose task is going away.
				mHandler.removeMessages(DownLoadingHandler.MSG_DOWNLODING_PROGRESS);
				DownloadTask task = BindingContainer.getInstance()
						.getDownloadTask(item.getUrl());
				mDLController.cancelSingleTask(task);
			} else {
				Uiutil.ifSwitchToWapDialog(this);
				return;
			}
			break;
		case 3:
			// paused -> wait, or start when nothing else is downloading
			if ((item.getNetworkType() == NetUtil.getDownLoadNetType())
					&& NetUtil.isConnection()) {
				// A paused item goes to waiting (2) when other tasks are still bound in the
				// container. When nothing is downloading, it is submitted at once and becomes
				// running if the controller accepts it.
				if (!BindingContainer.getInstance().isDownloadTaskListEmpty()) {
					item.setStatus(2);
					mDLController.updateDownloadItem(item);
				} else {
					submitItemToDlController(item);
				}
				mDLController.updateDownloadItem(item);

			} else {
				Uiutil.ifSwitchToWapDialog(this);
				return;
			}

			break;
		case 4:
			// completed -> play
			Song song = mDBController.getSongByPath(item.getFilePath());
			// A completed item whose file path has no song row in the database cannot be played,
			// so only an information dialog is shown.
			if (song == null) {
				mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this,
						getText(R.string.title_information_common),
						getText(R.string.can_not_play_complete_list_activity),
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (mCurrentDialog != null) {
									mCurrentDialog.dismiss();
									mCurrentDialog = null;
								}

							}
						});
				return;
			} else {
				// The song is added to the now-playing list first, and the returned index is what
				// open() plays afterwards.
				int pos = mPlayerController.add2NowPlayingList(song);
				String playlistName = "cmccwm.mobilemusic.database.default.mix.playlist.recent.play";
				Playlist recentPlaylist = mDBController.getPlaylistByName(
						playlistName,
						2);
				// The recent-play playlist is capped at 20 songs, and a song already in it is not
				// added again. For example, with 20 songs the first one is deleted, leaving 19,
				// and the new one is added to make 20. A first id of -1 means nothing can be
				// removed, and the song is still added.
				if (!mDBController.isSongInMixPlaylist(
						recentPlaylist.mExternalId, song.mId, false)) {
					if (mDBController
							.countSongNumInPlaylist(
									recentPlaylist.mExternalId,
									2) >= 20) {
						long sid = mDBController.getFirstSongInPlaylist(
								recentPlaylist.mExternalId,
								2);
						if (sid != -1) {
							mDBController
									.deleteSongsFromMixPlaylist(
											recentPlaylist.mExternalId,
											new long[] { sid },
											2);
						}
					}
					mDBController.addSongs2MixPlaylist(recentPlaylist.mExternalId, new long[] { song.mId }, false);
				}
				mPlayerController.open(pos);
			}
			break;
		}
		logger.v("onListItemClick() ---> Exit");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		logger.v("onContextItemSelected() ---> Enter");
		// Both actions use mCurLongPressSelectedItem, which was saved when the menu was built,
		// because the MenuItem itself carries no row position.
		switch (item.getItemId()) {
		case CONTEXT_MENU_PRIORITY_DOWNLOAD:
			// 优先下载某文件，应破保证原有等待中任务不会被执行，
			// 将当前正在下载任务置为等待后执行该方法
			if (!BindingContainer.getInstance().isDownloadTaskListEmpty()) {
				// The running item's task is flagged to wait and then cancelled, which frees the
				// single download slot. The chosen item is then submitted in its place.
				DownloadItem runningItem = mDLController
						.getFirstDownloadItemByStatus(1);
				DownloadTask task = BindingContainer.getInstance()
						.getDownloadTask(runningItem.getUrl());
				task.setWaitOrNot(true);
				mHandler.removeMessages(DownLoadingHandler.MSG_DOWNLODING_PROGRESS);
				mDLController.cancelSingleTask(task);
			}
			DownloadItem dlItem = mListDownloadData
					.get(mCurLongPressSelectedItem);
			submitItemToDlController(dlItem);
			break;
		// Delete reuses DeleteRunningFile, which picks its confirmation dialog from the item's
		// status.
		case CONTEXT_MENU_DELETE_DOWNLOAD:
			dlItem = mListDownloadData.get(mCurLongPressSelectedItem);
			DeleteRunningFile(dlItem);
			break;
		default:
			break;
		}
		logger.v("onContextItemSelected() ---> Exit");
		// The call is passed on to the superclass, so the framework sees the event as unhandled
		// even after an action was taken here.
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onResume() {
		logger.v("onResume() ---> Enter");
		super.onResume();
		mPlayerStatusBar.registEventListener();
		mListView = getListView();
		// The list is rebuilt from the controller on every resume, with unfinished items first and
		// completed items (status 4) after them. A new adapter is created so that it points at
		// this new list.
		mListDownloadData = mDLController.getAllNoneCompleteItems();
		mListDownloadData.addAll(mDLController.getDownloadItemByStatus(4));
		mListAdapter = new MobileMusicDownloadListItemAdapter(this,
				mListDownloadData);
			setListAdapter(mListAdapter);
		logger.v("onResume() ---> Exit");
	}

	private void refreshUI() {
		logger.v("refreshUI() ---> Enter");
		ArrayList<DownloadItem> list = mDLController.getAllNoneCompleteItems();
		// A new list object is assigned, and it is the adapter's notifyDataSetChanged override
		// that re-points the adapter at it. Without that override the adapter would keep showing
		// the old list.
		mListDownloadData = list;
		mListDownloadData.addAll(mDLController.getDownloadItemByStatus(4));
		mListAdapter.notifyDataSetChanged();
		logger.v("refreshUI() ---> Exit");
	}

	@Override
	protected void onPause() {
		logger.v("onPause() ---> Enter");
		// The flag is cleared together with removing the loop message, so that getView can start
		// the loop again after the screen comes back.
		hasSendMessage = false;
		mHandler.removeMessages(DownLoadingHandler.MSG_DOWNLODING_PROGRESS);
		mPlayerStatusBar.unRegistEventListener();
		super.onPause();
		logger.v("onPause() ---> Exit");
	}

	@Override
	protected void onDestroy() {
		logger.v("onDestroy() ---> Enter");
		// a download that started while the screen was paused began the progress loop again
		mHandler.removeMessages(DownLoadingHandler.MSG_DOWNLODING_PROGRESS);
		// Listeners are removed before super.onDestroy, so no controller callback reaches this
		// activity after it is torn down.
		mController.removeHttpEventListener(3009, this);
		mController.removeSystemEventListener(22, this);
		mController.removeDLEventListener(2003, this);
		mController.removeDLEventListener(2004, this);
		mController.removeDLEventListener(2007, this);
		mController.removeDLEventListener(2002, this);
		mController.removeDLEventListener(2006, this);
		mController.removeDLEventListener(2021, this);
		mController.removeDLEventListener(2010, this);
		mController.removeDLEventListener(2009, this);
		mController.removeDLEventListener(2012, this);
		mController.removeDLEventListener(2014, this);
		super.onDestroy();
		logger.v("onDestroy() ---> Exit");
	}

	/**
	 * Only event 3009 is handled here, and all it does is stop the progress loop.
	 */
	@Override
	public void handleMMHttpEvent(Message msg) {
		logger.v("handleMMHttpEvent() ---> Enter");
		if (msg.what == 3009) {
			mHandler.removeMessages(DownLoadingHandler.MSG_DOWNLODING_PROGRESS);
		}
		logger.v("handleMMHttpEvent() ---> Exit");
	}

	/**
	 * System event 22 closes this screen. Other codes are ignored.
	 */
	@Override
	public void handleSystemEvent(Message msg) {
		logger.v("handleSystemEvent() ---> Enter");
		switch (msg.what) {
		case 22:
			finish();
			break;
		default:
			break;
		}
		logger.v("handleSystemEvent() ---> Exit");
	}

	@Override
	public void handleDLEvent(Message msg) {
		logger.v("handleDLEvent() ---> Enter");
		// Any event other than 2002 and 2005 dismisses the current dialog before it is handled. A
		// failure event therefore replaces an older failure dialog instead of stacking on top of
		// it.
		if (msg.what != 2002 &&
				msg.what != 2005 &&
				mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}
		switch (msg.what) {
		case 2002:
			refreshUI();
			logger.e("handleDLEvent++++++++++++ DL_EVENT_DL_LIST_CHANGED ++++++++++++++");
			break;
		case 2006:
			onDLTaskFail(msg);
			logger.e("handleDLEvent++++++++++++ DL_EVENT_DL_TASK_FAILED ++++++++++++++");
			break;
		case 2003:
			logger.e("handleDLEvent++++++++++++ DL_EVENT_DL_TASK_START ++++++++++++++");
			// The flag is set before the loop is restarted, so a getView call that follows does
			// not post a second message. The remove-then-send pair keeps only one message in the
			// queue.
			hasSendMessage = true;
			mHandler.removeMessages(DownLoadingHandler.MSG_DOWNLODING_PROGRESS);
			mHandler.sendEmptyMessage(DownLoadingHandler.MSG_DOWNLODING_PROGRESS);
			break;
		case 2004:
			logger.e("handleDLEvent++++++++++++ DL_EVENT_DL_TASK_CANCELED ++++++++++++++");
			mHandler.removeMessages(DownLoadingHandler.MSG_DOWNLODING_PROGRESS);
			break;
		case 2007:
			logger.e("handleDLEvent++++++++++++ DL_EVENT_DL_TASK_COMPLETE ++++++++++++++");
			mHandler.removeMessages(DownLoadingHandler.MSG_DOWNLODING_PROGRESS);
			break;
		case 2021:
			logger.e("handleDLEvent++++++++++++ DL_EVENT_WAP_CLOSED ++++++++++++++");
			mHandler.removeMessages(DownLoadingHandler.MSG_DOWNLODING_PROGRESS);
			break;
		case 2010:
			logger.e("handleDLEvent++++++++++++ DL_EVENT_GET_DRM_RIGHTS_FAIL ++++++++++++++");
			onDLTaskGetRightsFail(msg);
			break;
		case 2009:
			logger.e("handleDLEvent++++++++++++ DL_EVENT_GET_DRM_RIGHTS_SUCCESS ++++++++++++++");
			Toast.makeText(this,
					R.string.getting_rights_ok_running_list_activity,
					Toast.LENGTH_SHORT).show();
			break;
		case 2012:
			logger.e("handleDLEvent++++++++++++ DL_EVENT_REPORT_VIBRATE_TONE_DOWNLOAD_FAIL ++++++++++++++");
			onDLTaskReportVibrateToneFail(msg);
			break;
		case 2014:
			logger.e("handleDLEvent++++++++++++ DL_EVENT_REPORT_MV_DOWNLOAD_FAIL ++++++++++++++");
			onDLTaskReportMVFail(msg);
			break;
		default:
			break;
		}
		logger.v("handleDLEvent() ---> Exit");
	}

	public void onDLTaskFail(Message msg) {
		logger.v("onDLTaskFail(Message) ---> Enter");
		DownloadTask task = (DownloadTask) msg.obj;
		mHandler.removeMessages(DownLoadingHandler.MSG_DOWNLODING_PROGRESS);
		// The task carried in msg.obj supplies the error code. Code -3 is reported as a network
		// error, -2 as lack of space, and any other code as an unknown error.
		switch (task.getErrCode()) {
		// Codes -6 and -5 stop the progress loop but show no dialog.
		case -6:
		case -5:
			break;
		case -3:
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
					getParent(),
					getText(R.string.title_information_common),
					getString(
							R.string.fail_to_down_download_running_list_activity,
							getText(R.string.network_error_common)),
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
			break;
		case -2:
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
					getParent(),
					getText(R.string.title_information_common),
					getString(
							R.string.fail_to_down_download_running_list_activity,
							getText(R.string.space_not_enough_common)),
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
			break;
		default:
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
					getParent(),
					getText(R.string.title_information_common),
					getString(
							R.string.fail_to_down_download_running_list_activity,
							getText(R.string.unknow_error_common)),
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
			break;
		}
		logger.v("onDLTaskFail(Message) ---> Exit");
	}

	public void onDLTaskGetRightsFail(Message msg) {
		logger.v("onDLTaskGetRightsFail(Message) ---> Enter");
		String errorMsg;
		// msg.obj may already be the message text. Otherwise it is the HTTP task, and its response
		// body is read.
		if (msg.obj instanceof String) {
			errorMsg = (String) msg.obj;
		} else {
			MMHttpTask task = (MMHttpTask) msg.obj;
			byte[] data = task.getResponseBody();
			if (data == null) {
				errorMsg = getText(R.string.getting_rights_fail_common)
						.toString();

			} else {
				// The server's message is taken from the validerrorinfo tag of the XML body. A
				// missing body or tag falls back to the generic rights-failure text.
				String memo = new XMLParser(data)
						.getValueByTag("validerrorinfo");

				if (memo == null) {
					errorMsg = getText(R.string.getting_rights_fail_common)
							.toString();
				} else {
					errorMsg = memo;
				}
			}
		}
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(),
				getText(R.string.title_information_common), errorMsg,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrentDialog.dismiss();
					}
				});
		logger.v("onDLTaskGetRightsFail(Message) ---> Exit");
	}

	public void onDLTaskReportVibrateToneFail(Message msg) {
		logger.v("onDLTaskReportVibrateToneFail(Message) ---> Enter");
		MMHttpTask task = (MMHttpTask) msg.obj;
		byte[] data = task.getResponseBody();
		if (data == null) {
			mCurrentDialog = DialogUtil
					.show1BtnDialogWithTitleMsg(
							getParent(),
							getText(R.string.title_information_common),
							getText(R.string.fail_to_down_vibrate_tone_download_running_list_activity),
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									mCurrentDialog.dismiss();
								}
							});
		} else {
			// Uses the same pattern as the rights failure. The text of the validerrorinfo tag is
			// shown when present, and otherwise the vibrate-tone failure text is shown.
			String errString = new XMLParser(data)
					.getValueByTag("validerrorinfo");
			if (errString != null) {
				mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
						getParent(),
						getText(R.string.title_information_common), errString,
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								mCurrentDialog.dismiss();
							}
						});
			} else {
				mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
						getParent(),
						getText(R.string.title_information_common),
						getText(R.string.fail_to_down_vibrate_tone_download_running_list_activity),
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								mCurrentDialog.dismiss();
							}
						});
			}
			logger.v("onDLTaskReportVibrateToneFail(Message) ---> Exit");
		}
	}

	public void onDLTaskReportMVFail(Message msg) {
		logger.v("onDLTaskReportMVFail(Message) ---> Enter");
		MMHttpTask task = (MMHttpTask) msg.obj;
		byte[] data = task.getResponseBody();
		// Here the server text is read from the result tag instead of validerrorinfo. When the tag
		// is missing, the MV failure text is shown.
		String result = new XMLParser(data)
				.getValueByTag("result");
		if (result != null) {
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
					getParent(),
					getText(R.string.title_information_common), result,
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
		} else {
			mCurrentDialog = DialogUtil
					.show1BtnDialogWithTitleMsg(
							getParent(),
							getText(R.string.title_information_common),
							getText(R.string.fail_to_down_mv_download_running_list_activity),
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									mCurrentDialog.dismiss();
								}
							});
		}
		logger.v("onDLTaskReportMVFail(Message) ---> Exit");
	}

	public void DeleteRunningFile(final DownloadItem item) {
		logger.v("DeleteRunningFile(DownloadItem) ---> Enter");
		// Any open dialog is closed first, because each status branch below stores its own
		// confirmation dialog in the same field.
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}
		// Deleting a running item asks for confirmation, then cancels its task, drops the partial
		// cache and removes the record. When no unfinished items remain, the remaining-downloads
		// notification is also removed.
		if (item.getStatus() == 1) {
			mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(
					getParent(),
					getText(R.string.title_delete_running_list_activity),
					getText(R.string.confirm_delete_item_common),
					new OnClickListener() {

						@Override
						public void onClick(View view) {
							mCurrentDialog.dismiss();
							mHandler.removeMessages(DownLoadingHandler.MSG_DOWNLODING_PROGRESS);
							DownloadTask task = BindingContainer.getInstance()
									.getDownloadTask(item.getUrl());
							mDLController.cancelSingleTask(task);
							mDLController.removeCacheSong(item);
							mDLController.removeDownloadItem(item);
							// The controller is asked for the list again after removal. Both a
							// null list and an empty list count as nothing left.
							ArrayList<DownloadItem> downloadList = mDLController.getAllNoneCompleteItems();
							if (downloadList == null || downloadList.size() == 0) {
								mDLController.cancelDownloadRemainNotification();
							}
						}
					}, new OnClickListener() {

						@Override
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
			mCurrentDialog.setCancelable(true);
		}
		// Paused and waiting items have no live task, so confirmation only removes the cache and
		// the record.
		if (item.getStatus() == 3
				|| item.getStatus() == 2) {
			mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(
					getParent(),
					getText(R.string.title_delete_running_list_activity),
					getText(R.string.confirm_delete_item_common),
					new OnClickListener() {

						@Override
						public void onClick(View view) {
							mCurrentDialog.dismiss();
							mDLController.removeCacheSong(item);
							mDLController.removeDownloadItem(item);
							ArrayList<DownloadItem> downloadList = mDLController.getAllNoneCompleteItems();
							if (downloadList == null || downloadList.size() == 0) {
								mDLController.cancelDownloadRemainNotification();
							}
						}
					}, new OnClickListener() {

						@Override
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
			mCurrentDialog.setCancelable(true);
		}

		// A completed file that is playing right now cannot be deleted, and the user is only told
		// so. The check matches the item's file path against the playing song's url.
		if (item.getStatus() == 4) {
			Song song = mPlayerController.getCurrentPlayingItem();
			if (mPlayerController.isPlaying() && song != null
					&& item.getFilePath().equals(song.mUrl)) {
				mCurrentDialog = DialogUtil
						.show1BtnDialogWithTitleMsg(
								getParent(),
								getText(R.string.delete_common),
								getString(
										R.string.delete_playing_song_info_complete_list_activity,
										item.getShowName()),
								new OnClickListener() {

									@Override
									public void onClick(View v) {
										if (mCurrentDialog != null) {
											mCurrentDialog.dismiss();
											mCurrentDialog = null;
										}
									}
								});
				mCurrentDialog.setCancelable(true);
			} else {
				// The checkbox decides whether the file on storage is deleted too. The download
				// record and the playlist entries are removed either way.
				View inputView = getLayoutInflater().inflate(
						R.layout.online_music_check_delete, null);
				final CheckBox checkBox = (CheckBox) inputView
						.findViewById(R.id.check_del);
				checkBox.setText(R.string.delete_local_file_complete_list_activity);
				mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleView(
						getParent(), getText(R.string.delete_common),
						getText(R.string.confirm_delete_item_common),
						inputView, new OnClickListener() {

							@Override
							public void onClick(View view) {
								mCurrentDialog.dismiss();
								if (checkBox.isChecked()) {
									mDLController.removeCompletedFile(item);
								}
								mDLController.removeDownloadItem(item);
								DeleteFromPlayList(item);
							}
						}, new OnClickListener() {

							@Override
							public void onClick(View v) {
								mCurrentDialog.dismiss();
							}
						});
				mCurrentDialog.setCancelable(true);
			}
		}
		logger.v("DeleteRunningFile(DownloadItem) ---> Exit");
	}

	/**
	 * Removes the song from the recent-play mix playlist, looking up its id by file path, and then
	 * removes it from the player's list through a Song built from the download item.
	 */
	private void DeleteFromPlayList(DownloadItem item) {
		logger.v("DeleteFromPlayList(DownloadItem) ---> Enter");
		String playlistName = "cmccwm.mobilemusic.database.default.mix.playlist.recent.play";
		Playlist recentPlaylist = mDBController.getPlaylistByName(playlistName,
				2);
		mDBController
				.deleteSongsFromMixPlaylist(
						recentPlaylist.mExternalId,
						new long[] { mDBController.getSongIdByPath(item.getFilePath()) },
						2);
		Song song = Util.makeDownloadItemToSong(item);
		mPlayerController.delOnlineSong(song);
		logger.v("DeleteFromPlayList(DownloadItem) ---> Exit");
	}

	/**
	 * A new task is created for the item. The item is marked running (1) and saved only when the
	 * controller accepts the task.
	 */
	private void submitItemToDlController(DownloadItem item) {
		logger.v("submitItemToDlController(DownloadItem) ---> Enter");
		DownloadTask task = new DownloadTask(item);
		if (mDLController.submitMediaDlTask(task)) {
			item.setStatus(1);
			mDLController.updateDownloadItem(item);
		} else {
			// On rejection only codes -5 and -2 get feedback. Code -2 replaces any open dialog
			// with the low-space message, and every other code returns without a message.
			if (task.getErrCode() == -5) {
				Toast.makeText(this,
						"",
						Toast.LENGTH_SHORT).show();
				mDLController.updateDownloadItem(item);
			} else if (task.getErrCode() == -2) {
				if (mCurrentDialog != null) {
					mCurrentDialog.dismiss();
					mCurrentDialog = null;
				}
				mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
						getParent(),
						getText(R.string.title_information_common),
						getText(R.string.space_not_enough_common),
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								mCurrentDialog.dismiss();
							}
						});
			}
		}
		logger.v("submitItemToDlController(DownloadItem) ---> Exit");
	}

	/**
	 * The progress loop runs on the main thread. Each message redraws the running row and posts
	 * the next message 100 ms later, so the loop runs until removeMessages is called.
	 */
	private class DownLoadingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_DOWNLODING_PROGRESS) {
				refreshDownloadingItem();
				sendMessageDelayed(obtainMessage(MSG_DOWNLODING_PROGRESS),
						MSG_DELAY_TIME);
			}
		}

		public static final int MSG_DOWNLODING_PROGRESS = 0;

		/**
		 * Delay in milliseconds between two progress redraws.
		 */
		public static final int MSG_DELAY_TIME = 100;

	}

	/**
	 * Only rows currently on screen are looked at, so a running item scrolled out of view is not
	 * redrawn until getView binds it again.
	 */
	private void refreshDownloadingItem() {
		logger.v("refreshDownloadingItem() ---> Enter");
		if (mListView.getChildCount() == 0) {
			return;
		}
		int childViewCounts = mListView.getChildCount();
		View downloadingView = null;
		DownloadItem item = null;
		// Each child carries its DownloadItem under the download_music_name tag, set in getView.
		// The first child with status 1 is taken as the running row.
		for (int i = 0; i < childViewCounts; i++) {
			View childView = mListView.getChildAt(i);
			item = (DownloadItem) childView.getTag(R.id.download_music_name);
			if (item.getStatus() == 1) {
				downloadingView = childView;
				break;
			}
		}
		if (downloadingView != null) {
			ListViewItemHolder hold = (ListViewItemHolder) downloadingView
					.getTag(R.layout.list_cell_download_list);
			hold.progress.setVisibility(View.VISIBLE);
			hold.downloadsize.setVisibility(View.VISIBLE);
			hold.downloadstate.setVisibility(View.GONE);
			// Bytes are cast to int for the progress bar, so max and progress stay on the same
			// scale. For example, 2,621,440 of 5,242,880 bytes shows half full.
			hold.progress.setMax((int) item.getFileSize());
			hold.progress.setProgress((int) item.getDownloadSize());
			// Sizes are shown in megabytes. For example, 5,242,880 bytes / 1024 / 1024 = 5.0.
			double downloadedSize = item.getDownloadSize() / 1024.0 / 1024.0;
			double fileSize = item.getFileSize() / 1024.0 / 1024.0;
			String sizeDes = getString(
					R.string.downloaded_size_running_list_activity,
					downloadedSize, fileSize);
			hold.downloadsize.setText(sizeDes);

		}
		logger.v("refreshDownloadingItem() ---> Exit");
	}

	/**
	 * Play-button handler for a completed row. The row position is captured when getView binds the
	 * row, and mListDownloadData is read on click.
	 */
	private class ListButtonListener implements OnClickListener {

		private int mPos;

		public ListButtonListener(int position) {
			this.mPos = position;
		}

		@Override
		public void onClick(View v) {
			logger.v("onClick() ---> Enter");
			DownloadItem item = mListDownloadData.get(mPos);
			Song song = mDBController.getSongByPath(item.getFilePath());
			if(song == null){
				mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(MusicOnlineDownloadActivity.this,
						MusicOnlineDownloadActivity.this.getText(R.string.title_information_common),
						MusicOnlineDownloadActivity.this.getText(R.string.can_not_play_complete_list_activity),
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (mCurrentDialog != null) {
									mCurrentDialog.dismiss();
									mCurrentDialog = null;
								}
							}
						});
			}else {
				Song currentsong = mPlayerController.getCurrentPlayingItem();
				// The song is added to the now-playing list only when nothing is playing or the
				// current item is not radio music. A radio stream is left undisturbed.
				if(currentsong == null || (currentsong != null && !Util.isRadioMusic(currentsong))){
					mPlayerController.add2NowPlayingList(song, true);
				}
				String playlistName = "cmccwm.mobilemusic.database.default.mix.playlist.recent.play";
				Playlist recentPlaylist = mDBController
						.getPlaylistByName(
								playlistName,
								2);
				// Uses the same 20-song cap and duplicate check on the recent-play playlist as the
				// tap-to-play path.
				if (!mDBController.isSongInMixPlaylist(
						recentPlaylist.mExternalId, song.mId, false)) {
					if (mDBController
							.countSongNumInPlaylist(
									recentPlaylist.mExternalId,
									2) >= 20) {
						long sid = mDBController
								.getFirstSongInPlaylist(
										recentPlaylist.mExternalId,
										2);
						if (sid != -1) {
							mDBController
									.deleteSongsFromMixPlaylist(
											recentPlaylist.mExternalId,
											new long[] { sid },
											2);
						}
					}
					mDBController
							.addSongs2MixPlaylist(
									recentPlaylist.mExternalId,
									new long[] { song.mId },
									false);
					// Playback starts only when the song just added is the sole entry in the
					// now-playing list, and only on the branch where the song was new to the
					// recent playlist.
					if (mPlayerController.getNowPlayingList().size() == 1 && !Util.isRadioMusic(currentsong)) {
							mPlayerController.open(0);
						}
				}
				// Only one warning popup at a time; mPopupHandler closes it after the animation
				// delay.
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
					mPopupWindow = null;
				}
				// Any pending close message is removed before a new one is scheduled, so the new
				// popup stays up for the full delay.
				mPopupWindow = Uiutil.popupWarningIcon(MusicOnlineDownloadActivity.this,
						v, R.drawable.add_playlist_warn_icon);
				mPopupHandler.removeMessages(POPWINDOW_END);
				mPopupHandler.sendEmptyMessageDelayed(POPWINDOW_END,
						UIGlobalSettingParameter.add_music_animation_delaytime);
				logger.v("onClick() ---> Exit");
			}
		}
	}

	/**
	 * Closes the warning popup when the delayed POPWINDOW_END message arrives. Other message codes
	 * are ignored.
	 */
	private final Handler mPopupHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case POPWINDOW_END: {
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
					mPopupWindow = null;
				}
			}
				break;
			}

		}
	};

	/**
	 * The adapter reads mList, which notifyDataSetChanged re-points at the activity's current
	 * mListDownloadData.
	 */
	private class MobileMusicDownloadListItemAdapter extends BaseAdapter {

		private Context mContext = null;

		private ArrayList<DownloadItem> mList = null;

		private LayoutInflater mInflater = null;

		public MobileMusicDownloadListItemAdapter(Context context,
				ArrayList<DownloadItem> list) {
			mContext = context;
			mList = list;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable across refreshes.
			return position;
		}

		/**
		 * Rows are recycled through a view holder. The holder is tagged under the row layout id
		 * and the item under the name view id, and both tags are read back by
		 * refreshDownloadingItem.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			logger.v("getView() ---> Enter");
			DownloadItem item = mList.get(position);
			ListViewItemHolder hold;
			if (convertView == null) {
				convertView = (LinearLayout) mInflater.inflate(
						R.layout.list_cell_download_list, parent, false);
				hold = new ListViewItemHolder();
				hold.progress = (ProgressBar) convertView
						.findViewById(R.id.download_progress);
				hold.musicname = (TextView) convertView
						.findViewById(R.id.download_music_name);
				hold.artistname = (TextView) convertView
						.findViewById(R.id.download_music_artist_name);
				hold.downloadstate = (TextView) convertView
						.findViewById(R.id.download_state_text);
				hold.downloadsize = (TextView) convertView
						.findViewById(R.id.download_stop_done);
				hold.downloadadd = (ImageView) convertView.findViewById(R.id.download_btn_recommend_add);
				convertView.setTag(R.layout.list_cell_download_list, hold);
			} else {
				hold = (ListViewItemHolder) convertView
						.getTag(R.layout.list_cell_download_list);
			}
			// The item tag is reset on every bind, including recycled views, so that the progress
			// loop never reads a stale item.
			convertView.setTag(R.id.download_music_name, item);
			// Everything from the last dot onward is removed. For example, "song.mp3" shows as
			// "song", and a name with no dot is shown whole. Artist names are cut the same way.
			if(item.getFileName().lastIndexOf(".")==-1){
				hold.musicname.setText(item.getFileName().substring(0));
			}else{
				hold.musicname.setText(item.getFileName().substring(0, item.getFileName().lastIndexOf(".")));
			}
			if(item.getArtist().lastIndexOf(".")==-1){
				hold.artistname.setText(item.getArtist().substring(0));
			}else{
				hold.artistname.setText(item.getArtist().substring(0, item.getArtist().lastIndexOf(".")));
			}
			if (item.getStatus() == 1) {
				hold.downloadadd.setVisibility(View.GONE);
				hold.progress.setVisibility(View.VISIBLE);
				hold.downloadsize.setVisibility(View.VISIBLE);
				hold.downloadstate.setVisibility(View.GONE);
				// Binding a running row starts the progress loop once. Later ticks redraw the row
				// through refreshDownloadingItem without another bind.
				if (!hasSendMessage) {
					mHandler.sendEmptyMessage(DownLoadingHandler.MSG_DOWNLODING_PROGRESS);
					hasSendMessage = true;
				}
				hold.progress.setMax((int) item.getFileSize());
				hold.progress.setProgress((int) item.getDownloadSize());
			} else if(item.getStatus() == 4){
				hold.downloadadd.setVisibility(View.VISIBLE);
				hold.progress.setVisibility(View.GONE);
				hold.downloadsize.setVisibility(View.GONE);
				hold.downloadstate.setVisibility(View.GONE);
				// Only completed rows show the add button. Its listener is replaced on every bind,
				// so a recycled view never keeps an old position.
				hold.downloadadd.setOnClickListener(new ListButtonListener(position));
			}else {
				hold.downloadadd.setVisibility(View.GONE);
				hold.progress.setVisibility(View.GONE);
				hold.downloadsize.setVisibility(View.VISIBLE);
				hold.downloadstate.setVisibility(View.VISIBLE);
				// Waiting and paused rows show static megabyte sizes and a state label. Status 2
				// reads as waiting, and any other status reaching this branch reads as paused.
				double downloadedSize = item.getDownloadSize() / 1024.0 / 1024.0;
				double fileSize = item.getFileSize() / 1024.0 / 1024.0;
				String sizeDes = mContext.getString(
						R.string.downloaded_size_running_list_activity,
						downloadedSize, fileSize);
				hold.downloadsize.setText(sizeDes);
				if (item.getStatus() == 2) {
					hold.downloadstate
							.setText(R.string.download_state_waiting);
				} else {
					hold.downloadstate.setText(R.string.download_state_pause);
				}
			}
			logger.v("getView() ---> Exit");
			return convertView;
		}

		/**
		 * The list reference is re-pointed before the base class notifies observers. refreshUI
		 * depends on this, because it swaps in a new list object.
		 */
		@Override
		public void notifyDataSetChanged() {
			mList = mListDownloadData;
			super.notifyDataSetChanged();
		}

	}

	/**
	 * Caches the row's child views so that recycled rows and progress ticks skip repeated
	 * findViewById calls.
	 */
	private class ListViewItemHolder {
		ProgressBar progress;
		TextView musicname;
		TextView artistname;
		TextView downloadstate;
		TextView downloadsize;
		ImageView downloadadd;
	}

}
