/*
 * Adds no behaviour to ImageView; its two constructors serve creation in code and inflation from
 * layout XML.
 */
package org.ralvetra.podcast;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView the layouts tint through android:tint, which ImageView applies itself. */
public class TintableImageView extends ImageView {
    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
