/*
 * A popup that turns taps on its share and back buttons into ClickID values for one listener.
 * Dismissal sends UNKNOWN and then drops the listener. The listener therefore hears at most one
 * dismissal and receives no clicks after it.
 */
package com.cmcm.ospicture.share;

import android.view.View;
import android.widget.PopupWindow;

import com.cmcm.ospicture.R;
import com.cmcm.ospicture.view.BasePopupWindow;

public class SharePopupWindow extends BasePopupWindow implements View.OnClickListener, PopupWindow.OnDismissListener {
    private ClickListener listener;

    public interface ClickListener {
        public void onClicked(ClickID id);
    }

    /**
     * UNKNOWN is sent only from onDismiss, and CLOSE is sent for the back button.
     */
    public enum ClickID {
        UNKNOWN,
        CLOSE,
        FACEBOOK,
        INSTAGRAM,
        TWITTER,
        MORE
    }

    @Override
    public void onDismiss() {
        if (listener != null) {
            listener.onClicked(ClickID.UNKNOWN);
            listener = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Views with other ids are ignored, and each button reaches the listener only while one is
        // set.
        switch (v.getId()) {
            case R.id.facebook: {
                if (listener != null) {
                    listener.onClicked(ClickID.FACEBOOK);
                }
                break;
            }
            case R.id.instagram: {
                if (listener != null) {
                    listener.onClicked(ClickID.INSTAGRAM);
                }
                break;
            }
            case R.id.twitter: {
                if (listener != null) {
                    listener.onClicked(ClickID.TWITTER);
                }
                break;
            }
            case R.id.more: {
                if (listener != null) {
                    listener.onClicked(ClickID.MORE);
                }
                break;
            }
            case R.id.back: {
                if (listener != null) {
                    listener.onClicked(ClickID.CLOSE);
                }
                break;
            }
        }

    }

}
