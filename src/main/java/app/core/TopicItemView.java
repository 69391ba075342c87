/*
 * Focusable tile for one topic: a frame picture under the topic's app picture, read from
 * pic/<topic>_topic_app.png. Focus handling goes to TopicFocusListener and click handling to
 * TopicClickListener, which is given the topic name.
 */
package app.core;

import android.widget.RelativeLayout;

public final class TopicItemView extends ContainerLayout {
    PicImageView picView;
    private String topic;
    private PicImageView appView;
    public final void setFocus() {
        // Focus goes to the frame picture, not to the tile itself.
        picView.requestFocus();
    }
    public TopicItemView(MainActivity activity, String appTopic) {
        super(activity);
        topic = appTopic;
        setFocusable(true);
        picView = new PicImageView(activity, "xiangkuang.png");
        addView(picView);
        appView = new PicImageView(activity, "pic/" + appTopic + "_topic_app.png", 2);
        addView(appView);
        setOnFocusChangeListener(new TopicFocusListener(this));
        setOnClickListener(new TopicClickListener(this, appTopic));
    }
    @Override
    public final void setLayoutParams(RelativeLayout.LayoutParams lp) {
        super.setLayoutParams(lp);
        // The size is stored before the children are laid out: the frame covers the whole tile and
        // the app picture is inset within it.
        width = lp.width;
        height = lp.height;
        picView.setLayoutParams(createLayoutParams(0.0, 0.0, 1.0, 1.0));
        appView.setLayoutParams(createLayoutParams(0.045, 0.065, 0.89, 0.85));
    }
}
