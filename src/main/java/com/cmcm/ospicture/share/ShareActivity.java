/*
 * A full-screen activity that shows the blurred result bitmap from BlurPhotoHolder and routes
 * button taps to share helpers. Each tap is followed by an analytics event coded 1 to 4 for
 * Instagram, Facebook, Twitter and more, and 5 for back. The "photoPath" intent extra is passed
 * unchanged to the helpers, and the errors they report become toasts. On destroy the activity
 * calls release on the shared holder.
 */
package com.cmcm.ospicture.share;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.cmcm.ospicture.BlurPhotoHolder;
import com.cmcm.ospicture.R;
import com.cmcm.ospicture.util.Analytics;

public class ShareActivity extends AppCompatActivity implements View.OnClickListener {
    String photoPath;

    ShareBase.ShareListener shareListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags are set before setContentView so the screen is laid out full-screen
        // from the start.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        photoPath = getIntent().getStringExtra("photoPath");
        ImageView imageView = (ImageView) this.findViewById(R.id.image);
        // The preview shows the holder's bitmap, not the file at photoPath.
        imageView.setImageBitmap(BlurPhotoHolder.getInstance().getResultBitmap());

        // Success is ignored, and each error code produces a toast.
        shareListener = new ShareBase.ShareListener() {
            @Override
            public void onShareSuccess() {

            }

            @Override
            public void onShareError(String name, int errorCode) {
                // Code 2 is sent when the target cannot show its share dialog; FacebookShareHelper
                // sends it when ShareDialog.canShow is false. Any other code gets the generic
                // message.
                if (errorCode == 2) {
                    Toast.makeText(getApplicationContext(), "Please install " + name + " and try again !", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Share error,try again \uff01", Toast.LENGTH_SHORT).show();
                }
            }
        };

        findViewById(R.id.instagram).setOnClickListener(this);
        findViewById(R.id.facebook).setOnClickListener(this);
        findViewById(R.id.twitter).setOnClickListener(this);
        findViewById(R.id.more).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.instagram: {
                // Analytics is logged whether or not the helper actually shared or reported an
                // error.
                InstagramShare.shareToInstagram(photoPath, this, shareListener);
                Analytics.logThirdShareClick(this, "1");
                break;
            }
            case R.id.facebook: {
                FacebookShareHelper.shareToFacebook(photoPath, this, shareListener);
                Analytics.logThirdShareClick(this, "2");
                break;
            }
            case R.id.twitter: {
                TwitterShare.shareToTwitter(photoPath, this, shareListener);
                Analytics.logThirdShareClick(this, "3");
                break;
            }
            case R.id.more: {
                ShareBase.shareToMore(photoPath, this, shareListener);
                Analytics.logThirdShareClick(this, "4");
                break;
            }
            case R.id.back:
                Analytics.logThirdShareClick(this, "5");
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The holder is released before super.onDestroy, so code running after this point cannot
        // use the holder's result.
        BlurPhotoHolder.getInstance().release();
        super.onDestroy();
    }
}
