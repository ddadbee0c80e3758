/*
 * Lists the playlists returned by getAllPlaylists(0) and lets the user open one, create one from a
 * dialog in the list footer, or delete a user-created one after a long press and a confirm dialog.
 * refreshUI is the one path that reloads playlists from DBController, rebuilds the SimpleAdapter
 * rows and recomputes createdPlaylistNum; creation, deletion and every resume go through it.
 * localCreateOlPlayList, createdPlaylistNum and mLongPressSltItem are shared by the list click,
 * the context menu and the dialogs, so a row position must match an index into the loaded list.
 * The activity finishes when the controller delivers system event 22.
 */
package mobi.dravavex.mobilemusic.ui.activity.mymigu;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.TextKeyListener;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.cylevia.lib.Controller;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.database.DBController;
import com.cylevia.lib.database.Playlist;
import com.cylevia.lib.system.SystemEventListener;
import com.cylevia.lib.util.MyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.activity.AnimationListActivity;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.widget.PlayerStatusBar;

public class MyMiGuMyCollectActivity extends AnimationListActivity implements SystemEventListener{	

    public static final MyLogger logger = MyLogger.getLogger("MobileMusicMyMiGuMyCollect");
    
    /**
     * Number of rows ahead of the user-created playlists; it is the first row that may be deleted
     * and is subtracted from the loaded count to get createdPlaylistNum.
     */
    private final int DEFAULT_ONLINE_PLAYLIST_NUMBER = 1;
    /**
     * Message what handled by mHandler, which opens the delete confirmation for the row given in
     * arg1.
     */
    private final int BUTTON_DELETE = 0;
    /**
     * Context menu item ids dispatched in onContextItemSelected; the only one added to a menu in
     * this class is the delete id.
     */
    private final int CONTEXT_MENU_UPLOAD_PLAYLIST 		= 0;
    private final int CONTEXT_MENU_DOWNLOAD_PLAYLIST 	= 1;
    private final int CONTEXT_MENU_DELETE_PLAYLIST 		= 2;
	
	private Button mBtnCreatePlayList;
	private Controller mController = null;
    private DBController mDBController = null; 
    /**
     * Row id of the last long-pressed item, or -1 when none; reset on each resume and read when
     * the delete item is chosen.
     */
    private int mLongPressSltItem = -1;
    /**
     * Playlists from the latest refreshUI, in row order; row positions index straight into this
     * list.
     */
    private List<Playlist> localCreateOlPlayList = null;
    /**
     * Count of rows after the first DEFAULT_ONLINE_PLAYLIST_NUMBER, recomputed on every non-null
     * reload.
     */
    private int createdPlaylistNum = 0;
    /**
     * Dialog currently shown, kept so refreshUI or a cancel button can dismiss it; null when none
     * is open.
     */
    private Dialog mCurrentDialog = null;
    /**
     * Footer row holding the create-playlist button, inflated once and attached on the first
     * successful refresh.
     */
    private View mFooterView = null;
    private PlayerStatusBar mPlayerStatusBar;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_migu_my_collect_layout);
		// Controller and DBController come from the application object, so the cast requires
		// MobileMusicApplication as the application class.
		mController = ((MobileMusicApplication) this.getApplication()).getController();
		mDBController = mController.getDBController();
		// Inflated without a parent; refreshUI attaches it, and only when the list has no footer
		// yet.
		mFooterView = getLayoutInflater().inflate(R.layout.create_play_list_footer_view, null);
		mBtnCreatePlayList = (Button) mFooterView.findViewById(R.id.button_create_playlist);
		mPlayerStatusBar = (PlayerStatusBar) this.findViewById(R.id.playerStatusBar);

		this.getListView().setOnCreateContextMenuListener(
				new View.OnCreateContextMenuListener() {
					public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
						
						// The cast holds because the listener is set on this activity's ListView,
						// which passes AdapterContextMenuInfo.
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

						// Delete is offered only for rows 1 through createdPlaylistNum. With 4
						// stored playlists that is rows 1 to 3. Row 0 and the footer row (id -1)
						// never get the menu item: the range is tested before the list is read, so
						// the index used later always falls inside localCreateOlPlayList.
						mLongPressSltItem = (int) info.id;
						// only user-created play lists (not my favorite or recent play list) can be deleted
						if (mLongPressSltItem >= DEFAULT_ONLINE_PLAYLIST_NUMBER 
								&& mLongPressSltItem < createdPlaylistNum+DEFAULT_ONLINE_PLAYLIST_NUMBER
								&& !localCreateOlPlayList.get(mLongPressSltItem).mName
										.equalsIgnoreCase("cmccwm.mobilemusic.database.default.online.playlist.favorite")
								&& !localCreateOlPlayList.get(mLongPressSltItem).mName
										.equalsIgnoreCase("cmccwm.mobilemusic.database.default.online.playlist.recent.play")) {
							menu.add(0, CONTEXT_MENU_DELETE_PLAYLIST, 0, R.string.delete_common);
						}
					}
				});
		// Subscribes to system event 22, which handleSystemEvent answers by finishing; onDestroy
		// removes the subscription.
		mController.addSystemEventListener(22, this);
		
		mBtnCreatePlayList.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CreatePlayList();
			}
		});		
		logger.v("onCreate() ---> Exit");
	}

    @Override
    public void onResume(){
       logger.v("onResume() ---> Enter");

       // The status bar listens only while the activity is in the foreground; onPause unregisters
       // it.
       mPlayerStatusBar.registEventListener();
       super.onResume();
        
       // Clears any stale long-press row and reloads, so song counts or playlists changed while
       // away show on return.
       mLongPressSltItem = -1;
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
       mController.removeSystemEventListener(22, this);
       logger.v("onDestroy() ---> Exit");
    }
	
	/**
	 * Reloads all playlists and rebuilds the adapter. Any open dialog is dismissed first, which is
	 * how the create and delete confirm buttons get their dialogs closed. When getAllPlaylists(0)
	 * returns null, localCreateOlPlayList becomes null while the old adapter, footer and
	 * createdPlaylistNum stay as they were.
	 */
	private void refreshUI(boolean animation) {
		logger.v("refreshUI() ---> Enter");
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		// Only name and info are bound, to text1 and text2 of each row layout.
		String[] from = new String[] {"name","info"};
		int[] to = new int[] {R.id.text1,R.id.text2};

        localCreateOlPlayList =  mDBController.getAllPlaylists(0);

        if(localCreateOlPlayList != null){
            Iterator<Playlist> itPlaylist = localCreateOlPlayList.iterator();            
            
            while (itPlaylist.hasNext()) {
            	Playlist playlist = itPlaylist.next();
            	String name = playlist.mName;
                // Secondary line: a playlist with 12 songs shows "12 " followed by the localized
                // label.
                String info = String.valueOf(playlist.mNumOfSong) + " " + getText(R.string.info_name_playlist_activity).toString();

                // The two default playlists are stored under fixed internal names and shown with
                // localized titles and no icon value; every other playlist gets the delete
                // selector as its icon value.
                if(name.equalsIgnoreCase("cmccwm.mobilemusic.database.default.online.playlist.favorite")){
                    name = getText(R.string.playlist_myfav_common).toString();
                    addRow(list, 0, name, info);
                }
                else if (name.equalsIgnoreCase("cmccwm.mobilemusic.database.default.online.playlist.recent.play")) {
                	name = getText(R.string.playlist_recent_play_common).toString();
                	addRow(list, 0, name, info);
				}
                else{
                    addRow(list, R.drawable.list_cell_button_delete_selector, name, info);
                }
            }
                   
            // set create played list num
            createdPlaylistNum = localCreateOlPlayList.size()-DEFAULT_ONLINE_PLAYLIST_NUMBER;
            // set up create button
            if (this.getListView().getFooterViewsCount() < 1) {
            	// Adds the footer only once; without the count check each refresh would append
            	// another create button.
            	this.getListView().addFooterView(mFooterView);
			}
            // A new adapter over the fresh rows replaces the old one on every refresh.
            MySimpleAdapter adapter = new MySimpleAdapter(this, list, R.layout.list_cell_my_migu_my_collect,from,to);
            // Chooses the animated setter of AnimationListActivity; every caller in this class
            // passes false.
            if (animation) {
				setAnimationListAdapter(adapter);
			} else {
				setListAdapter(adapter);
			}
            logger.v("refreshUI() ---> Exit");
            return;
        }
    }
	
	/**
	 * Appends one row map with keys name and info; the icon key is stored only for a non-zero
	 * resource id, so the default playlists carry none.
	 */
	private void addRow(List<Map<String,Object>> list, int resid, String name, String info){
		logger.v("addRow() ---> Enter");
		
        Map<String,Object> map = new HashMap<String,Object>();
        if (resid != 0) {
            map.put("icon", resid);
        }
        
        map.put("name", name);
        map.put("info", info);
        list.add(map);
        
        logger.v("addRow() ---> Exit");
    } 
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) { 

	   logger.v("onListItemClick() ---> Enter");
        
       super.onListItemClick(l, v, position, id);        
        
        // put extra on the intent to transfer the list position
       Intent intent = new Intent(this, MyMiGuMyCollectDetailActivity.class);
       
       // The detail screen opens only when the position indexes a stored playlist (not for the
       // footer row), as it reads the extra as an index into getAllPlaylists(0), so both screens
       // depend on the same ordering.
       if (position < createdPlaylistNum+DEFAULT_ONLINE_PLAYLIST_NUMBER) {
    	   intent.putExtra("cmccwm.mobilemusic.ui.activity.online.onlinemusicplaylistcontentactivity.playlist.pos", position);
    	   this.startActivity(intent);
       }
       
       logger.v("onListItemClick() ---> Exit");
    }
    
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      logger.v("onCreateOptionsMenu() ---> Enter");
	  logger.v("onCreateOptionsMenu() ---> Exit");
	  return super.onCreateOptionsMenu(menu);
  } 
  
  /**
   * Builds the create dialog around an EditText. While it is open the list's vertical scroll bar
   * is off, and both buttons turn it back on. A name is refused when empty, when it equals either
   * localized default title, or when getPlaylistByName already finds it; otherwise the playlist is
   * created and the list is reloaded.
   */
  private void CreatePlayList() {
      View mCreatePlaylist = getLayoutInflater().inflate(R.layout.activity_my_migu_music_create_playlist_layout, null);
      final EditText et = (EditText)mCreatePlaylist.findViewById(R.id.new_playlist);
      // TextKeyListener makes the field accept typed text; selectAll then selects whatever text
      // the inflated layout put there.
      et.setKeyListener(TextKeyListener.getInstance());
      et.selectAll();
      et.setBackgroundResource(R.drawable.login_edittext_input_selector);
      ((ListView) findViewById(android.R.id.list)).setVerticalScrollBarEnabled(false);
      
      // Built on the parent activity's context and stored in mCurrentDialog so refreshUI and the
      // cancel button can close it.
      mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleView(
    		  this.getParent(), 
    		  getText(R.string.create_play_list_playlist_activity), 
    		  null, 
    		  mCreatePlaylist, 
    		  new View.OnClickListener() {
                  public void onClick(View v) {
                      String name = et.getText().toString();
                      ((ListView) findViewById(android.R.id.list)).setVerticalScrollBarEnabled(true); // re-enable the scroll bar
                      if ((name != null) && (! name.equals(""))) {
                    	  // Names equal to the localized favorite or recent titles get the
                    	  // duplicate message, since those titles already label the default
                    	  // playlists in the list.
                    	  if (! (name.equals(getString(R.string.playlist_myfav_common)) 
                    			  || name.equals(getString(R.string.playlist_recent_play_common)))) {
    	                      if(mDBController.getPlaylistByName(name, 0) != null){
    	                    	  Toast.makeText(MyMiGuMyCollectActivity.this, R.string.duplicate_playlist_edit_playlist_activity, Toast.LENGTH_SHORT).show();
    	                      }
    	                      else {
    	                    	  mDBController.createPlaylist(name, 0);
    	                    	  
    	                    	  //add new list to the posion:createdPlaylistNum+DEFAULT_ONLINE_PLAYLIST_NUMBER
    	                    	  createdPlaylistNum++;
    	                    	  // refreshUI reloads the list, recounts the playlists from the
    	                    	  // new size and dismisses this dialog through mCurrentDialog.
    	                    	  refreshUI(false);
    	                    	  Toast.makeText(MyMiGuMyCollectActivity.this, getString(R.string.playlist_create_successfully_playlist_activity, name), Toast.LENGTH_SHORT).show();
    	                      }
                    	  }
                    	  else {
  	                          Toast.makeText(MyMiGuMyCollectActivity.this, R.string.duplicate_playlist_edit_playlist_activity, Toast.LENGTH_SHORT).show();
						}                      
                      }
                      else {
                          Toast.makeText(MyMiGuMyCollectActivity.this, R.string.invalid_playlist_name_playlist_activity, Toast.LENGTH_SHORT).show();
                      }
                  }
              },
              new View.OnClickListener() {
                  public void onClick(View v) {
                      ((ListView) findViewById(android.R.id.list)).setVerticalScrollBarEnabled(true); // re-enable the scroll bar
                      // Cancel only closes the dialog; nothing is written to the database.
                      if (mCurrentDialog != null) {
                    	  mCurrentDialog.dismiss();
                    	  mCurrentDialog = null;
                      }
                  }
              }
      );
  }
  
  @Override 
  public boolean onOptionsItemSelected(MenuItem item) {
      logger.v("onOptionsItemSelected() ---> Enter");
      logger.v("onOptionsItemSelected() ---> Exit");
      return super.onOptionsItemSelected(item);
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
      logger.v("onContextItemSelected() ---> Enter");
      switch (item.getItemId()) {
	      case CONTEXT_MENU_UPLOAD_PLAYLIST:{
	    	  showAskUploadDialog();
	    	  break;
	      }
	      case CONTEXT_MENU_DOWNLOAD_PLAYLIST:{
	    	  showAskDownloadDialog();
	    	  break;
	      }
	      // Uses the row saved by the context-menu listener, which added this item only for a
	      // deletable row.
	      case CONTEXT_MENU_DELETE_PLAYLIST:{
	    	  showAskDeleteListDialog(mLongPressSltItem);
	    	  break;
	      }
      }
      logger.v("onContextItemSelected() ---> Exit");
      return super.onContextItemSelected(item);
  }
  
  private void showAskUploadDialog() {

  }
  
  private void showAskDownloadDialog() {

  }
  
  /**
   * Confirmation for deleting the playlist at the given row. On confirm the name is read before
   * DeletePlaylist, because DeletePlaylist reloads localCreateOlPlayList and the same index may
   * then hold another playlist or lie past the end. The reload also dismisses this dialog through
   * mCurrentDialog.
   */
  private void showAskDeleteListDialog(final int mPressSltItemId) {
	  logger.v("showAskDeleteListDialog() ---> Enter");
	  mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(
	  			this.getParent(),
	  			getText(R.string.title_confirm_delete_playlist_activity),
	  			getText(R.string.confirm_delete_list_playlist_activity),
	  			new View.OnClickListener() {
	
	  				@Override
	  				public void onClick(View view) {
	  					String playlist_name = localCreateOlPlayList.get(mPressSltItemId).mName;
	
		  				DeletePlaylist(mPressSltItemId);
		  				Toast.makeText(MyMiGuMyCollectActivity.this, 
		  						MyMiGuMyCollectActivity.this.getString(R.string.playlist_delete_successfully_playlist_activity,playlist_name),
		  						Toast.LENGTH_SHORT).show();
	  				}
	  			},
	  			new View.OnClickListener() {
	  		
	  				public void onClick(View v) {
	  					if(mCurrentDialog != null){
	  						mCurrentDialog.dismiss();
	  						mCurrentDialog = null;
	  					}
	  				}
	  			}
	  			);
	  logger.v("showAskDeleteListDialog() ---> Exit");
  }
  
  private void DeletePlaylist(int mPressSltItemId) {
	  logger.v("DeletePlaylist() ---> Enter");
	  // Deletes by the playlist's external id rather than by name or row, then reloads so rows and
	  // createdPlaylistNum match the database again.
	  mDBController.deletePlaylist(localCreateOlPlayList.get(mPressSltItemId).mExternalId, 0);
	  refreshUI(false);
	  logger.v("DeletePlaylist() ---> Enter");
  }
  
  @Override
  public void handleSystemEvent(Message msg) {
	  logger.v("handleSystemEvent() ---> Enter");
	  // Only event 22 is acted on, by finishing this screen.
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
  
  /**
   * A message with what BUTTON_DELETE and the row index in arg1 opens the same delete confirmation
   * as the context menu.
   */
  private Handler mHandler = new Handler() {
      @Override
      public void handleMessage(android.os.Message msg) {
          super.handleMessage(msg);
          switch (msg.what) {
              case BUTTON_DELETE: {
            	  showAskDeleteListDialog(msg.arg1);
                  break;
              }
              default: {
                  break;
              }
          }
      };
  };

  /**
   * getView defers to SimpleAdapter, so rows bind exactly as the from and to arrays map them.
   */
  class MySimpleAdapter extends SimpleAdapter{
      
      public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, 
              String[] from, int[] to){
          super(context, data, resource, from, to);
      }
      
      @Override
      public View getView(int position, View convertView, ViewGroup parent){
          return super.getView(position, convertView, parent);
      }
  }
  
}
