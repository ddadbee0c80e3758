/*
 * Shows a paged list of recommended information items loaded from a server URL passed in the
 * launching intent, and opens a detail screen when an item is tapped. onResume registers for HTTP
 * events and sends the first page request once; every HTTP event comes back through
 * handleMMHttpEvent, which keeps only the event whose transaction id matches mCurrentTask. List
 * pages then go through onInitContentListResponse and refreshUI, and item details go through
 * onGetNewsInfoResponse. A footer view fetches the next page on click. onPause cancels the pending
 * task and unregisters, and onResume registers again, so the HTTP listener calls stay paired.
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
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;
import mobi.dravavex.mobilemusic.ui.widget.PlayerStatusBar;

/**
 * Only one request is tracked at a time in mCurrentTask. Starting a list page, a next page or an
 * item detail replaces it, and the progress dialog state is kept in the single mCurrentDialog
 * field.
 */
public class MusicOnlineRecommendInforListActivity extends ListActivity
implements MMHttpEventListener, SystemEventListener
{


	/**
	 * 日志
	 */
	private static final MyLogger logger = MyLogger.getLogger("MusicOnlineRecommendInforListActivity");
	
	/**
	 * Http控制器
	 */
	private HttpController mHttpController = null;
	
	/**
	 * Controller
	 */
	private Controller mController = null;
	
	/**
	 * 当前对话框 
	 */
	private Dialog mCurrentDialog = null;
	
	/**
	 * 事件分发器
	 */
	private Dispatcher mDispatcher = null;
	
	/**
	 * 资讯内容列表
	 */
	private List<ContentItem> mListContent = new ArrayList<ContentItem>();
	
	/**
	 * 自身的内容
	 */
	private String mSelfContent = null;
	
	/**
	 * 资讯列表的URL
	 */
	private String mSelfUrl = null;
	
	/**
	 * 当前页ID
	 */
	private int mCurrentPageNo = 1;
	
	/**
	 * 总页数
	 */
	private int mPageTotalCount = -1;
	
	/**
	 * 目标页
	 */
	private int mTargetPageNo = 1;
	
	/**
	 * 是否进行了初始化
	 */
	private boolean mIsInital = false;
	
	/**
	 * 
	 * 适配器
	 */
	private MobileMusicContentListItemAdapter mMobileMusicContentListItemAdapter;

	/**
	 * 加载更多进度条
	 */
	private ProgressBar mReqMoreProgress;
	
	/**
	 * 加载更多的组件
	 */
	private View mLoadMoreView;

	/**
	 * 当前的请求任务
	 */
	private MMHttpTask mCurrentTask;
	
	/**
	 * 重试页面
	 */
	private LinearLayout mRetryLayout;
	
	/**
	 * 点击列表的位置
	 */
	private int mCurShortClickSelectedItem = -1;
	
	/**
	 * 标题栏
	 */
	private TitleBarView mTitleBar;

	/**
	 * 播放器状态栏 
	 */
	private PlayerStatusBar mPlayerStatusBar = null;
	
    /**
     * Builds the views and reads the list URL from the intent extras. The title bar is set up only
     * when extras are present; otherwise mSelfUrl stays null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	logger.v("onCreate() ---> Enter");
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_online_music_information_layout);
		//加载更多的脚
        mLoadMoreView = getLayoutInflater().inflate(R.layout.load_more_list_footer_view, null);

        mController = Controller.getInstance((MobileMusicApplication) getApplication());
        mHttpController = mController.getHttpController();
        
        mRetryLayout = (LinearLayout)findViewById(R.id.refresh_layout);
        mPlayerStatusBar = (PlayerStatusBar) findViewById(R.id.playerStatusBar);
        
        //从别的页面传递过来的参数
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null)
		{
			//获得跳转URL
			mSelfUrl = bundle.getString("mobi.mobiemusic.ui.activity.online.onlinemusicsubscribeactivity.entry.url");
			mTitleBar = (TitleBarView) findViewById(R.id.title_view);
			mTitleBar.setTitle(R.string.recommend_information_title);
			mTitleBar.setVisibility(View.VISIBLE);
			mTitleBar.setCurrentActivity(MusicOnlineRecommendInforListActivity.this);

			//没有任何一个按钮
			mTitleBar.setButtons(0);
		}
		
		// The footer's spinner is shown by the load-more click and hidden when a page response or
		// a failure arrives.
		mReqMoreProgress = (ProgressBar) mLoadMoreView.findViewById(R.id.progressbar);
		mLoadMoreView.setOnClickListener(mLoadMoreOnClickListener);
		// The system listener lives for the whole activity and is removed in onDestroy, unlike the
		// HTTP listeners, which are tied to onResume and onPause.
		mController.addSystemEventListener(22, this);
        logger.v("onCreate() ---> Exit");
    }
	
	@Override
	public void onResume()
	{
		logger.v("onResume() ---> Enter");
		super.onResume();
		// Resets the repeat-tap guard so the item opened before leaving this screen can be tapped
		// again.
		mCurShortClickSelectedItem = -1;
		mPlayerStatusBar.registEventListener();
		mController.addHttpEventListener(3003, this);
		mController.addHttpEventListener(3005, this);
		mController.addHttpEventListener(3004, this);
		mController.addHttpEventListener(3006, this);
		mController.addHttpEventListener(3007, this);
		mController.addHttpEventListener(3008, this);
		
		//为了防止从其他界面返回时重复请求访问服务器，此处增加如下判断
		if(mCurrentTask==null)
		{
			//只初始化一次
			if (!mIsInital)
			{
				requestFirstPageContent();
			}
		}
		logger.v("onResume() ---> Exit");
	}

	/**
	 * 发送第一次内容
	 */
	private void requestFirstPageContent()
	{
		logger.v("requestFirstPageContent() ---> Enter");
		// The dialog cannot be cancelled by the user; it is dismissed by handleMMHttpEvent when
		// the matching event arrives, or by CancelPreviousReq.
		showInitingDialog();
		
		//若是CMWAP
		int reqType = -999;
		// The same two request types are checked again in onHttpResponse, to route the reply to
		// list handling, and in handleMMHttpEvent, to decide whether to show the retry layout.
		if(NetUtil.isNetStateWap())
		{
			reqType = 1006;
		}
		else
		{
			reqType = 5009;
		}
		MMHttpRequest req =
			MMHttpRequestBuilder.buildRequest(reqType);
		//解析出配置的URL路径
		int startpos = mSelfUrl.indexOf("rdp2");
		// mSelfUrl must be non-null and contain "rdp2". Everything before it is dropped and the
		// host for the current network is put in front. Because the rebuilt URL still contains
		// "rdp2" after the host, repeating this step on each request keeps the same path even if
		// the network type changes.
		mSelfUrl = mSelfUrl.substring(startpos);
		if(NetUtil.isNetStateWap())
		{
			mSelfUrl = MusicBusinessDefine_WAP.CMWAP_HOST_IP + mSelfUrl;
		}
		else
		{
	    	//网络地址
			mSelfUrl = MusicBusinessDefine_Net.NET_HOST_IP + mSelfUrl;
		}
		// Uses mTargetPageNo, not 1, so the retry button re-requests the page that failed. For
		// example, a failed page 3 load is retried as pageno=3.
		req.addUrlParams("pageno", String.valueOf(mTargetPageNo));
		req.addUrlParams("itemcount", GlobalSettingParameter.SERVER_INIT_PARAM_ITEM_COUNT);
		req.setURL(mSelfUrl);
		mCurrentTask = mHttpController.sendRequest(req, true);
		logger.v("requestFirstPageContent() ---> Exit");
	}
	
	/**
	 * Leaving the screen drops any pending list, next-page or detail request, together with its
	 * dialog.
	 */
	@Override
	public void onPause()
	{
		logger.v("onPause() ---> Enter");
		super.onPause();
		if(mCurrentDialog != null)
		{
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}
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
		mController.removeSystemEventListener(22,this);
		logger.v("onDestroy() ---> Exit");
	}
	
    /**
     * The id is used directly as an index into mListContent. A second tap on the same row is
     * ignored until handleMMHttpEvent or onResume resets the guard.
     */
    @Override  
    protected void onListItemClick(ListView l, View v, int position, long id) {  
        super.onListItemClick(l, v, position, id);  
        
        //防止同一个快速点击事件 误判为多个点击事件
        if(mCurShortClickSelectedItem != (int)id)
        {
            logger.v("onItemClick() ---> Enter");
    		MMHttpRequest req = MMHttpRequestBuilder.buildRequest(NetUtil.isNetStateWap() 
    				? 1007
    						: 5010);
			req.addUrlParams("groupcode", mListContent.get((int)id).groupcode);
			req.addUrlParams("contentid", mListContent.get((int)id).contentid);
			// a page still loading is given up, its spinner hidden, for the item's request
			CancelPreviousReq();
			// The cancelled request may have been a next-page load, so its footer spinner is
			// hidden here because no response will arrive to hide it.
			mReqMoreProgress.setVisibility(View.GONE);
			mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(this,R.string.loading);
			mCurrentDialog.setCancelable(false);
			//请求所选资讯的内容
			mCurrentTask = mHttpController.sendRequest(req);
        	// Recorded after sending, because onGetNewsInfoResponse passes this value to the
        	// detail screen as the current position.
        	mCurShortClickSelectedItem = (int)id;
            logger.v("onItemClick() ---> Exit");
        }
    }

	
	/**
	 * Does nothing until mSelfContent is set. In this class, onInitContentListResponse sets
	 * mSelfContent just before it calls this method.
	 */
	private void refreshUI(List<ContentItem> currentListContent,String groupCode)
	{
		logger.v("refreshUI() ---> Enter");
		if (mSelfContent == null)
		{
			return;
		}
		
		// Each item is stamped with the page's groupcode and page number before it is appended.
		// The detail screen receives the whole list with these values.
		for(ContentItem contentitem : currentListContent){
			contentitem.groupcode = groupCode;
			contentitem.current_page = mCurrentPageNo;
		}
		mListContent.addAll(currentListContent);
		
		// The adapter is rebuilt over the whole list, so the first visible row is saved first and
		// then restored.
		int pos = getListView().getFirstVisiblePosition();

		
		mMobileMusicContentListItemAdapter = new MobileMusicContentListItemAdapter(MusicOnlineRecommendInforListActivity.this, mListContent);
		// Drops the footer once the last page has been loaded; for example, with pagecount 3 it
		// goes away after page 3.
		if (mTargetPageNo == mPageTotalCount && getListView().getFooterViewsCount() > 0
				)
		{
			getListView().removeFooterView(mLoadMoreView);
		}

		
		
		// Setting a new adapter returns the list to the top, which is why pos was read before this
		// call and is restored below.
		getListView().setAdapter(mMobileMusicContentListItemAdapter);
		mMobileMusicContentListItemAdapter.notifyDataSetChanged();
		// 重新跳转到上一次浏览的位置
		if (pos > 0)
		{
			getListView().setSelectionFromTop(pos, 0);
		}
		logger.v("refreshUI() ---> Exit");
	}
	
	/**
	 * Same URL and parameter building as requestFirstPageContent, but without a blocking dialog;
	 * the footer spinner shows progress instead.
	 */
	private void requestContentListData()
	{
		logger.v("requestContentListData() ---> Enter");
		//若是CMWAP
		int reqType = -999;
		if(NetUtil.isNetStateWap())
		{
			reqType = 1006;
		}
		else
		{
			reqType = 5009;
		}
		MMHttpRequest req =MMHttpRequestBuilder.buildRequest(reqType);
		//解析出配置的URL路径
		int startpos = mSelfUrl.indexOf("rdp2");
		mSelfUrl = mSelfUrl.substring(startpos);
		if(NetUtil.isNetStateWap())
		{
			mSelfUrl = MusicBusinessDefine_WAP.CMWAP_HOST_IP + mSelfUrl;
		}
		else
		{
	    	//网络地址
			mSelfUrl = MusicBusinessDefine_Net.NET_HOST_IP + mSelfUrl;
		}
		req.setURL(mSelfUrl);
		req.addUrlParams("pageno", String.valueOf(mTargetPageNo));
		req.addUrlParams("itemcount", GlobalSettingParameter.SERVER_INIT_PARAM_ITEM_COUNT);
		mCurrentTask = mHttpController.sendRequest(req);
		logger.v("requestContentListData() ---> Exit");
	}
	
	private void showInitingDialog()
	{
		logger.v("showInitingDialog() ---> Enter");
		// Dismisses any dialog already shown so that only one dialog is referenced by
		// mCurrentDialog.
		if(mCurrentDialog != null)
		{
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}
		
		mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(this,R.string.loading);
		mCurrentDialog.setCancelable(false);
		logger.v("showInitingDialog() ---> Exit");
	}
	
	/**
	 * 取消之前发送的任务
	 */
	public void CancelPreviousReq()
	{
		logger.v("CancelPreviousReq() ---> Enter");
		//如果之前已经有发送任务，则取消之前的任务
		if(mCurrentTask != null)
		{
			// The dialog is dismissed only when there was a task to cancel; with no pending task,
			// a shown dialog is left alone.
			mHttpController.cancelTask(mCurrentTask);
			mCurrentTask = null;
			if (mCurrentDialog != null)
			{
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
		MMHttpTask task = (MMHttpTask)msg.obj;
		// All screens share the controller's listeners, so events for tasks this activity did not
		// send, or sent and then cancelled, are dropped here.
		if ((task==null)||(mCurrentTask==null)||(task.getTransId()!=mCurrentTask.getTransId()))
		{
			logger.v("Thus http message is not for this activity");
			return;
		}
		if(mRetryLayout != null && mRetryLayout.getVisibility() != View.GONE)
		{
			mRetryLayout.setVisibility(View.GONE);
		}
		// The task is cleared before the handlers run, so a retry or a new tap can start a fresh
		// request.
		if (mCurrentTask != null)
		{
			mCurrentTask = null;
		}
		if (mCurrentDialog != null)
		{
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}
		// The request type is read before the switch because the retry check below needs it for
		// every event code.
		int type=task.getRequest().getReqType();
		switch (msg.what)
		{
		case 3003:// 正确响应
			onHttpResponse(task);
			break;

		case 3004:// 连接服务器超时
			// Code 3004 shows the connect-timeout text through onSendHttpRequestFail, and 3006
			// shows the network-error text through onSendHttpRequestTimeOut.
			onSendHttpRequestFail(task);
			break;

		case 3006:// 网络错误
			onSendHttpRequestTimeOut(task);
			break;
		
		case 3005:// 任务被取消
			onHttpRequestCanceled(task);
			break;
			
		case 3007:
		case 3008:
			if(mReqMoreProgress != null)
			{
				mReqMoreProgress.setVisibility(View.GONE);
			}
			Uiutil.ifSwitchToWapDialog(this.getParent());
			break;
		}
		
		// The retry layout is offered only for list-page requests, not for item-detail requests.
		// The button's listener is replaced on each failure.
		if(((type == 5009) || (type == 1006))
			&& (msg.what == 3004 || msg.what == 3006 || msg.what == 3005))
		{
			mRetryLayout.setVisibility(View.VISIBLE);
			mReqMoreProgress.setVisibility(View.GONE);
			Button retryButton = (Button) mRetryLayout.findViewById(R.id.refresh_btn);
			retryButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					mRetryLayout.setVisibility(View.GONE);
					requestFirstPageContent();
				}
			});
		}
		// Reset only after the handlers have run, so onGetNewsInfoResponse still reads the tapped
		// position.
		mCurShortClickSelectedItem = -1;
		logger.v("handleMMHttpEvent() ---> Exit");
	}
	
	/**
	 * 发送http请求失败
	 * @param task
	 */
	private void onSendHttpRequestFail(MMHttpTask task)
	{
		logger.v("onSendHttpRequestTimeOut() ---> Enter");
		// Kept in mCurrentDialog so that onPause or the next request can dismiss it if the user
		// has not.
		mCurrentDialog =DialogUtil.show1BtnDialogWithTitleMsg(this, 
				getText(R.string.title_information_common),
				getText(R.string.connect_timeout_common), 
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						mCurrentDialog.dismiss();
					}
				});
		logger.v("onSendHttpRequestTimeOut() ---> Exit");
	}
	
	/**
	 * 发送http请求超时
	 * @param task
	 */
	private void onSendHttpRequestTimeOut(MMHttpTask task)
	{
		logger.v("onSendHttpRequestTimeOut() ---> Enter");
		mCurrentDialog =DialogUtil.show1BtnDialogWithTitleMsg(this, 
				getText(R.string.title_information_common),
				getText(R.string.network_error_common), 
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						mCurrentDialog.dismiss();
					}
				});
		logger.v("onSendHttpRequestTimeOut() ---> Exit");
	}
	
	/**
	 * http请求被取消
	 * @param task 事务
	 */
	private void onHttpRequestCanceled(MMHttpTask task)
	{
	}

	/**
	 * 处理正常的Http请求
	 * @param task 事务
	 */
	private void onHttpResponse(MMHttpTask task)
	{
		logger.v("onHttpResponse() ---> Enter");
		int type = task.getRequest().getReqType();
		logger.i("Response type is: " + type + " , transId is: " + task.getTransId());
		
		byte[] data = task.getResponseBody();
		XMLParser xml = new XMLParser(data);
		// A body that does not parse, or that has no code tag, gets a parse-failure dialog and no
		// further handling.
		if(xml.getRoot() == null || xml.getValueByTag("code") == null)
		{
			if(mReqMoreProgress != null)
			{
				mReqMoreProgress.setVisibility(View.GONE);
			}
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this,
					getText(R.string.title_information_common),
					getText(R.string.fail_to_parse_xml_common),
					new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					}
			);
		}
		else
		{
			// 返回码不是000000的话,说明请求新数据失败了
			if ((xml.getValueByTag("code") != null)
					&& (!xml.getValueByTag("code")
							.equals("000000")))
			{
				if(mReqMoreProgress != null)
				{
					mReqMoreProgress.setVisibility(View.GONE);
				}
				// Any code other than 000000 shows the server's own info text as the message.
				mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this,
						getText(R.string.title_information_common),
						xml.getValueByTag("info"),
						new View.OnClickListener()
						{
							public void onClick(View v)
							{
								mCurrentDialog.dismiss();
							}
						});
				if (mDispatcher != null)
				{
					mDispatcher.sendMessage(mDispatcher.obtainMessage(4002));
				}
			}
			else
			{
				// Request types other than these four are left without any handling.
				switch (type)
				{
				case 5009:
				case 1006:
					// 频道首页的刷新
					onInitContentListResponse(task);
					break;
				case 5010:
				case 1007:
					onGetNewsInfoResponse(task);
					break;
				}
				logger.v("onHttpResponse() ---> Exit");
			}
		}
	}
	
	private void onGetNewsInfoResponse(MMHttpTask task)
	{
		logger.v("onGetNewsInfoResponse() ---> Enter");
		byte[] data = task.getResponseBody();
		
		// The detail reply is not parsed here; its raw XML is passed on to the detail activity.
		String xmlRawData = new String(data);
		
		Intent intent=new Intent(this,MusicOnlineInformationDetailActivity.class);

		intent.putExtra("cmccwm.mobilemusic.mmhttpdefines.xmlRawData", xmlRawData);
		// The cast to ArrayList holds because mListContent is created as an ArrayList.
		intent.putParcelableArrayListExtra("cmccwm.mobilemusic.onlinemusicinformationactivity.allnews", (ArrayList<ContentItem>) mListContent);
		intent.putExtra("cmccwm.mobilemusic.onlinemusicinformationactivity.currentpos", mCurShortClickSelectedItem);
		intent.putExtra("cmccwm.mobilemusic.onlinemusicinformationactivity.pagetotalcount", mPageTotalCount);
		intent.putExtra("cmccwm.mobilemusic.onlinemusicinformationactivity.currentpage", mCurrentPageNo);

		intent.putExtra("url", mSelfUrl);
		startActivity(intent);                      //开始这个新活动
        
		logger.v("onGetNewsInfoResponse() ---> Enter");
	}

	private void onInitContentListResponse(MMHttpTask task)
	{
		logger.v("onInitContentResponse() ---> Enter");
		if(mCurrentDialog != null)
		{
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}
		
		byte[] data = task.getResponseBody();
		String url = task.getRequest().getUrlWithParams();
		XMLParser xml = new XMLParser(data);
		// Setting mSelfContent is what allows refreshUI to run.
		mSelfContent = new String(data);
		
		String xmlRawData = new String(data);
		// The raw page XML is cached under the full request URL including pageno and itemcount, so
		// each page gets its own entry.
		BindingContainer.getInstance().addXMLContent(url, xmlRawData);
		
		// The page count is taken only from the first successful list reply and kept for later
		// pages.
		if(mPageTotalCount == -1)
		{
			mPageTotalCount = Integer.parseInt(xml.getValueByTag("pagecount"));
		}
		
		//获取当前页
		mCurrentPageNo = mTargetPageNo;
		//添加底下的加载更多组件
		if (mCurrentPageNo != mPageTotalCount && getListView().getFooterViewsCount() == 0)
		{
			getListView().addFooterView(mLoadMoreView);
		}

		mReqMoreProgress.setVisibility(View.GONE);

		List<ContentItem> mCurrentListContent = xml.getListByTagAndAttribute("item", ContentItem.class);
		String groupCode = xml.getValueByTag("groupcode");
		
		// When the reply has no items, an error dialog is shown and mIsInital stays false, so a
		// later resume with no pending task requests again.
		if (mCurrentListContent == null)
		{

			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this,
					getText(R.string.getfail_data_error_common),
					getText(R.string.server_data_empty_common),
					new View.OnClickListener()
					{
						public void onClick(View v)
						{
							mCurrentDialog.dismiss();
						}
					});
		}
		else
		{
			refreshUI(mCurrentListContent,groupCode);
			mIsInital = true;
			logger.v("onInitContentResponse() ---> Exit");
		}
	}
	
	/**
	 * 加载更多的点击事件
	 */
	private View.OnClickListener mLoadMoreOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			logger.v("mLoadMoreOnClickListener() ---> Exit");
			mReqMoreProgress.setVisibility(View.VISIBLE);
			// Example: with page 2 of 3 loaded, page 3 is requested; with page 3 of 3 loaded, the
			// target is 4, so the footer is removed instead.
			mTargetPageNo = mCurrentPageNo + 1;
			//还有下一页时才请求，否则移除加载更多
			if (mTargetPageNo > 1 && mTargetPageNo <= mPageTotalCount)
			{
				requestContentListData();
			}
			else
			{
				getListView().removeFooterView(mLoadMoreView);
			}
			logger.v("mLoadMoreOnClickListener() ---> Exit");

		}
	};
	
	/**
	 * Event 22 was registered in onCreate, and receiving it closes this screen.
	 */
	@Override
	public void handleSystemEvent(Message msg)
	{
		logger.v("handleSystemEvent() ---> Enter");
		switch (msg.what)
		{
		case 22:
			MusicOnlineRecommendInforListActivity.this.finish(); // 结束一个活动
			break;
		}
		logger.v("handleSystemEvent() ---> Exit");
	}
}
