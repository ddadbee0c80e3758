/*
 * Loads a server list of columns page by page into a ListView and opens a column's detail screen
 * when one is tapped. getDataFromURL sends the first page request behind a loading dialog. While
 * addListner has registered this view, the controller passes HTTP events to handleMMHttpEvent, and
 * onHttpResponse parses the XML, appends the items to the list given to the adapter and adds or
 * removes the load-more footer. The footer's click asks for the next page with the same URL and
 * request type. setURL must run before getDataFromURL, because requestPage reads mURL.
 */
package mobi.dravavex.mobilemusic.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cylevia.lib.Controller;
import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.CMCCMusicBusiness;
import com.cylevia.lib.http.HttpController;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.http.item.MusicListColumnItem;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.XMLParser;

import java.util.ArrayList;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.activity.online.MusicOnlineMusicColumnDetailActivity;
import mobi.dravavex.mobilemusic.ui.adapter.MobileMusicColumnListItemAdapter;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.util.Uiutil;
import mobi.dravavex.mobilemusic.ui.widget.PlayerStatusBar;

/**
 * A paged list of columns from a URL (a column's sub-columns, singer or album search results), as SongListView is of songs; a tap opens the column's songs.
 */
public class ColumnListView extends LinearLayout implements MMHttpEventListener, BaseViewInterface {
	private static final MyLogger logger = MyLogger.getLogger("ColumnListView");

	private Context mContext;

	private Controller mController;

	private HttpController mHttpController;

	private ListView mColumnListView;

	private PlayerStatusBar mPlayerStatusBar;

	private View mLoadMoreView;

	private ProgressBar mReqMoreProgress;

	/**
	 * Handed to the adapter at construction and only ever appended to; onHttpResponse calls
	 * notifyDataSetChanged so new items show.
	 */
	private ArrayList<MusicListColumnItem> mListColumn = new ArrayList<MusicListColumnItem>();

	private MobileMusicColumnListItemAdapter mAdapter;

	/**
	 * The request still awaiting its answer, or null. Replies are matched against its transaction
	 * id, and while it is set a load-more click sends nothing.
	 */
	private MMHttpTask mCurrentTask;

	/**
	 * The loading or message dialog on screen, kept so the next answer or the dialog's own button
	 * can dismiss it.
	 */
	private Dialog mCurrentDialog;

	private String mURL;

	// the request type the host asked for; load more sends the same
	private int mReqType;

	/**
	 * The last page that loaded successfully.
	 */
	private int mCurrentPageNo = 1;

	/**
	 * The page the outgoing request asks for. It becomes current only on success, so after a
	 * failed load more from page 2, the next click asks for page 3 again.
	 */
	private int mTargetPageNo = 1;

	/**
	 * -1 until the first successful reply supplies the page count.
	 */
	private int mPageTotalCount = -1;

	/**
	 * Set only after a successful page, so a failed first load lets a repeated getDataFromURL try
	 * again.
	 */
	private boolean mInital = false;

	public ColumnListView(Context context) {
		super(context);
		mContext = context;
		mController = MobileMusicApplication.getInstance().getController();
		mHttpController = mController.getHttpController();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.column_list_view, null);
		addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mColumnListView = (ListView) view.findViewById(R.id.columnlistview);
		mPlayerStatusBar = (PlayerStatusBar) view.findViewById(R.id.player_status_bar);
		// Built here but attached only by onHttpResponse, once a reply shows that more pages
		// remain.
		mLoadMoreView = inflater.inflate(R.layout.load_more_list_footer_view, null);
		mReqMoreProgress = (ProgressBar) mLoadMoreView.findViewById(R.id.progressbar);
		mAdapter = new MobileMusicColumnListItemAdapter(context, mListColumn);
		mColumnListView.setAdapter(mAdapter);
		mColumnListView.setOnItemClickListener(mOnItemClickListener);
	}

	@Override
	public void setURL(String url) {
		mURL = url;
	}

	// the first page, once; later pages come through the load-more footer
	@Override
	public void getDataFromURL(int httpReqType) {
		logger.v("getDataFromURL() ---> Enter " + httpReqType);
		mReqType = httpReqType;
		if (!mInital) {
			mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(mContext, R.string.loading);
			requestPage();
		}
		logger.v("getDataFromURL() ---> Exit");
	}

	private void requestPage() {
		// The page size is fixed, and only pageno changes between the first page and later ones.
		MMHttpRequest req = MMHttpRequestBuilder.buildRequest(mReqType);
		req.setURL(mURL);
		req.addUrlParams("itemcount", GlobalSettingParameter.SERVER_INIT_PARAM_ITEM_COUNT);
		req.addUrlParams("pageno", String.valueOf(mTargetPageNo));
		// Kept so handleMMHttpEvent can tell this request's answer from the others.
		mCurrentTask = mHttpController.sendRequest(req);
	}

	@Override
	public void addListner() {
		mPlayerStatusBar.registEventListener();
		// These are the same codes handleMMHttpEvent switches on. 3005 reaches its default branch,
		// which only clears the dialog and the spinner.
		mController.addHttpEventListener(3003, this);
		mController.addHttpEventListener(3004, this);
		mController.addHttpEventListener(3005, this);
		mController.addHttpEventListener(3006, this);
		mController.addHttpEventListener(3007, this);
		mController.addHttpEventListener(3008, this);
	}

	@Override
	public void removeListner() {
		mPlayerStatusBar.unRegistEventListener();
		// Removes exactly the codes addListner registered.
		mController.removeHttpEventListener(3003, this);
		mController.removeHttpEventListener(3004, this);
		mController.removeHttpEventListener(3005, this);
		mController.removeHttpEventListener(3006, this);
		mController.removeHttpEventListener(3007, this);
		mController.removeHttpEventListener(3008, this);
	}

	@Override
	public void handleMMHttpEvent(Message msg) {
		MMHttpTask task = (MMHttpTask) msg.obj;
		// only the answer to this view's request
		if (task == null || mCurrentTask == null || task.getTransId() != mCurrentTask.getTransId()) {
			return;
		}
		logger.v("handleMMHttpEvent() ---> Enter " + msg.what);
		// Cleared before dispatch, so a second event for the same task returns early and load more
		// can send again.
		mCurrentTask = null;
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}
		mReqMoreProgress.setVisibility(View.GONE);
		switch (msg.what) {
		case 3003:
			onHttpResponse(task);
			break;
		case 3004:
			showMessage(mContext.getText(R.string.getfail_data_error_common));
			break;
		case 3006:
			showMessage(mContext.getText(R.string.connect_timeout_common));
			break;
		case 3007:
		case 3008:
			Uiutil.ifSwitchToWapDialog(mContext);
			break;
		default:
			break;
		}
		logger.v("handleMMHttpEvent() ---> Exit");
	}

	private void onHttpResponse(MMHttpTask task) {
		// A reply with no root or no code tag counts as a data error, and nothing is appended.
		XMLParser xml = new XMLParser(task.getResponseBody());
		String code = xml.getValueByTag("code");
		if (xml.getRoot() == null || code == null) {
			showMessage(mContext.getText(R.string.getfail_data_error_common));
			return;
		}
		// Any other code shows the server's info text and leaves the page numbers as they were.
		if (!code.equals("000000")) {
			showMessage(xml.getValueByTag("info"));
			return;
		}
		// the page count of the first page holds
		if (mPageTotalCount == -1) {
			// Integer.parseInt throws NumberFormatException if pagecount is missing or not a
			// number.
			mPageTotalCount = Integer.parseInt(xml.getValueByTag("pagecount"));
		}
		mCurrentPageNo = mTargetPageNo;
		mListColumn.addAll(xml.getListByTagAndAttribute("item", MusicListColumnItem.class));
		// the footer while pages remain
		if (mCurrentPageNo < mPageTotalCount && mColumnListView.getFooterViewsCount() == 0) {
			mColumnListView.addFooterView(mLoadMoreView);
			mLoadMoreView.setOnClickListener(mLoadMoreOnClickListener);
		} else if (mCurrentPageNo >= mPageTotalCount && mColumnListView.getFooterViewsCount() > 0) {
			mColumnListView.removeFooterView(mLoadMoreView);
		}
		mAdapter.notifyDataSetChanged();
		mInital = true;
	}

	private void showMessage(CharSequence message) {
		// Replaces mCurrentDialog with the message dialog, and its button dismisses and clears it.
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(mContext,
				mContext.getText(R.string.title_information_common), message, new OnClickListener() {
					@Override
					public void onClick(View v) {
						mCurrentDialog.dismiss();
						mCurrentDialog = null;
					}
				});
	}

	private OnClickListener mLoadMoreOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			logger.v("mLoadMoreOnClickListener() ---> Enter");
			// Nothing happens while a request is in flight or once every page has loaded.
			if (mCurrentTask == null && mCurrentPageNo < mPageTotalCount) {
				mReqMoreProgress.setVisibility(View.VISIBLE);
				// Loaded page 2 gives a request for page 3.
				mTargetPageNo = mCurrentPageNo + 1;
				requestPage();
			}
			logger.v("mLoadMoreOnClickListener() ---> Exit");
		}
	};

	// as the columns tab: a song or column category opens the column detail at the tapped column
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			logger.v("onItemClick() ---> Enter " + position);
			// A position at or past the list size is the footer row, so it is ignored.
			if (position >= mListColumn.size()) {
				return;
			}
			MusicListColumnItem item = mListColumn.get(position);
			if (CMCCMusicBusiness.CATEGORY_TYPE_0.equals(item.category_type)
					|| CMCCMusicBusiness.CATEGORY_TYPE_1.equals(item.category_type)) {
				Intent intent = new Intent(mContext, MusicOnlineMusicColumnDetailActivity.class);
				intent.putExtra("title", item.title);
				// The detail screen gets the whole list together with the tapped index.
				intent.putParcelableArrayListExtra("COLUMLIST", mListColumn);
				intent.putExtra("INDEX", position);
				mContext.startActivity(intent);
			}
			logger.v("onItemClick() ---> Exit");
		}
	};
}
