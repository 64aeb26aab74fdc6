/*
 * FrameLayout that shows a drawable inside the thumbnail_view_frame layout; the one-argument
 * constructor leaves it empty.
 */
package app.filter;

import com.caldaro.oishare.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ThumbnailFrameView extends FrameLayout {
    public ThumbnailFrameView(Context context) {
        super(context);
    }

    public ThumbnailFrameView(Context context, int frameDrawable) {
        this(context);
        // Inflating with a null parent drops the root's layout_ attributes, so addView gives it
        // FrameLayout's default parameters.
        View view = ((LayoutInflater)this.getContext().getSystemService("layout_inflater")).inflate(R.layout.thumbnail_view_frame, null);
        ((ImageView)view.findViewById(R.id.thumbnail_frame)).setImageResource(frameDrawable);
        this.addView(view);
    }
}
