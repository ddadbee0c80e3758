/*
 * Shows a paged list of online content items loaded from a server URL passed in the launching
 * intent, and opens MusicOnlineInformationDetailActivity when an item is tapped. onResume
 * registers for six HTTP event codes and requests the first page when nothing is loaded and no
 * request is running; onPause cancels the request and unregisters. Every reply reaches
 * handleMMHttpEvent, which drops messages whose transaction id differs from mCurrentTask, then
 * routes by event code and request type. List replies append items and add or remove a load-more
 * footer. Item replies start the detail screen. mCurrentTask holds a single request, so the
 * activity waits on only one reply at a time.
 */
package mobi.dravavex.mobilemusic.ui.activity.online;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cylevia.lib.BindingContainer;
import com.cylevia.lib.Controller;
import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.business.MusicBusinessDefine_WAP;
import com.cylevia.lib.dispatcher.Dispatcher;
import com.cylevia.lib.http.HttpController;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.http.item.ContentItem;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.system.SystemEventListener;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.XMLParser;

import java.util.ArrayList;
import java.util.List;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.adapter.MobileMusicContentListItemAdapter;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.util.Uiutil;
import mobi.dravavex.mobilemusic.ui.widget.PlayerStatusBar;

public class MusicOnlineInformationActivity extends ListActivity implements MMHttpEventListener, SystemEventListener {

	private static final MyLogger logger = MyLogger
			.getLogger("MusicOnlineInformationActivity");

	private Controller mController;
	private HttpController mHttpController;
	private Dialog mCurrentDialog = null;
	private Dispatcher mDispatcher = null;
	/**
	 * The one request this activity waits for; handleMMHttpEvent matches replies to it by
	 * transaction id, and null means idle.
	 */
	private MMHttpTask mCurrentTask;

	/**
	 * Items of every page loaded so far, in display order; item clicks use the row id as an index
	 * here, and the whole list goes to the detail screen.
	 */
	private List<ContentItem> mListContent = new ArrayList<ContentItem>();
	
	private MobileMusicContentListItemAdapter mMobileMusicContentListItemAdapter;

	/**
	 * Raw text of the latest successful list reply; refreshUI does nothing while it is still null.
	 */
	private String mSelfContent = null;
	/**
	 * List URL from the intent. Each list request rewrites it to the part from "rdp2" on, behind
	 * the host for the current network, so it must contain "rdp2". Example: ".../x/rdp2/list"
	 * becomes host + "rdp2/list".
	 */
	private String mSelfUrl = null;
	
	private View mLoadMoreView;
	private ProgressBar mReqMoreProgress;
	/**
	 * Last page shown. mTargetPageNo is the page being requested, and mPageTotalCount stays -1
	 * until the first list reply sets it.
	 */
	private int mCurrentPageNo = 1;
	private int mPageTotalCount = -1;
	private int mTargetPageNo = 1;
	/**
	 * Set after the first list reply that has items; onResume then stops reloading, so the list
	 * survives a return from the detail screen.
	 */
	private boolean mIsInital = false;
	/**
	 * Row id of the item whose detail request was last sent; a second tap on the same row is
	 * ignored until handleMMHttpEvent or onResume sets this back to -1.
	 */
	private int mCurShortClickSelectedItem = -1;
	private PlayerStatusBar mPlayerStatusBar = null;
	private LinearLayout mRetryLayout;
	private LinearLayout mShowLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		logger.v("onCreate() ---> Enter");
		
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature cannot be applied.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_online_music_information_layout);
		
		// Inflated once and reused; it is added to and removed from the ListView as pages load.
		mLoadMoreView = getLayoutInflater().inflate(R.layout.load_more_list_footer_view,null);

		mController = Controller.getInstance((MobileMusicApplication) getApplication());
		mHttpController = mController.getHttpController();

		mRetryLayout = (LinearLayout) findViewById(R.id.refresh_layout);
		mShowLayout = (LinearLayout) findViewById(R.id.show_layout);
		mPlayerStatusBar = (PlayerStatusBar)findViewById(R.id.playerStatusBar);

		Bundle bundle = getIntent().getExtras();

		if (bundle != null)
		{
			mSelfUrl = bundle.getString("mobi.mobiemusic.ui.activity.online.onlinemusicsubscribeactivity.entry.url");
		}
		
		mReqMoreProgress = (ProgressBar) mLoadMoreView.findViewById(R.id.progressbar);
		mLoadMoreView.setOnClickListener(mLoadMoreOnClickListener);

		// Held for the whole lifetime, not just while resumed, so event 22 can close the activity
		// even in the background; onDestroy removes it.
		mController.addSystemEventListener(22, this);

		logger.v("onCreate() ---> Exit");
	}

	@Override
	public void onResume()
	{
		logger.v("onResume() ---> Enter");

		super.onResume();
		
		//Init shortcut click selection.
		mCurShortClickSelectedItem = -1;

		mPlayerStatusBar.registEventListener();

		// Six codes, all handled in handleMMHttpEvent; onPause removes the same set.
		mController.addHttpEventListener(3003, this);
		mController.addHttpEventListener(3005, this);
		mController.addHttpEventListener(3004, this);
		mController.addHttpEventListener(3006, this);

		mController.addHttpEventListener(3007, this);
		mController.addHttpEventListener(3008, this);

		// Loads only when idle and nothing has loaded yet.
		if ((mCurrentTask == null) && (mIsInital == false)){
			requestFirstPageContent();
		}
		

		logger.v("onResume() ---> Exit");
	}

	private void requestFirstPageContent() {
		
		logger.v("requestFirstPageContent() ---> Enter");
		
		CancelPreviousReq();
		showInitingDialog();
		
		int reqType;
		
		if (NetUtil.isNetStateWap()) {
			
			// The WAP connection uses request type 1006 and others use 5009; onHttpResponse and
			// handleMMHttpEvent treat both as list requests.
			reqType = 1006;
		}
		else {
			
			reqType = 5009;
		}
		MMHttpRequest req = MMHttpRequestBuilder.buildRequest(reqType);
		
		int startpos = mSelfUrl.indexOf("rdp2");
		mSelfUrl = mSelfUrl.substring(startpos);

		if (NetUtil.isNetStateWap()){
			mSelfUrl = MusicBusinessDefine_WAP.CMWAP_HOST_IP + mSelfUrl;
		}else{
			mSelfUrl = MusicBusinessDefine_Net.NET_HOST_IP + mSelfUrl;
		}
		
		// Asks for mTargetPageNo, which after a failed load-more is the next page, not 1.
		req.addUrlParams("pageno", String.valueOf(mTargetPageNo));
		req.addUrlParams("itemcount", GlobalSettingParameter.SERVER_INIT_PARAM_ITEM_COUNT);
		req.setURL(mSelfUrl);
		
		mCurrentTask = mHttpController.sendRequest(req, true);
		
		logger.v("requestFirstPageContent() ---> Exit");
	}

	@Override
	public void onPause() {
		logger.v("onPause() ---> Enter");

		super.onPause();

		// The dialog is dropped here because replies are no longer received after the listeners
		// are removed below.
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}

		// Cancelling also clears mCurrentTask, so onResume reloads if no page arrived yet.
		CancelPreviousReq();
		mPlayerStatusBar.unRegistEventListener();

		mController.removeHttpEventListener(3003, this);
		mController.removeHttpEventListener(3005, this);
		mController.removeHttpEventListener(3004, this);
		mController.removeHttpEventListener(3006, this);

		mController.removeHttpEventListener(3007, this);
		mController.removeHttpEventListener(3008, this);

		logger.v("onPause() ---> Exit");
	}

	@Override
	public void onDestroy()
	{
		logger.v("onDestroy() ---> Enter");

		super.onDestroy();

		mController.removeSystemEventListener(22, this);

		logger.v("onDestroy() ---> Exit");
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{

		super.onListItemClick(l, v, position, id);
		
		// Repeat taps on the row whose detail request is pending or just opened are dropped.
		if (mCurShortClickSelectedItem == (int)id){
			return;
		}
		
		logger.v("onItemClick() ---> Enter");
		MMHttpRequest req = null;

		int reqType;

		if (NetUtil.isNetStateWap()) {
			// 1007 and 5010 are the item-detail types that onHttpResponse sends to
			// onGetNewsInfoResponse.
			reqType = 1007;
		}
		else {
			reqType = 5010;
		}
		req = MMHttpRequestBuilder.buildRequest(reqType);

		
		req.addUrlParams("groupcode", mListContent.get((int)id).groupcode);
		req.addUrlParams("contentid", mListContent.get((int)id).contentid);
		
		// a page still loading is given up, its spinner hidden, for the item's request
		CancelPreviousReq();
		mReqMoreProgress.setVisibility(View.GONE);
		// Dialogs are shown through getParent(), the activity this one is embedded in.
		mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(getParent(), R.string.loading);
		mCurrentDialog.setCancelable(false);

		mCurrentTask = mHttpController.sendRequest(req);
		// Stored after sending so the duplicate check above and the detail screen's position refer
		// to this row.
		mCurShortClickSelectedItem = (int) id;
		
		logger.v("onItemClick() ---> Exit");
	}

	private void refreshUI(List<ContentItem> currentListContent, String groupCode) {
		
		logger.v("refreshUI(List<ContentItem>, String) ---> Enter");
		
		// Items are stamped and appended only after a list reply has been stored.
		if (mSelfContent != null){

			int size = currentListContent.size();
			ContentItem contentitem;

			for (int i = 0; i < size; i++){

				contentitem = currentListContent.get(i);
				// Each new item takes the reply's group code and its page number, which a later
				// detail request reads back.
				contentitem.groupcode = groupCode;
				contentitem.current_page = mCurrentPageNo;
			}

			//Record current listview first visible position
			mListContent.addAll(currentListContent);
			// Read before the adapter is replaced, since setAdapter resets the scroll; restored
			// below when past the top.
			int pos = getListView().getFirstVisiblePosition();
			
			mMobileMusicContentListItemAdapter = new MobileMusicContentListItemAdapter(this, mListContent);
			// The footer goes away once the requested page is the last one.
			if (mTargetPageNo == mPageTotalCount){
				if (getListView().getFooterViewsCount() > 0){
					getListView().removeFooterView(mLoadMoreView);
				}
			}
			getListView().setAdapter(mMobileMusicContentListItemAdapter);
			mMobileMusicContentListItemAdapter.notifyDataSetChanged();

			if (pos > 0){
				getListView().setSelectionFromTop(pos, 0);
			}

			logger.v("refreshUI(List<ContentItem>, String) ---> Exit");
		}
	}

	private View.OnClickListener mLoadMoreOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			logger.v("mLoadMoreOnClickListener() ---> Exit");
			
			mReqMoreProgress.setVisibility(View.VISIBLE);

			// Example: on page 2 of 5 the target is 3 and is requested; on page 5 of 5 the target
			// is 6, so the footer is removed instead.
			mTargetPageNo = mCurrentPageNo + 1;

			if ((mTargetPageNo > 1) && (mTargetPageNo <= mPageTotalCount)){

				requestContentListData();
				
			}
			else{

				getListView().removeFooterView(mLoadMoreView);
			}

			logger.v("mLoadMoreOnClickListener() ---> Exit");
		}
	};

	private void requestContentListData() {
		
		logger.v("requestContentListData() ---> Enter");

		MMHttpRequest req = null;

		int reqType;

		if (NetUtil.isNetStateWap()) {
			reqType = 1006;
		}
		else {
			reqType = 5009;
		}
		// Unlike the first page, no modal dialog is shown; the footer's progress bar marks
		// loading.
		req = MMHttpRequestBuilder.buildRequest(reqType);
		
		int startpos = mSelfUrl.indexOf("rdp2");
		mSelfUrl = mSelfUrl.substring(startpos);

		if (NetUtil.isNetStateWap()){
			mSelfUrl = MusicBusinessDefine_WAP.CMWAP_HOST_IP + mSelfUrl;
		}else{
			mSelfUrl = MusicBusinessDefine_Net.NET_HOST_IP + mSelfUrl;
		}
		req.setURL(mSelfUrl);

		req.addUrlParams("pageno", String.valueOf(mTargetPageNo));
		req.addUrlParams("itemcount", GlobalSettingParameter.SERVER_INIT_PARAM_ITEM_COUNT);
		
		mCurrentTask = mHttpController.sendRequest(req);
		
		logger.v("requestContentListData() ---> Exit");
	}

	private void showInitingDialog() {
		
		logger.v("showInitingDialog() ---> Enter");

		// Any open dialog is closed first so mCurrentDialog refers only to the new one.
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}

		mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(getParent(), R.string.loading);
		mCurrentDialog.setCancelable(false);
		
		logger.v("showInitingDialog() ---> Exit");
	}

	public void CancelPreviousReq()
	{
		logger.v("CancelPreviousReq() ---> Enter");
		
		// The dialog is dismissed only when a task was running, since it belongs to that task.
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
	public void handleMMHttpEvent(Message msg) 
	{
		logger.v("handleMMHttpEvent() ---> Enter");
		MMHttpTask task = (MMHttpTask) msg.obj;

		// Stale or foreign replies, such as one for a cancelled task, are ignored here.
		if ((task == null) || (mCurrentTask == null) || (task.getTransId() != mCurrentTask.getTransId())){
			
			logger.v("Thus http message is not for this activity");
			return;
		}
		
		if (mRetryLayout != null && mRetryLayout.getVisibility() != View.GONE) {
			
			mRetryLayout.setVisibility(View.GONE);
		}
		
		// Cleared before the handlers run so a retry or next request can start a new task.
		if (mCurrentTask != null)
		{
			mCurrentTask = null;
		}

		if (mCurrentDialog != null)
		{
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}

		// Read before the switch because the retry check below depends on which request this was.
		int type = task.getRequest().getReqType();

		switch (msg.what) {

		case 3003 :
			onHttpResponse(task);
			break;

		case 3004 :
			onSendHttpRequestFail(task);
			break;

		case 3005 :
			onHttpRequestCanceled(task);
			break;

		case 3006 :
			onSendHttpRequestTimeOut(task);
			break;

		// Both codes hide the load-more spinner and hand off to Uiutil.ifSwitchToWapDialog.
		case 3007:
		case 3008:

			if (mReqMoreProgress != null){
				mReqMoreProgress.setVisibility(View.GONE);
			}
			Uiutil.ifSwitchToWapDialog(this.getParent());
			break;
		}
		
		// A failed, timed-out or cancelled list request swaps the list for the retry layout; its
		// button reloads through requestFirstPageContent.
		if ((type == 1006) 
			|| (type == 5009)) {
			
			if (msg.what == 3004
				|| msg.what == 3006
				|| msg.what == 3005) {
				
				mRetryLayout.setVisibility(View.VISIBLE);
				Button retryButton = (Button) mRetryLayout.findViewById(R.id.refresh_btn);
				mShowLayout.setVisibility(View.GONE);
				retryButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mRetryLayout.setVisibility(View.GONE);
						mShowLayout.setVisibility(View.VISIBLE);
						requestFirstPageContent();
					}
				});
			}
		}

		// Reset after every matched reply so the same row can be tapped again.
		mCurShortClickSelectedItem = -1;
		
		logger.v("handleMMHttpEvent() ---> Exit");
	}

	private void onSendHttpRequestFail(MMHttpTask task)
	{
		logger.v("onSendHttpRequestTimeOut() ---> Enter");
		
		// Stored in mCurrentDialog so the next reply, onPause or a new request can dismiss it.
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
				getParent(),
				getText(R.string.title_information_common),
				getText(R.string.getfail_data_error_common),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						mCurrentDialog.dismiss();
					}
				});
		
		logger.v("onSendHttpRequestTimeOut() ---> Exit");
	}

	private void onSendHttpRequestTimeOut(MMHttpTask task) {
		
		logger.v("onSendHttpRequestTimeOut() ---> Enter");
		
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
				getParent(),
				getText(R.string.title_information_common),
				getText(R.string.connect_timeout_common),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						mCurrentDialog.dismiss();
					}
				});
		
		logger.v("onSendHttpRequestTimeOut() ---> Exit");
	}

	private void onHttpRequestCanceled(MMHttpTask task) {

	}

	private void onHttpResponse(MMHttpTask task) 
	{
		logger.v("onHttpResponse() ---> Enter");

		int type = task.getRequest().getReqType();
		logger.i("Response type is: " + type + " , transId is: " + task.getTransId());

		byte[] data = task.getResponseBody();
		XMLParser xml = new XMLParser(data);

		// Three outcomes: no root or no "code" tag gives a parse-error dialog, a code other than
		// "000000" shows the server's "info" text, and success is routed by request type.
		if ((xml.getRoot() == null) || (xml.getValueByTag("code") == null)) {

			if (mReqMoreProgress != null){
				mReqMoreProgress.setVisibility(View.GONE);
			}

			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
					getParent(),
					getText(R.string.title_information_common),
					getText(R.string.fail_to_parse_xml_common),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							mCurrentDialog.dismiss();
						}
					});
		}
		else if (!xml.getValueByTag("code").equals("000000")) {

			if (mReqMoreProgress != null){
				mReqMoreProgress.setVisibility(View.GONE);
			}

			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
					getParent(),
					getText(R.string.title_information_common),
					xml.getValueByTag("info"),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							mCurrentDialog.dismiss();
						}
					});
		}
		else
		{
			switch (type) 
			{
			case 1006 :
			case 5009 :
				onInitContentListResponse(task);

				break;

			case 1007 :
			case 5010 :
				onGetNewsInfoResponse(task);

				break;
			}

			logger.v("onHttpResponse() ---> Exit");
		}
	}

	private void onGetNewsInfoResponse(MMHttpTask task) {
		
		logger.v("onGetNewsInfoResponse() ---> Enter");

		byte[] data = task.getResponseBody();

		String xmlRawData = new String(data);

		Intent intent = new Intent(this, MusicOnlineInformationDetailActivity.class);

		intent.putExtra("cmccwm.mobilemusic.mmhttpdefines.xmlRawData", xmlRawData);
		// The detail screen gets the raw XML, the whole loaded list, the selected row, the page
		// counts and the rewritten URL.
		intent.putParcelableArrayListExtra("cmccwm.mobilemusic.onlinemusicinformationactivity.allnews", (ArrayList)mListContent);

		intent.putExtra("cmccwm.mobilemusic.onlinemusicinformationactivity.currentpos", mCurShortClickSelectedItem);
		intent.putExtra("cmccwm.mobilemusic.onlinemusicinformationactivity.pagetotalcount", mPageTotalCount);
		intent.putExtra("cmccwm.mobilemusic.onlinemusicinformationactivity.currentpage", mCurrentPageNo);
		intent.putExtra("url", mSelfUrl);
		
		startActivity(intent);
		
		logger.v("onGetNewsInfoResponse() ---> Enter");
	}

	private void onInitContentListResponse(MMHttpTask task) {
		
		logger.v("onInitContentResponse() ---> Enter");

		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}

		byte[] data = task.getResponseBody();
		String url = task.getRequest().getUrlWithParams();
		XMLParser xml = new XMLParser(data);

		mSelfContent = new String(data);
		
		String xmlRawData = new String(data);
		// Raw XML is stored in BindingContainer under the full URL with its paging params.
		BindingContainer.getInstance().addXMLContent(url, xmlRawData);
		// Taken from the first list reply only; a missing or non-numeric "pagecount" makes
		// parseInt throw.
		if (mPageTotalCount == -1){
			mPageTotalCount = Integer.parseInt(xml.getValueByTag("pagecount"));
		}

		// The target page becomes current only when its reply succeeds.
		mCurrentPageNo = mTargetPageNo;
		
		// Example: page 1 of 3 adds the footer if absent; page 3 of 3 does not.
		if ((mCurrentPageNo != mPageTotalCount) && (getListView().getFooterViewsCount() == 0)){
			getListView().addFooterView(mLoadMoreView);
		}

		mReqMoreProgress.setVisibility(View.GONE);

		List<ContentItem> mCurrentListContent = xml.getListByTagAndAttribute("item", ContentItem.class);
		String groupCode = xml.getValueByTag("groupcode");

		// With no items, mIsInital stays false and mCurrentTask is already null, so the next
		// onResume requests again.
		if (mCurrentListContent == null) {
			
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
					getParent(),
					getText(R.string.getfail_data_error_common),
					getText(R.string.server_data_empty_common),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							mCurrentDialog.dismiss();
						}
					});
			
		}
		else {
			
			refreshUI(mCurrentListContent, groupCode);
			mIsInital = true;

			logger.v("onInitContentResponse() ---> Exit");
		}
	}

	@Override
	public void handleSystemEvent(Message msg) {
		
		logger.v("handleSystemEvent() ---> Enter");

		switch(msg.what)
		{
		// System event 22 closes this screen.
		case 22:
			finish();
			break;
		}
		
		logger.v("handleSystemEvent() ---> Exit");
	}
}
