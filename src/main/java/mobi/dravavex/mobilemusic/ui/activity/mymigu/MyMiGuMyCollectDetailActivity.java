/*
 * Shows the songs of one stored playlist and lets the user delete a song after a long press and a
 * confirm dialog. onCreate resolves the playlist by indexing getAllPlaylists(0) with the position
 * extra, the same call the playlist screen used to build its rows. refreshUI sets the title and
 * reloads mCurrentContentList from DBController into the SongListView, and runs on every resume
 * and after each delete. The context-menu listener stores the long-pressed row, which the delete
 * dialog then uses as an index into mCurrentContentList. System event 22 finishes the activity.
 */
package mobi.dravavex.mobilemusic.ui.activity.mymigu;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.cylevia.lib.Controller;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.database.DBController;
import com.cylevia.lib.database.Playlist;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.http.item.SongListItem;
import com.cylevia.lib.system.SystemEventListener;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.Util;

import java.util.ArrayList;
import java.util.List;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.view.SongListView;
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;
import mobi.dravavex.mobilemusic.ui.widget.PlayerStatusBar;

public class MyMiGuMyCollectDetailActivity extends Activity implements SystemEventListener{		
	
    public static final MyLogger logger = MyLogger.getLogger("MobileMusicMyMiGuMyCollectDetailActivity");
    
    public static final int ENTER_DOWNLOAD_LIST = 0;
    
    public static final int MENU_ITEM_DELETE_TRACKS 	= 1;
	
    private SongListView mSongListView;
    // title bar
    private TitleBarView	mTitleBar;
    // controller
    private Controller mController = null;
    // position of the long-pressed song
    private int mCurLongPressSelectedItem = -1;
    private DBController mDBController = null;
    
    /**
     * Playlist fixed in onCreate from the position extra; resumes reload its songs but do not
     * resolve it again.
     */
    private Playlist mOnlinePlayList = null;
    /**
     * Songs loaded by the latest refreshUI; null until the first load and when the database
     * returns none.
     */
    private List<Song> mCurrentContentList = null;
    /**
     * Position extra from the playlist screen, used as an index into getAllPlaylists(0).
     */
    private int mPlaylistPos = -1;
    /**
     * Open delete dialog, cleared when either of its buttons closes it.
     */
    private Dialog mCurrentDialog = null;
    private PlayerStatusBar mPlayerStatusBar = null;
    
    /**
     * Display items built from mCurrentContentList on each refresh.
     */
    List<SongListItem> mSongItemList;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_my_migu_my_collect_detail_layout);
		
		mController = ((MobileMusicApplication) this.getApplication()).getController();
		mDBController = mController.getDBController();
		
		mPlayerStatusBar = (PlayerStatusBar) findViewById(R.id.playerStatusBar);
		
		mTitleBar = (TitleBarView) findViewById(R.id.title_view);
		mTitleBar.setCurrentActivity(this);
		mTitleBar.setButtons(0);
		
		// getExtras data(position)
		mPlaylistPos = this.getIntent().getExtras().getInt("cmccwm.mobilemusic.ui.activity.online.onlinemusicplaylistcontentactivity.playlist.pos");
		// get playlist
		mOnlinePlayList = mDBController.getAllPlaylists(0).get(mPlaylistPos);
		
		mSongListView	= (SongListView) findViewById(R.id.playerlist_songlistview);
		mSongListView.setButtonShow(0);
		mSongListView.setplayerStatusBarGone();
		// add long click listener
		if(mSongListView != null) {
			mSongListView.addListner();
		}
		// Records the row id and offers a single delete item with id 0, unless the playlist is the
		// recent-play list or no songs are loaded.
		mSongListView.setListViewOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
						
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
						
						mCurLongPressSelectedItem = (int) info.id;
						if(!mOnlinePlayList.mName.equals("cmccwm.mobilemusic.database.default.online.playlist.recent.play") 
								&& mCurrentContentList != null) {
							// not recent play list,not long click
							menu.add(0, 0, 0, R.string.delete_common);
						}
					}
				});

		// Same event subscription as the playlist screen; onDestroy removes it.
		mController.addSystemEventListener(22, this);
		logger.v("onCreate() ---> Exit");
	}
	
    @Override
    public void onResume(){
       logger.v("onResume() ---> Enter");
       mPlayerStatusBar.registEventListener();
       super.onResume();
       // Clears the stale long-press row and reloads, so songs changed while paused show up.
       mCurLongPressSelectedItem = -1;
       refreshUI(false);
       logger.v("onResume() ---> Exit");
    }
    
    @Override 
    public void onPause(){
       logger.v("onPause() ---> Enter");
       mPlayerStatusBar.unRegistEventListener();
       super.onPause();
       logger.v("onPause() ---> Exit");
    }

    @Override
    public void onDestroy(){
       logger.v("onDestroy() ---> Enter");
       super.onDestroy();
       // Pairs with addListner in onCreate.
       if(mSongListView != null) {
    		mSongListView.removeListner();
       }
       mController.removeSystemEventListener(22, this);
       logger.v("onDestroy() ---> Exit");
    }
	
    /**
     * The title is the localized name for the two default playlists and the stored name otherwise.
     * Songs are reloaded by the playlist's external id and each non-null one is converted with
     * Util.makeSongListItem; a null result shows an empty list rather than keeping the old rows.
     */
    private void refreshUI(boolean animation) {       
    	logger.v("refreshUI() ---> Enter");

		String playListName = mOnlinePlayList.mName;
		if(playListName.equalsIgnoreCase("cmccwm.mobilemusic.database.default.online.playlist.favorite")){
			mTitleBar.setTitle(R.string.playlist_myfav_common);
	    }
	    else if (playListName.equalsIgnoreCase("cmccwm.mobilemusic.database.default.online.playlist.recent.play")) {
	    	mTitleBar.setTitle(R.string.playlist_recent_play_common);
		}else{
			mTitleBar.setTitle(playListName);
	    }

        mCurrentContentList = mDBController.getSongsFromPlaylist(mOnlinePlayList.mExternalId, 0);
        
        
        if (mCurrentContentList != null){
            mSongItemList = new ArrayList<SongListItem>();
    		for (Song item : mCurrentContentList) {
    			if (item != null) {
    				mSongItemList.add(Util.makeSongListItem(item));
    			}
    		}
    		
    		mSongListView.clearData();
    		mSongListView.addSongList(mSongItemList);
        }
        else {
			//has no contents
        	mSongItemList = new ArrayList<SongListItem>();
        	mSongListView.clearData();
            mSongListView.addSongList(mSongItemList);
		}
       
       logger.v("refreshUI() ---> Exit");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        logger.v("onContextItemSelected() ---> Enter");
        // Every context item opens the delete dialog, since the listener in onCreate adds only the
        // delete entry.
        showAskDeleteItemDialog();
        logger.v("onContextItemSelected() ---> Exit");
        return super.onContextItemSelected(item);
    }
    
    private void showAskDeleteItemDialog() {
		logger.v("showAskDeleteItemDialog() ---> Enter");
		// The long-pressed row id is the index into mCurrentContentList. The song is taken now, as
		// a resume resets the position and reloads the songs.
		final Song item = mCurrentContentList.get(mCurLongPressSelectedItem);
		mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(
							this, 
							getText(R.string.title_confirm_delete_playlist_activity), 
							getText(R.string.confirm_delete_item_common), 
							new View.OnClickListener() {

								public void onClick(View view) {
									// The dialog is dismissed explicitly after the delete, because
									// this screen's refreshUI does not close dialogs.
									DeleteItemInPlaylist(item);
					            	if(mCurrentDialog != null){
					            		mCurrentDialog.dismiss();
					            		mCurrentDialog = null;
					            	}
								}
							}, 
							new View.OnClickListener() {
								
								public void onClick(View v) {
									if(mCurrentDialog != null){
										mCurrentDialog.dismiss();
										mCurrentDialog = null;
									}
								}
							});
		logger.v("showAskDeleteItemDialog() ---> Exit");
	}
    
    private void DeleteItemInPlaylist(Song item) {
        logger.v("DeleteItemInDefaulPlaylist() ---> Enter");
        // Removes the song by its mId from the playlist with mOnlinePlayList's external id, then
        // reloads the title and the songs.
        mDBController.deleteSongsFromPlaylist(mOnlinePlayList.mExternalId, new long[]{item.mId}, 0);
        refreshUI(false);
        logger.v("DeleteItemInDefaulPlaylist() ---> Enter");
    }
	
    @Override
    public void handleSystemEvent(Message msg){
    	logger.v("handleSystemEvent() ---> Enter");
    	// Only event 22 is handled, by finishing this screen.
    	switch(msg.what){
        case 22:{
            finish();
            break;
        }
        default:{
            break;
        }}
    	logger.v("handleSystemEvent() ---> Exit");
    }
    
}
