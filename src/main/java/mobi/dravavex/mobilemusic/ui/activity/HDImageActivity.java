/*
 * Shows one image full screen with no title bar, loaded from the URL in the launching intent's
 * "image_url" extra. It closes itself when the left button view is tapped or when the
 * application's shared controller delivers system event 22. The listener is added to the
 * controller in onCreate and removed in onDestroy, so it stays registered for the activity's whole
 * life.
 */
package mobi.dravavex.mobilemusic.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.cylevia.lib.Controller;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.system.SystemEventListener;
import com.cylevia.lib.util.MyLogger;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.view.RemoteImageView;

public class HDImageActivity extends Activity implements SystemEventListener {
    private static final MyLogger logger = MyLogger.getLogger("HDImageActivity");

    private RemoteImageView mHDImageView;
    private String mHDImageUrl;
    private ImageView mImgBtnLeft;

    private Controller mController = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.v("onCreate() ---> Enter");
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because Android throws once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_hd_image_layout);

        mHDImageView = (RemoteImageView) findViewById(R.id.image_view);
        mImgBtnLeft = (ImageView) findViewById(R.id.btn_left);
        mImgBtnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mController = ((MobileMusicApplication)(getApplication())).getController();
        // When the extra is absent the view gets no URL, so no image is loaded.
        mHDImageUrl = getIntent().getStringExtra("image_url");
        if (mHDImageUrl != null) {
            mHDImageView.setImageUrl(mHDImageUrl);
        }
        // Registering for code 22 routes those messages to handleSystemEvent, and the removal in
        // onDestroy keeps the controller from holding a destroyed activity.
        mController.addSystemEventListener(22, this);

        logger.v("onCreate() ---> Exit");
    }

    @Override
    public void onResume() {
        logger.v("onResume() ---> Enter");
        super.onResume();
        logger.v("onResume() ---> Exit");
    }

    @Override
    public void onPause() {
        logger.v("onPause() ---> Enter");
        super.onPause();
        logger.v("onPause() ---> Exit");
    }

    @Override
    public void onDestroy() {
        logger.v("onDestroy() ---> Enter");
        super.onDestroy();

        mController.removeSystemEventListener(22, this);

        logger.v("onDestroy() ---> Exit");
    }

    @Override
    public void handleSystemEvent(Message msg) {
        logger.v("handleSystemEvent() ---> Enter");
        // Only what == 22 finishes the activity, and any other code passes through with no effect.
        switch (msg.what) {
            case 22:
                finish();
                break;
            default:
                break;
        }

        logger.v("handleSystemEvent() ---> Exit");
    }
}
