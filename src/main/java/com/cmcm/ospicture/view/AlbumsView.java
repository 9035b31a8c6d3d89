/*
 * An ImageView subclass that adds no behaviour; its constructor only passes the layout attributes
 * up.
 */
package com.cmcm.ospicture.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The camera screen's gallery button.
 */
public class AlbumsView extends ImageView {

    public AlbumsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
