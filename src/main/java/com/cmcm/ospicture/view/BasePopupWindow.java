package com.cmcm.ospicture.view;

import android.widget.PopupWindow;

/**
 * Base of the app's popup windows.
 */
public class BasePopupWindow extends PopupWindow {
}
