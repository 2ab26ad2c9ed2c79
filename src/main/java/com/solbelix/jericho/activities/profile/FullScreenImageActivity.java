package com.solbelix.jericho.activities.profile;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.solbelix.jericho.R;

/**
 * Shows the picture at the "url" extra (a challenge image or a profile picture) over the whole
 * screen. Back closes it.
 */
public class FullScreenImageActivity extends Activity {

    public static final String TAG = "FullScreenImageActivity";
    public static final String KEY_URL = "url";

    private ImageView mImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_full_screen_image);

        mImage = (ImageView) findViewById(R.id.image);

        String url = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString(KEY_URL);
        }

        // Without a url the screen stays empty; Back still closes it.
        if (url != null) {
            ImageAware imageAware = new ImageViewAware(mImage, false);
            ImageLoader.getInstance().displayImage(url, imageAware);
        }
    }
}
