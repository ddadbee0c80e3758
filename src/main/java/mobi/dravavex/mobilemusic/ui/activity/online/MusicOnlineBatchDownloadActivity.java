/*
 * Lists songs passed in through the intent, lets the user tick which ones to download, and then
 * asks the server for their download links. Ticks are tracked in two structures kept in step:
 * mIsSelected, keyed by row position, and mIdContainer.contentIdList, holding content ids. The row
 * click handler, the per-row CheckBox listener and the Select All and Cancel buttons all update
 * both. The confirm button sends one request with the selected ids, and its reply is matched to
 * mCurrentTask by transaction id. The reply's items are then queued with DLController before the
 * user is sent to the download management screen. HTTP listeners exist only between onResume and
 * onPause, and onPause first cancels any pending request.
 */
package mobi.dravavex.mobilemusic.ui.activity.online;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevia.lib.BindingContainer;
import com.cylevia.lib.Controller;
import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_WAP;
import com.cylevia.lib.database.MusicType;
import com.cylevia.lib.download.DLController;
import com.cylevia.lib.download.DownloadItem;
import com.cylevia.lib.download.DownloadTask;
import com.cylevia.lib.download.UrlImageDownloader;
import com.cylevia.lib.http.HttpController;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.http.item.DownloadListItem;
import com.cylevia.lib.http.item.SongListItem;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.Util;
import com.cylevia.lib.util.XMLParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.activity.mymigu.MyMiGuMusicManagementDetailActivity;
import mobi.dravavex.mobilemusic.ui.activity.mymigu.OnlineMusicSubscribeActivity;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.util.Uiutil;
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;

/**
 * Listens to the three bottom buttons itself and receives the HTTP events it registers for in
 * onResume.
 */
public class MusicOnlineBatchDownloadActivity extends ListActivity implements
		OnClickListener,MMHttpEventListener {
	
	private final static MyLogger logger = MyLogger
			.getLogger("MusicOnlineBatchDownloadActivity");

	private Controller mController;
	
	private HttpController mHttpController;
	private TitleBarView mTitleBar;
	/**
	 * The single request in flight, or null. handleMMHttpEvent drops every event whose task
	 * transaction id differs from this one, and it clears the field when the matching event
	 * arrives.
	 */
	private MMHttpTask mCurrentTask;
	/**
	 * Used inside the confirmation dialog's click handler to check for existing files, find items
	 * already queued, and submit or add new downloads.
	 */
	private DLController mDLController = null;
	
	/**
	 * Replaced in onCreate by the intent extra; row positions in the list view are indexes into
	 * this list.
	 */
	private ArrayList<SongListItem> mDownloadData = new ArrayList<SongListItem>();
	private DownLoadItemAdapter mDownLoadItemAdapter = null;
	/**
	 * Holds the selected content ids; the "|"-joined idList is rebuilt from them on each send.
	 */
	private ContentIdContainer mIdContainer = new ContentIdContainer(); 
	private Button mCancel;
	private Button mSelectAll;
	private Button mDownload;
	
	/**
	 * At most one dialog is tracked; each new dialog overwrites this field, and the response
	 * handlers dismiss and null it before showing their own.
	 */
	private Dialog mCurrentDialog; 
	
	/**
	 * Filled with false for every index by the adapter constructor, so lookups for in-range
	 * positions never return null and unboxing in the toggle code is safe.
	 */
	private HashMap<Integer, Boolean> mIsSelected = new HashMap<Integer, Boolean>();
	
	/**
	 * Every add into contentIdList first checks contains, so each id is stored at most once.
	 */
	private class ContentIdContainer 
	{
		public String idList = "";
		ArrayList<String> contentIdList = new ArrayList<String>();
	    
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate(Bundle) ---> Enter");
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        setContentView(R.layout.activity_online_music_batch_download_layout);
        
        mController = Controller.getInstance(MobileMusicApplication.getInstance());
        mHttpController = mController.getHttpController();
        mDLController = mController.getDLController();
        // The extra must be present, because the adapter constructor calls size() on this list.
        mDownloadData = getIntent().getParcelableArrayListExtra("DOWNLOADDATA");
		
        mTitleBar = (TitleBarView)findViewById(R.id.title_view);
		mTitleBar.setTitle(R.string.song_all_download);
		mTitleBar.setCurrentActivity(this);
		mTitleBar.setButtons(0);
		// The visual checked state comes from mIsSelected through the adapter, not from the
		// ListView's own choice state.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		// The adapter must exist before any click, since its constructor seeds mIsSelected for
		// every row.
		mDownLoadItemAdapter = new DownLoadItemAdapter(this,mDownloadData);
		this.getListView().setAdapter(mDownLoadItemAdapter);
		
		mCancel = (Button) findViewById(R.id.btn_batch_download_cancel);
		mSelectAll = (Button) findViewById(R.id.btn_batch_download_select_all);
		mDownload = (Button) findViewById(R.id.btn_batch_download_sure);
		mCancel.setOnClickListener(this);
		mSelectAll.setOnClickListener(this);
		mDownload.setOnClickListener(this);
		logger.v("onCreate(Bundle) ---> Exit");
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		logger.v("onListItemClick(ListView, View, int, long) ---> Enter");
		String contentId = mDownloadData.get(position).contentid;
		// Flips the row's flag and adds or removes its content id in step, so both structures
		// agree.
		if(!mIsSelected.get(position))
		{
			mIsSelected.put(position, true);
			if(!mIdContainer.contentIdList.contains(contentId))
			{
				mIdContainer.contentIdList.add(contentId);
			}
		}
		else
		{
			mIsSelected.put(position, false);
			if(mIdContainer.contentIdList.contains(contentId))
			{
				mIdContainer.contentIdList.remove(contentId);
			}
		}
		// Refreshes the rows so the CheckBox of the tapped row shows the new flag.
		mDownLoadItemAdapter.notifyDataSetChanged();
		// When the stored id count equals the row count, Cancel replaces Select All. With 3 rows,
		// ticking the third one makes the size 3, so Cancel is shown.
		if (mIdContainer.contentIdList.size() == getListView().getCount()) {
			mCancel.setVisibility(View.VISIBLE);
			mSelectAll.setVisibility(View.GONE);
		} else {
			mCancel.setVisibility(View.GONE);
			mSelectAll.setVisibility(View.VISIBLE);
		}
		logger.v("onListItemClick(ListView, View, int, long) ---> Exit");
	}
	
	@Override
	protected void onResume()
	{
		logger.v("onResume() ---> Enter");
		// Clears any dialog left open when another screen was started, such as the subscribe
		// dialog, whose positive button leaves it showing.
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}
		
		// Registers for the same six event codes that handleMMHttpEvent switches on; onPause
		// removes each of them.
		mController.addHttpEventListener(3003, this);
	    mController.addHttpEventListener(3005, this);
	    mController.addHttpEventListener(3004, this);
	    mController.addHttpEventListener(3006, this);
	    mController.addHttpEventListener(3007, this);
	    mController.addHttpEventListener(3008, this);
		super.onResume();
		logger.v("onResume() ---> Exit");
	}
	
	@Override
    protected void onPause() {
		logger.v("onPause() ---> Enter");
		// Cancels first, because once the listeners are removed the reply to the pending task
		// could no longer reach this screen.
		CancelPreviousReq();
		
		mController
		.removeHttpEventListener(3003, this);
	    mController.removeHttpEventListener(3005, this);
	    mController.removeHttpEventListener(3004, this);
	    mController.removeHttpEventListener(3006, this);
	    mController.removeHttpEventListener(3007, this);
	    mController.removeHttpEventListener(3008, this);
		super.onPause();
		logger.v("onPause() ---> Exit");
	}

    
    
   	/**
   	 * Does nothing unless a task is pending; in that case it cancels the task and drops the
   	 * progress dialog that sendMultiProcessReq opened.
   	 */
   	public void CancelPreviousReq()
   	{
   		logger.v("CancelPreviousReq() ---> Enter");
   		if (mCurrentTask != null) {
			mHttpController.cancelTask(mCurrentTask);
			mCurrentTask = null;
			if (mCurrentDialog != null) {
				mCurrentDialog.dismiss();
				mCurrentDialog = null;
			} 
		}
   		logger.v("CancelPreviousReq() ---> Exit");
   	}
   	
    @Override
	public void onClick(View v) {
		logger.v("onClick(View) ---> Enter");
		switch (v.getId()) {
		case R.id.btn_batch_download_cancel:
			// Clearing the id list up front is redundant with the unselect loop, but it leaves the
			// list empty even for ids whose row is no longer counted.
			mIdContainer.contentIdList.clear();
			mCancel.setVisibility(View.GONE);
			mSelectAll.setVisibility(View.VISIBLE);
			selectOrUnselectAll(false);
			break;
		case R.id.btn_batch_download_select_all:
			mCancel.setVisibility(View.VISIBLE);
			mSelectAll.setVisibility(View.GONE);
			selectOrUnselectAll(true);
			break;
		
		case R.id.btn_batch_download_sure:
			logger.v("nw---->22222222222");
			// Downloads need external storage, so without it only an information dialog is shown
			// and no request is made.
			if(!Util.checkExternalStorage())
			{
				mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this, getText(R.string.title_information_common), getText(R.string.sdcard_missing_message_common), new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mCurrentDialog.dismiss();
					}
				});
				return;
			}
			// A request is sent only when SERVER_INIT_PARAM_QQORDER is set and differs from "00";
			// otherwise the user is pointed to the subscribe screen.
			if(GlobalSettingParameter.SERVER_INIT_PARAM_QQORDER != null && !GlobalSettingParameter.SERVER_INIT_PARAM_QQORDER.equals("00"))
			{
				sendMultiProcessReq();
			}
			else
			{
				enterSubscribeUI();
			}
			
			break;
		}
		logger.v("onClick(View) ---> Exit");
	}
    
    private void enterSubscribeUI()
    {
    	logger.v("enterSubscribeUI() ---> Enter");

		// The positive button starts OnlineMusicSubscribeActivity with the "from" extra 1 and
		// leaves this dialog open; onResume dismisses it on return.
		mCurrentDialog = DialogUtil
				.show2BtnDialogWithIconTitleMsg(
						this,
						getText(R.string.subscribe_whole_song_dialog_title_subscribe_activity),
						getText(R.string.cannot_batch_download_multi_process_list_activity),
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								
                                Intent mIntent = new Intent(MusicOnlineBatchDownloadActivity.this,OnlineMusicSubscribeActivity.class);
                                
                                mIntent.putExtra("mobi.mobiemusic.ui.activity.online.onlinemusicsubscribeactivity.from", 1);
                                MusicOnlineBatchDownloadActivity.this.startActivity(mIntent);
							}
						}, new OnClickListener() {

							@Override
							public void onClick(View v) {
								mCurrentDialog.dismiss();
							}
						});
		mCurrentDialog.setCancelable(true);
		logger.v("enterSubscribeUI() ---> Exit");
    }
    /**
	 * 
	 * @param isAll 
	 *            true = Select All
	 *            false = Unselect All
	 */
	private void selectOrUnselectAll(boolean isAll) {
		logger.v("selectOrUnselectAll(boolean) ---> Enter");
		if (getListView() != null) {
			// Bounds the loops by the list view's row count, which the adapter takes from the same
			// list as mDownloadData.
			int count = getListView().getCount();
			String contentId = "";
			if (isAll) {
				for (int i = 0; i < count; i++) {
					mIsSelected.put(i, true);
					contentId = mDownloadData.get(i).contentid;
					if(!mIdContainer.contentIdList.contains(contentId))
					{
						mIdContainer.contentIdList.add(contentId);
					}
				}
			}
			else
			{
				for (int i = 0; i < count; i++) {
					mIsSelected.put(i, false);
					contentId = mDownloadData.get(i).contentid;
					if(mIdContainer.contentIdList.contains(contentId))
					{
						mIdContainer.contentIdList.remove(contentId);
					}
				}
			}
		}
		
		mDownLoadItemAdapter.notifyDataSetChanged();
		logger.v("selectOrUnselectAll(boolean) ---> Exit");
		
	}
    
    @Override
	public void handleMMHttpEvent(Message msg) {
    	logger.v("handleMMHttpEvent(Message) ---> Enter");
    	MMHttpTask task = (MMHttpTask)msg.obj;
    	// Ignores replies to requests that were cancelled or replaced, by comparing transaction
    	// ids with the current task.
    	if(task == null || mCurrentTask == null || task.getTransId() != mCurrentTask.getTransId())
    	{
    		return;
    	}
    	// Clears the pending task and the progress dialog before dispatching, so each handler can
    	// open its own dialog in mCurrentDialog.
    	mCurrentTask = null;
    	if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}
    	switch (msg.what) {
		case 3003:
		{
			onHttpResponse(task);
			break;
		}
		case 3004:
		{
			onSendHttpRequestFail(task);
			break;
		}
		case 3005:
		{
			onSendHttpRequestClose();
			break;
		}
		case 3006:
		{
			onSendHttpRequestTimeOut(task);
			break;
		}
		// Both codes are handled alike by handing off to Uiutil.ifSwitchToWapDialog.
		case 3007:
		case 3008:
		{
			Uiutil.ifSwitchToWapDialog(this);
			break;
		}
		}
    	logger.v("handleMMHttpEvent(Message) ---> Exit");
	}
    
    private void onSendHttpRequestClose()
    {
    	logger.v("onSendHttpRequestClose() ---> Enter");
    	mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this, getText(R.string.title_information_common), getText(R.string.network_error_common), new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mCurrentDialog != null) {
					mCurrentDialog.dismiss();
					mCurrentDialog = null;
				}
			}
		});
    	logger.v("onSendHttpRequestClose() ---> Exit");
    }
    
    private void onSendHttpRequestTimeOut(MMHttpTask task)
    {
    	logger.v("onSendHttpRequestTimeOut(MMHttpTask) ---> Enter");
		
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this, getText(R.string.title_information_common), getText(R.string.getfail_data_error_common), new OnClickListener() {
			
    		@Override
			public void onClick(View v) {
				mCurrentDialog.dismiss();
			}
		});
    	logger.v("onSendHttpRequestTimeOut(MMHttpTask) ---> Exit");
    }
    
    private void onSendHttpRequestFail(MMHttpTask task)
    {
    	logger.v("onSendHttpRequestFail(MMHttpTask) ---> Enter");
    	mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this, getText(R.string.title_information_common), getText(R.string.connect_timeout_common), new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCurrentDialog.dismiss();
			}
		});
    	logger.v("onSendHttpRequestFail(MMHttpTask) ---> Exit");
    }
    
    private void onHttpResponse(MMHttpTask task) {
		
    	logger.v("onHttpResponse(MMHttpTask) ---> Enter");
		// sendMultiProcessReq picks 1013 or 5017 depending on NetUtil.isNetStateWap, and both
		// replies are parsed the same way.
		int type = task.getRequest().getReqType();
		logger.v("---nw------" + type);
		switch (type) {
		case 1013:
        case 5017:
		{
			onGetDownloadlistResponse(task);
			break;
		}
		}
		logger.v("onHttpResponse(MMHttpTask) ---> Exit");
	}
    
    /**
     * An "info" tag marks a usable reply. Its text is either the message shown when no items came
     * back or the argument of the confirmation prompt. Without the tag, a generic data error
     * dialog is shown.
     */
    private void onGetDownloadlistResponse(MMHttpTask task) {
		
		logger.v("onGetDownloadlistResponse(MMHttpTask) ---> Enter");
		byte[] data = task.getResponseBody();
		String url = task.getRequest().getUrlWithParams();

		final XMLParser xml = new XMLParser(data);
		String info = xml.getValueByTag("info");
		if (info != null) {
			
			String xmlRawData = new String(data);
			// Stores the raw reply text in BindingContainer under the request URL with its
			// parameters.
			BindingContainer.getInstance().addXMLContent(url,xmlRawData);
			
			final List<?> downloadList = xml
					.getListByTag(
							"item",
							DownloadListItem.class);
			// With no "item" entries, the server's info text itself becomes the dialog message.
			if (downloadList == null || downloadList.isEmpty()) {
				mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this,
						getText(R.string.title_information_common), info,
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								mCurrentDialog.dismiss();
							}
						});
				mCurrentDialog.setCancelable(true);
				return;
			} else 
			{
				if (mCurrentDialog != null) {
					mCurrentDialog.dismiss();
					mCurrentDialog = null;
				}
				mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(this,
						getText(R.string.song_all_download),
						getString(R.string.multi_download_info_multi_process_list_activity,info),
						new OnClickListener() {

							@Override
							public void onClick(View v) {

								// Runs only when the user confirms. itemInListCount counts items
								// that are already on disk or already queued, and it drives the
								// summary toast.
								int size = downloadList.size();
								int itemInListCount = 0;
								for (int i = 0; i < size; i++) {
									
									String url = ((DownloadListItem)downloadList.get(i)).link;
									String fileName = ((DownloadListItem)downloadList.get(i)).filename;
									String artist = ((DownloadListItem)downloadList.get(i)).singer;
									
									DownloadItem item = null;
									String realName = fileName;
									// Drops everything from the last "(" onward to get the bare
									// name. For example, "Hello(Remix).mp3" gives index 5 and then
									// "Hello". A name without "(" is kept whole.
									int nameIndex = fileName.lastIndexOf("(");
									if(nameIndex != -1)
									{
										realName = fileName.substring(0, nameIndex);
									}
									// A missing or empty singer falls back to the localized
									// unknown-artist text.
									if (artist == null || artist.equals("")) 
									{
										artist = getText(
												R.string.unknown_artist_name_db_controller)
												.toString();
									}
									// The size field of each item and the reply's top-level "pid"
									// tag must be decimal strings; otherwise Long.parseLong or
									// Integer.parseInt throws inside this click handler.
									item = new DownloadItem(
											-1, // Task id, -1 = unassigned
											3, 
											url,//url
											(new Date()).getTime(), // time added
											(new Date()).getTime(),  //last date
											fileName,//fileName
											fileName,//realFileName
											realName,//fileNameOnly
											Long.parseLong( ( (DownloadListItem)downloadList.get(i)).size),//fileSize,
											0, // downloadSize, 
											0, // sizeFromStart, 
											MusicBusinessDefine_WAP.CMCC_WAP_PROXY_HOST, 
											MusicBusinessDefine_WAP.CMCC_WAP_PROXY_PORT, 
											Integer.parseInt(xml.getValueByTag("pid")),
											((DownloadListItem)downloadList.get(i)).contentid,
											((DownloadListItem)downloadList.get(i)).groupcode,
											artist,
											NetUtil.getDownLoadNetType());
									
									// Marks the item as part of a batch before it is compared with
									// or added to the download list.
									item
											.setIsBatchItem(true);
									// When BindingContainer already holds download tasks, the item
									// is checked against the disk and the existing list. Otherwise
									// it goes straight to submitMediaDlTask.
									if (!BindingContainer.getInstance().isDownloadTaskListEmpty()) {
										if (mDLController.isTheFileExist(item)) {
											++itemInListCount;
										} 
										else 
										{
											// A matching queued item is reused rather than
											// duplicated. Status 1 is left untouched. Any other
											// status is set to 2, and status 4 first has its
											// progress fields overwritten from the fresh item,
											// which carries 0 downloaded bytes. Either way the
											// item counts as already listed.
											DownloadItem oldItem = mDLController.isTheFileInDownloadList(item);
											if(oldItem == null)
											{
												item.setStatus(2);
												mDLController.addDownloadItem(item);
											}
											else 
											{
												int status = oldItem.getStatus();
												if(status == 1)
												{
												}
												else
												{
													if(status == 4)
													{
														oldItem.setDownloadSize(item.getDownloadSize()); 
														oldItem.setSizeFromStart(item.getSizeFromStart()); 
														oldItem.setTimeStartDL(item.getTimeStartDL());
														oldItem.setFileSize(item.getFileSize());
													}
													oldItem.setStatus(2);
												}
												
												++itemInListCount;
											}
										}
									}
									else
									{
										DownloadTask downloadTask = new DownloadTask(item);
										// On failure, -5 counts the item as already present. -2
										// and any other code show a dialog and return, which skips
										// the remaining items, the toast and the move to the
										// management screen.
										if(!mDLController.submitMediaDlTask(downloadTask))
										{
											switch (downloadTask.getErrCode()) {
											case -5:
												itemInListCount++;
												break;
											case -2:
												if (mCurrentDialog != null) {
													mCurrentDialog.dismiss();
													mCurrentDialog = null;
												}

												mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
														MusicOnlineBatchDownloadActivity.this,
														MusicOnlineBatchDownloadActivity.this
																.getText(R.string.title_information_common),
														MusicOnlineBatchDownloadActivity.this
																.getText(R.string.space_not_enough_common),
														new OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																mCurrentDialog
																		.dismiss();
															}
														});
												return;

											default:
												if (mCurrentDialog != null) {
													mCurrentDialog.dismiss();
													mCurrentDialog = null;
												}

												mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
														MusicOnlineBatchDownloadActivity.this,
														MusicOnlineBatchDownloadActivity.this
																.getText(R.string.title_information_common),
														MusicOnlineBatchDownloadActivity.this
																.getText(R.string.unknow_error_common),
														new OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																mCurrentDialog
																		.dismiss();
															}
														});
												return;
											}
										}
										else 
										{
											// On success, -6 counts as already present instead of
											// adding the item again; any other code adds it to
											// DLController.
											if(downloadTask.getErrCode() == -6)
											{
												++itemInListCount;
											}
											else
											{
												mDLController.addDownloadItem(item);
											}
										}
									}
								}
								// With 4 items, a count of 4 gives the "all already downloaded"
								// toast, 1 to 3 gives the "partly" toast, and 0 gives none.
								if ( itemInListCount == size ) 
								{
									Toast
											.makeText(
												MusicOnlineBatchDownloadActivity.this,
												R.string.all_of_songs_alrealdy_downloaded_multi_process_list_activity,
													Toast.LENGTH_SHORT)
											.show();
								} else if (itemInListCount != 0) {
									Toast
											.makeText(
												MusicOnlineBatchDownloadActivity.this,
												R.string.part_of_songs_alrealdy_downloaded_multi_process_list_activity,
													Toast.LENGTH_SHORT)
											.show();
								}
								// Opens the management screen with DOWNLOADTABID 2 and finishes,
								// so Back does not return to this selection list.
								Intent intent = new Intent(MusicOnlineBatchDownloadActivity.this, MyMiGuMusicManagementDetailActivity.class);
								intent.putExtra("DOWNLOADTABID", 2);
								MusicOnlineBatchDownloadActivity.this.startActivity(intent);
								
								MusicOnlineBatchDownloadActivity.this.finish();
							}
						}, new OnClickListener() {

							@Override
							public void onClick(View v) {
								mCurrentDialog.dismiss();
							}
						});
				mCurrentDialog.setCancelable(true);
			}
		} else {
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this,
					getText(R.string.title_information_common),
					getText(R.string.getfail_data_error_common),
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
			mCurrentDialog.setCancelable(true);
		}
		logger.v("onGetDownloadlistResponse(MMHttpTask) ---> Exit");
	}

	/**
	 * Shares the same list object as mDownloadData, and it reads and writes the outer mIsSelected
	 * and mIdContainer, so row state and activity state are one.
	 */
	private class DownLoadItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<SongListItem> mListData = new ArrayList<SongListItem>();
		private UrlImageDownloader mImageDownloader;
			
		public DownLoadItemAdapter(Context context,ArrayList<SongListItem> data)
		{
			mListData = data;
			mInflater = LayoutInflater.from(context);
			mImageDownloader = new UrlImageDownloader(MobileMusicApplication.getInstance());
			
			// Seeds a false flag for every position; the toggle code relies on these entries
			// existing.
			final int count = data.size();
			for(int i = 0; i < count; i++)
			{
				mIsSelected.put(i, false);
			}
		}
		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			logger.v("getView(int, View, ViewGroup) ---> Enter");
			if (convertView == null) {
				ItemViewHolder holder = new ItemViewHolder();
				convertView = mInflater.inflate(
						R.layout.list_cell_batch_download_list, null);
				holder.ablum_image = (ImageView) convertView
						.findViewById(R.id.batch_download_ablum_img);
				holder.song_name = (TextView)convertView
						.findViewById(R.id.batch_download_song_name);
				holder.songer_name = (TextView)convertView
				        .findViewById(R.id.batch_download_songer_name);
				holder.song_ratingbar = (ImageView)convertView
				        .findViewById(R.id.batch_download_song_ratingbar);
				holder.selected_song = (CheckBox) convertView
						.findViewById(R.id.batch_download_btn_select_download);
				convertView.setTag(holder);
			}
			ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
			// Loads the album image for the row, showing the default album drawable until it
			// arrives; the row's groupcode is passed along with the URL.
			mImageDownloader.download(mListData.get(position).img, 
					R.drawable.image_default_ablum_for_play_view, 
					holder.ablum_image, 
					mListData.get(position).groupcode);
			
			holder.song_name.setText(mListData.get(position).title);
			holder.songer_name.setText(mListData.get(position).singer);
			// Online tracks with a point value get the rating image from getMarkDrawable; other
			// tracks get the local music icon instead.
			if(mListData.get(position).mMusicType==MusicType.ONLINEMUSIC.ordinal()){
				 if(mListData.get(position).point!=null){
				      holder.song_ratingbar.setBackgroundResource(getMarkDrawable(mListData.get(position).point));
				 }
			}else{
			      holder.song_ratingbar.setBackgroundResource(R.drawable.local_music_icon);
			}
			
			// Rows are recycled, so both the checked state and the click listener are rebound on
			// every call to match this position.
			holder.selected_song.setChecked(mIsSelected.get(position));
			// The CheckBox has already toggled itself on click, so this listener only updates the
			// flags, the id list and the button swap, without calling notifyDataSetChanged.
			holder.selected_song.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String contentId = mDownloadData.get(position).contentid;
					if(!mIsSelected.get(position))
					{
						mIsSelected.put(position, true);
						if(!mIdContainer.contentIdList.contains(contentId))
						{
							mIdContainer.contentIdList.add(contentId);
						}
					}
					else
					{
						mIsSelected.put(position, false);
						if(mIdContainer.contentIdList.contains(contentId))
						{
							mIdContainer.contentIdList.remove(contentId);
						}
					}
					if (mIdContainer.contentIdList.size() == getListView().getCount()) {
						mCancel.setVisibility(View.VISIBLE);
						mSelectAll.setVisibility(View.GONE);
					} else {
						mCancel.setVisibility(View.GONE);
						mSelectAll.setVisibility(View.VISIBLE);
					}
						
				}
			});
			logger.v("getView(int, View, ViewGroup) ---> Exit");
			return convertView;
		}
		
		/**
		 * A null or blank mark gives mark_1, and 1 to 5 map to mark_1 through mark_5; for example,
		 * "3" gives mark_3. Any other integer keeps mark_1, and a non-numeric string makes
		 * parseInt throw.
		 */
		private int getMarkDrawable(String mark) {
			logger.v("getMarkDrawable(String) ---> Enter");
			if (mark == null || mark.trim().equals("")) {
				return R.drawable.mark_1;
			}

			int markDrawable = R.drawable.mark_1;
			switch (Integer.parseInt(mark)) {
			case 5:
				markDrawable = R.drawable.mark_5;
				break;

			case 4:
				markDrawable = R.drawable.mark_4;
				break;

			case 3:
				markDrawable = R.drawable.mark_3;
				break;

			case 2:
				markDrawable = R.drawable.mark_2;
				break;

			case 1:
				markDrawable = R.drawable.mark_1;
				break;
			}
			logger.v("getMarkDrawable(String) ---> Exit");
			return markDrawable;
		}
	}
	
	/**
	 * Caches the row's child views in the view tag so recycled rows skip findViewById.
	 */
	private class ItemViewHolder {
		public ImageView ablum_image;
		public TextView song_name;
		public TextView songer_name;
		public ImageView song_ratingbar;
		public CheckBox selected_song;
	}
	
	/**
	 * Returns silently when there are no songs. Otherwise it sends one request for all selected
	 * ids, or shows a toast asking the user to select items when none are ticked.
	 */
	private void sendMultiProcessReq() {
		logger.v("sendMultiProcessReq() ---> Enter");
		if(mDownloadData.isEmpty())
		{
			return;
		}
		
		int reqType;
		if (NetUtil.isNetStateWap()) {
			reqType = 1013;
		} else {
			reqType = 5017;
		}

		MMHttpRequest req = MMHttpRequestBuilder.buildRequest(reqType);

		// Uses the groupcode of the first song for the whole batch.
		req.addUrlParams("groupcode", mDownloadData.get(0).groupcode);

        // Selected content ids joined by "|"
        mIdContainer.idList = "";
		for (int i = 0; i < mIdContainer.contentIdList.size(); i++)
		{
			 mIdContainer.idList += mIdContainer.contentIdList.get(i);
			 mIdContainer.idList += "|";
			
		}
		
        // Strips the trailing separator, so ["a","b"] becomes "a|b|" and then "a|b".
        if (mIdContainer.idList.endsWith("|")) {
			mIdContainer.idList = mIdContainer.idList
					.substring(0, mIdContainer.idList.length() - 1);
		}
        
        if(mIdContainer.contentIdList.size() > 0)
        {
        	// itemcount matches the number of ids in the body, which is sent as the request body
        	// rather than as a URL parameter.
        	req.addUrlParams("itemcount", String.valueOf(mIdContainer.contentIdList.size()));
        	req.setReqBodyString(mIdContainer.idList);
        	mCurrentTask = mHttpController.sendRequest(req);
        	// The progress dialog stays up until handleMMHttpEvent receives the matching event or
        	// CancelPreviousReq cancels the task.
        	mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(
        			MusicOnlineBatchDownloadActivity.this, R.string.download_requesting);
        }
        else
        {
            Toast.makeText(this,R.string.pls_select_items_common,Toast.LENGTH_SHORT).show();
        }
        
		logger.v("sendMultiProcessReq() ---> Exit");
	}

}
