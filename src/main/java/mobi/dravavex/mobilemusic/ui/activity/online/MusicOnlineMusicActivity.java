/*
 * Builds a tabbed online-music screen from two chained server requests. onResume sends an init
 * request (type 1000 on a WAP connection, 5004 otherwise) and prepares the TabHost, but only if no
 * request is in flight and the tabs have not yet been built. Replies come back through
 * handleMMHttpEvent. A good init reply yields the tab list and a recommend URL, which starts a
 * second request (1006 or 5009). When that reply arrives, refreshUI adds the tabs and sets mInital
 * so the sequence does not run again. All methods share mCurrentTask, which handleMMHttpEvent uses
 * to filter replies, and mCurrentDialog, the single dialog currently shown.
 */
package mobi.dravavex.mobilemusic.ui.activity.online;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevia.lib.Controller;
import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.business.MusicBusinessDefine_WAP;
import com.cylevia.lib.http.HttpController;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.http.item.TabItem;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.system.SystemEventListener;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.Util;
import com.cylevia.lib.util.XMLParser;

import java.util.List;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.activity.more.MobileMusicFeedBackActivity;
import mobi.dravavex.mobilemusic.ui.activity.more.MobileMusicMoreActivity;
import mobi.dravavex.mobilemusic.ui.activity.more.MobileMusicUpdateActivity;
import mobi.dravavex.mobilemusic.ui.activity.more.TimingClosureActivity;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.util.Uiutil;

public class MusicOnlineMusicActivity extends TabActivity implements MMHttpEventListener, SystemEventListener {
    private static final MyLogger logger = MyLogger.getLogger("MusicOnlineMusicActivity");

    private TabHost mTabHost;
    private LayoutInflater mInflater;
    private int mLastCurrentTab;
    /**
     * The one dialog currently shown: a loading spinner, an error, an update prompt or the exit
     * prompt. Each new dialog overwrites this reference, and the listeners dismiss it through this
     * field.
     */
    private Dialog mCurrentDialog = null;
    private Controller mController;
    private HttpController mHttpController;
    /**
     * The request now in flight, or null. handleMMHttpEvent ignores any reply whose transaction id
     * differs from this task's, and onResume starts loading only while it is null.
     */
    private MMHttpTask mCurrentTask;
    private LinearLayout mRetryLayout;
    private TextView mNothingView;
    /**
     * Tab descriptors parsed from the init reply. refreshUI turns each one into a tab, keyed by
     * its category_type.
     */
    private List<TabItem> tabInfoList;
    /**
     * Raw body of the init reply, passed unchanged to the recommend tab with the recommend body.
     */
    private String mSelfContent;
    private String mSelfRecommendContent;
    private Button mButtonSearch;
    /**
     * Set only after the recommend reply has built the tabs. It keeps later onResume calls from
     * requesting and building the tabs again.
     */
    private boolean mInital = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	logger.v("onCreate() ---> Enter");
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_online_music_layout);

        mController = Controller.getInstance((MobileMusicApplication) getApplication());
        mHttpController = mController.getHttpController();

        mRetryLayout = (LinearLayout) findViewById(R.id.refresh_layout);
        mNothingView = (TextView) findViewById(R.id.nothing);

        // Registers for the HTTP event codes. handleMMHttpEvent treats 3003 as a response, 3004 as
        // a failure, 3006 as a timeout and 3007/3008 as a prompt to switch to WAP. 3005 is
        // registered but falls to the default branch.
        mController.addHttpEventListener(3003, this);
        mController.addHttpEventListener(3005, this);
        mController.addHttpEventListener(3004, this);
        mController.addHttpEventListener(3006, this);

        mController.addHttpEventListener(3007, this);
        mController.addHttpEventListener(3008, this);
        // System event 22 makes handleSystemEvent finish this activity. onDestroy removes the
        // listener.
        mController.addSystemEventListener(22, this);

        mButtonSearch = (Button)findViewById(R.id.search_button);
        mButtonSearch.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent searchIntent = new Intent(MusicOnlineMusicActivity.this, MusicOnlineMusicSearchActivity.class);
		        startActivity(searchIntent);
				
			}
		});
        mController.addSystemEventListener(22, this);
        logger.v("onCreate() ---> Exit");
    }
    /**
     * Optional update prompt, shown when the server's need-update flag is "1". Confirming opens
     * the update screen with "come_form" set to true. Cancelling only closes the dialog.
     */
    private void showUpdateDialog() {
    	logger.v("showUpdateDialog() ---> Enter");
        mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(MusicOnlineMusicActivity.this, getText(R.string.update_optional_title_entry_list_activity), GlobalSettingParameter.SERVER_INIT_PARAM_UPDATE_INFO,
                new View.OnClickListener() {
           
            @Override
            public void onClick(View v) {
                mCurrentDialog.dismiss();
                Intent intent = new Intent(MusicOnlineMusicActivity.this, MobileMusicUpdateActivity.class);
               
                intent.putExtra("come_form", true);
                startActivity(intent);
                
            }
        }, new View.OnClickListener() {
           
            @Override
            public void onClick(View v) {
                mCurrentDialog.dismiss();

            }
        });
        logger.v("showUpdateDialog() ---> Exit");
    }

    /**
     * Forced update prompt, shown when the flag is "2". It matches the optional prompt except that
     * the second button exits the whole app instead of just closing the dialog.
     */
    private void showEnforceUpdateDialog() {
    	logger.v("showEnforceUpdateDialog() ---> Enter");
        mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(MusicOnlineMusicActivity.this, getText(R.string.update_optional_title_entry_list_activity), GlobalSettingParameter.SERVER_INIT_PARAM_UPDATE_INFO,
                new View.OnClickListener() {
           
            @Override
            public void onClick(View v) {
                mCurrentDialog.dismiss();
                Intent intent = new Intent(MusicOnlineMusicActivity.this, MobileMusicUpdateActivity.class);
               
                intent.putExtra("come_form", true);
                startActivity(intent);
                  
            }
        }, new View.OnClickListener() {
           
            @Override
            public void onClick(View v) {
                Util.exitMobileMusicApp(false);
            }
        });
        logger.v("showEnforceUpdateDialog() ---> Exit");
    }

    @Override
    public void onResume() {
        logger.v("onResume() ---> Enter");
        super.onResume();

        // mCurrentTask is null on first start and also after onPause cancelled an unfinished load.
        // So returning to the screen before setup finished restarts the whole load, while a
        // finished setup (mInital true) is never repeated.
        if ((mCurrentTask == null) && (!mInital)) {
            requestService();
            // Runs before any reply can be handled, so refreshUI can rely on the mTabHost and
            // mInflater set here.
            initTab();
        }
        logger.v("onResume() ---> Exit");
    }

    /**
     * First stage of setup. It drops any pending task, shows a spinner the user cannot cancel, and
     * sends the init request. Its type depends on whether the connection is WAP, and the matching
     * branch in onHttpResponse handles both types the same way.
     */
    private void requestService() {
        logger.v("requestService() ---> Enter");
        // cancel previous task.
        CancelPreviousReq();

        showInitingDialog(R.string.loading);
        int typeTag;

        if (NetUtil.isNetStateWap()){
            typeTag = 1000;
        } else {
            typeTag = 5004;
        }
        MMHttpRequest req = MMHttpRequestBuilder.buildRequest(typeTag);
        mCurrentTask = mHttpController.sendRequest(req, true);
        logger.v("requestService() ---> Exit");
    }

    @Override
    public void onPause() {
        logger.v("onPause() ---> Enter");
        super.onPause();
        // Cancelling here means a reply that arrives while paused is not processed. Because
        // mCurrentTask becomes null, the next onResume starts over unless setup already completed.
        CancelPreviousReq();
        logger.v("onPause() ---> Exit");
    }

    private void initTab() {
    	logger.v("initTab() ---> Enter");
        mInflater = LayoutInflater.from(this);
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // The LocalActivityManager is required because each tab's content is an Intent that
        // launches a child activity, not a view.
        mTabHost.setup(this.getLocalActivityManager());
        mTabHost.setCurrentTab(0);
        mTabHost.getTabWidget().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), "click", Toast.LENGTH_SHORT).show();
            }
        });
        logger.v("initTab() ---> Exit");
    }

    private void refreshUI() {
    	logger.v("refreshUI() ---> Enter");
        mNothingView.setVisibility(View.GONE);
        // The need-update flag is filled by GlobalSettingParameter.initServerParam while the init
        // reply is handled. "1" gives the optional prompt, "2" the forced one, and any other value
        // or null shows nothing.
        if (GlobalSettingParameter.SERVER_INIT_PARAM_NEED_UPDATE != null) {
            if (GlobalSettingParameter.SERVER_INIT_PARAM_NEED_UPDATE.equals("1")) {
                // need Update.
                showUpdateDialog();
            } else if (GlobalSettingParameter.SERVER_INIT_PARAM_NEED_UPDATE.equals("2")) {
                // need Enforce Update.
                showEnforceUpdateDialog();
            }
        }

        // One tab per list item, in list order. Each tab's tag is its index in tabInfoList, not
        // its position among the tabs added.
        for (int i = 0; i < tabInfoList.size(); i++) {

            Intent intent;
            // category_type selects the child activity. 0 is the recommend page, which also gets
            // both raw XML bodies. 1, 5 and any unlisted value give the column page, 2 the
            // information page and 4 the album page.
            switch (Integer.parseInt(tabInfoList.get(i).category_type)) {
                case 0:
                    intent = new Intent(MusicOnlineMusicActivity.this, MusicOnlineMusicRcommendActivity.class);
                    intent.putExtra("cmccwm.mobilemusic.mmhttpdefines.xmlRecommendRawData", mSelfRecommendContent);
                    intent.putExtra("cmccwm.mobilemusic.mmhttpdefines.xmlRawData", mSelfContent);
                    break;
                case 1:
                case 5:
                    intent = new Intent(MusicOnlineMusicActivity.this, MusicOnlineMusicColumnActivity.class);
                    break;
                case 2:
                    intent = new Intent(MusicOnlineMusicActivity.this, MusicOnlineInformationActivity.class);
                    break;
                case 3:
                    // Type 3 items get no tab. For items of types 0, 3 and 4, the two tabs created
                    // have tags "0" and "2".
                    continue;
                case 4:
                    intent = new Intent(MusicOnlineMusicActivity.this, MusicOnlineMusicAlbumActivity.class);
                    break;
                default:
                    intent = new Intent(MusicOnlineMusicActivity.this, MusicOnlineMusicColumnActivity.class);
                    break;
            }
            // Each created tab, whatever its type, receives its item's URL under this key.
            intent.putExtra("mobi.mobiemusic.ui.activity.online.onlinemusicsubscribeactivity.entry.url", tabInfoList.get(i).url);
            TabHost.TabSpec mOnlineMusicColumnTabSpec = mTabHost.newTabSpec(Integer.toString(i));
            View mTabView = mInflater.inflate(R.layout.main_column_navigation_lable, null);
            mOnlineMusicColumnTabSpec.setIndicator(mTabView);
            mOnlineMusicColumnTabSpec.setContent(intent);
            mTabHost.addTab(mOnlineMusicColumnTabSpec);

            // The label is filled through the inflated indicator view after the tab is added; that
            // same view instance serves as the indicator.
            TextView mColumLableText = (TextView) mTabView.findViewById(R.id.main_column_navigation_lable_text);
            mColumLableText.setText(tabInfoList.get(i).title);
        }

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                mLastCurrentTab = mTabHost.getCurrentTab();
            }
        });
        logger.v("refreshUI() ---> Exit");
    }

    @Override
    public void handleMMHttpEvent(Message msg) {
    	
    	logger.v("handleMMHttpEvent() ---> Enter");
        // Every registered activity may receive each HTTP message. The transaction-id check keeps
        // this one from acting on replies to other screens' requests or on replies to tasks it has
        // cancelled.
        MMHttpTask task = (MMHttpTask) msg.obj;

        // If the message is not for us, do not process it
        if ((task == null) || (mCurrentTask == null) || (task.getTransId() != mCurrentTask.getTransId())) {
            logger.v("Thus http message is not for this activity");
            return;
        }

        if ((mRetryLayout != null) && (mRetryLayout.getVisibility() != View.GONE)) {
            mRetryLayout.setVisibility(View.GONE);
        }

        // This is normally the loading spinner from showInitingDialog. It is dismissed before any
        // result dialog replaces it.
        if (mCurrentDialog != null) {
            mCurrentDialog.dismiss();
            mCurrentDialog = null;
        }

        // Cleared before dispatch so that onHttpResponse can start the recommend request. That
        // request's CancelPreviousReq then finds no task and leaves the finished one alone, and
        // the new task becomes mCurrentTask.
        mCurrentTask = null;

        int type = task.getRequest().getReqType();
        // Process task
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
        case 3007:
        case 3008:
                Uiutil.ifSwitchToWapDialog(this);
                break;
        default:
                break;
        }

        // The retry panel appears only for the four setup request types, and only on failure or
        // timeout. Retrying always restarts from the init request. For example, a 5009 timeout
        // first shows the timeout dialog; pressing retry runs requestService, whose
        // showInitingDialog dismisses that dialog and sends 5004 again.
        if ((type == 1000) || (type == 5004) || (type == 1006)
                || (type == 5009)) {
            if ((msg.what == 3004) || (msg.what == 3006)) {
                mNothingView.setVisibility(View.GONE);
                mRetryLayout.setVisibility(View.VISIBLE);
                Button retryButton = (Button) mRetryLayout.findViewById(R.id.refresh_btn);
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mRetryLayout.setVisibility(View.GONE);
                        requestService();
                    }
                });
            }
        }
        logger.v("handleMMHttpEvent() ---> Exit");
    }

    private void onSendHttpRequestClose() {
    	logger.v("onSendHttpRequestClose() ---> Enter");
        mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this, getText(R.string.title_information_common), getText(R.string.network_error_common), new View.OnClickListener() {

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

    private void onHttpResponse(MMHttpTask task) {
    	
    	logger.v("onHttpResponse() ---> Enter");
        int type = task.getRequest().getReqType();
        byte[] data = task.getResponseBody();

        // The server marks success with the "code" tag. A missing root or a missing code is
        // treated as a parse failure, shown in a dialog attached to the parent activity.
        XMLParser xml = new XMLParser(data);

        if ((xml.getRoot() == null) || (xml.getValueByTag("code") == null)) {
            mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this.getParent(), getText(R.string.title_information_common), getText(R.string.fail_to_parse_xml_common),
                    new View.OnClickListener() {
               
                        @Override
                        public void onClick(View v) {
                            mCurrentDialog.dismiss();
                        }
                    });
            return;
        }

        // Any code other than "000000" is a server-side error, and the server's own "info" text is
        // shown as the message.
        if (!xml.getValueByTag("code").equals("000000")) {
            mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this, getText(R.string.title_information_common), xml.getValueByTag("info"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mCurrentDialog.dismiss();
                        }
                    });
        } else {
            switch (type) {
                case 1000:
                case 5004:
                        logger.v("init service");
                        GlobalSettingParameter.initServerParam(data);

                        // Tabs are the "item" children of the "list" element whose "category"
                        // attribute id is "0", mapped to TabItem. A null result stops setup with
                        // an empty-data dialog.
                        tabInfoList = xml.getListByTagsAndAttributeID("list", "category", "0", "item", TabItem.class);
                        if (tabInfoList == null) {
                            mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this, getText(R.string.getfail_data_error_common), getText(R.string.server_data_empty_common),
                                    new View.OnClickListener() {
                               
                                        @Override
                                        public void onClick(View v) {
                                            mCurrentDialog.dismiss();
                                        }
                                    });
                            return;
                        }
                        mSelfContent = new String(data);
                        String mRecommendUrl = null;
                        // No break, so when several items have category_type "0" the last one's
                        // URL is used. If none has it, setup ends with the parse-error dialog.
                        for (int i = 0; i < tabInfoList.size(); i++) {
                            if (tabInfoList.get(i).category_type.equals("0")) {
                                mRecommendUrl = tabInfoList.get(i).url;
                            }
                        }

                        if (mRecommendUrl == null) {
                            mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this.getParent(), getText(R.string.title_information_common), getText(R.string.fail_to_parse_xml_common),
                                    new View.OnClickListener() {
                               
                                        @Override
                                        public void onClick(View v) {
                                            mCurrentDialog.dismiss();
                                        }
                                    });
                            return;
                        }
                        requestRecommendContentListData(mRecommendUrl);
                        break;
                case 1006:
                case 5009:
                        // Second stage done. The tabs are built only now, so the recommend tab
                        // always gets both bodies, and mInital blocks a rebuild on later resumes.
                        mSelfRecommendContent = new String(data);
                        refreshUI();
                        mInital = true;
                        break;
                default:
                    break;
            }
            logger.v("onHttpResponse() ---> Exit");
        }
    }

    /**
     * Second stage of setup. The request type again depends on WAP. Its URL is rebuilt from the
     * matching host constant plus the recommend URL's path from "rdp2" onward. For example,
     * "a/b/rdp2/c.do" contributes "rdp2/c.do".
     */
    private void requestRecommendContentListData(String recommendUrl) {
    	logger.v("requestRecommendContentListData(String) ---> Enter");
        // cancel previous task.
        CancelPreviousReq();
        
        int reqType;
        if (NetUtil.isNetStateWap()) {
            reqType = 1006;
        } else {
            reqType = 5009;
        }
        
        MMHttpRequest req = MMHttpRequestBuilder.buildRequest(reqType);
        int startpos = recommendUrl.indexOf("rdp2");

        String s = recommendUrl.substring(startpos);
        
        req.setURL(NetUtil.isNetStateWap() ? MusicBusinessDefine_WAP.CMWAP_HOST_IP+ s : MusicBusinessDefine_Net.NET_HOST_IP+ s);
        // Asks for the first page, with the page size taken from the server init parameters.
        req.addUrlParams("pageno", "1");
        req.addUrlParams("itemcount", GlobalSettingParameter.SERVER_INIT_PARAM_ITEM_COUNT);
        mCurrentTask = mHttpController.sendRequest(req, true);
        logger.v("requestRecommendContentListData(String) ---> Exit");
    }

    private void onSendHttpRequestFail(MMHttpTask task) {
    	logger.v("onSendHttpRequestFail() ---> Enter");
        mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this, getText(R.string.title_information_common), getText(R.string.getfail_data_error_common),
                new View.OnClickListener() {
             
                    @Override
                    public void onClick(View v) {
                        mCurrentDialog.dismiss();
                    }
                });
        logger.v("onSendHttpRequestFail() ---> Exit");
    }

    private void onSendHttpRequestTimeOut(MMHttpTask task) {
    	logger.v("onSendHttpRequestTimeOut() ---> Enter");
        mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(this, getText(R.string.title_information_common), getText(R.string.connect_timeout_common),
                new View.OnClickListener() {
               
                    @Override
                    public void onClick(View v) {
                        mCurrentDialog.dismiss();
                    }
                });
        logger.v("onSendHttpRequestTimeOut() ---> Exit");
    }

    /**
     * Any open dialog is closed first, so only one dialog is on screen. The spinner is not
     * cancelable, so it stays until handleMMHttpEvent or CancelPreviousReq dismisses it.
     */
    private void showInitingDialog(int res) {
    	logger.v("showInitingDialog() ---> Enter");
        if (mCurrentDialog != null) {
            mCurrentDialog.dismiss();
            mCurrentDialog = null;
        }

        mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(this, res);
        mCurrentDialog.setCancelable(false);
        logger.v("showInitingDialog() ---> Exit");
    }

    /**
     * Cancels the pending task and forgets it. The current dialog is dismissed only when a task
     * was pending, because it is then assumed to be the loading spinner; with no task, an open
     * dialog is left alone.
     */
    public void CancelPreviousReq() {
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
    protected void onDestroy() {
    	logger.v("onDestroy() ---> Enter");
        super.onDestroy();
        // Mirrors the registrations made in onCreate, so the controller stops delivering events to
        // a destroyed activity.
        mController.removeSystemEventListener(22, this);

        mController.removeHttpEventListener(3003, this);
        mController.removeHttpEventListener(3005, this);
        mController.removeHttpEventListener(3004, this);
        mController.removeHttpEventListener(3006, this);
        mController.removeHttpEventListener(3007, this);
        mController.removeHttpEventListener(3008, this);
        mController.removeSystemEventListener(22, this);

        logger.v("onDestroy() ---> Exit");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
        logger.v("onCreateOptionsMenu() ---> Enter");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.online_music_main_ui_option_menu, menu);
        logger.v("onCreateOptionsMenu() ---> Exit");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        logger.v("onOptionsItemSelected() ---> Enter");
        // Each menu entry except exit opens its screen with a plain Intent and reports the item as
        // handled. Unknown ids go to the superclass.
        switch (item.getItemId()) {
        case R.id.menu_item_set:
                Intent mMobileMusicMoreIntentItem = new Intent(MusicOnlineMusicActivity.this, MobileMusicMoreActivity.class);
                startActivity(mMobileMusicMoreIntentItem);
                return true;
            case R.id.menu_item_time_close:
                Intent mTimingClosureActivityItem = new Intent(MusicOnlineMusicActivity.this, TimingClosureActivity.class);
                startActivity(mTimingClosureActivityItem);
                return true;
            case R.id.menu_item_update:
                Intent mMobileMusicUpdateActivityItem = new Intent(MusicOnlineMusicActivity.this, MobileMusicUpdateActivity.class);
                startActivity(mMobileMusicUpdateActivityItem);
                return true;
            case R.id.menu_item_feed_back:
                Intent mMobileMusicFeedBackActivityItem = new Intent(MusicOnlineMusicActivity.this, MobileMusicFeedBackActivity.class);
                startActivity(mMobileMusicFeedBackActivityItem);
                return true;
            case R.id.menu_item_exit:
                exitApplication();
                return true;
            default:
                logger.v("onOptionsItemSelected() ---> Exit");
                return super.onOptionsItemSelected(item);
        }
    }

    private void exitApplication() {
    	logger.v("exitApplication() ---> Enter");
        // Exit confirmation that cannot be cancelled with the back key. Confirm closes the dialog
        // and exits the app; the other button only closes it.
        mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(this, getText(R.string.quit_app_dialog_title), getText(R.string.quit_app_dialog_message),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCurrentDialog.dismiss();
                        mCurrentDialog = null;
                        Util.exitMobileMusicApp(false);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCurrentDialog.dismiss();
                        mCurrentDialog = null;
                    }
                });
        mCurrentDialog.setCancelable(false);
        logger.v("exitApplication() ---> Exit");
    }

    @Override
    public void handleSystemEvent(Message msg) {
    	logger.v("handleSystemEvent() ---> Enter");
        switch (msg.what) {

        // Event 22 closes this screen. All other system events are ignored.
        case 22:
                finish();
                break;
            default:
                break;
                        
        }
        logger.v("handleSystemEvent() ---> Exit");
    }
}
