/*
 * Focusable tile that shows the current play-mode icon, named videoplaytype_<mode>.png from
 * PlayMode.get, over a hidden click frame. Focus and click handling are passed to
 * PlayTypeFocusListener and PlayTypeClickListener.
 */
package app.core;

import android.content.Context;
import android.widget.RelativeLayout;

public final class PlayTypeView extends ContainerLayout {
    PicImageView clickOverlay;
    PicImageView typeIcon;
    public PlayTypeView(Context context) {
        super(context);
        setFocusable(true);
        clickOverlay = new PicImageView(context, "xiangkuang_click.png");
        // The frame starts hidden; it is added first so the icon draws above it.
        clickOverlay.setVisibility(GONE);
        addView(clickOverlay);
        typeIcon = new PicImageView(context, "videoplaytype_" + PlayMode.get(context) + ".png");
        addView(typeIcon);
        setOnFocusChangeListener(new PlayTypeFocusListener(this));
        setOnClickListener(new PlayTypeClickListener(this, context));
    }
    @Override
    public final void setLayoutParams(RelativeLayout.LayoutParams lp) {
        super.setLayoutParams(lp);
        // The new size is recorded before the children are laid out with fractional positions: the
        // frame spans the full tile and the icon is inset.
        width = lp.width;
        height = lp.height;
        clickOverlay.setLayoutParams(createLayoutParams(0.0, 0.0, 1.0, 1.0));
        typeIcon.setLayoutParams(createLayoutParams(0.045, 0.065, 0.89, 0.85));
    }
}
