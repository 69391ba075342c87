/*
 * An episode tile made of a frame picture and a centred number, the episode's position counting
 * from 1. A click opens VideoActivity with the topic and index as string extras. setLayoutParams
 * copies the given pixel size into width and height before sizing the children, so both fill the
 * tile.
 */
package app.core;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Focusable episode tile: a frame and the episode's number. A click plays entry index of the topic.
 */
public final class SelectionItemView extends ContainerLayout implements View.OnClickListener {
    PicImageView frameView;
    private TextView numberView;
    private String topic;
    private int index;
    public SelectionItemView(MainActivity activity, String appTopic, int index) {
        super(activity);
        topic = appTopic;
        this.index = index;
        setFocusable(true);
        frameView = new PicImageView(activity, "xiangkuang.png");
        addView(frameView);
        numberView = new TextView(activity);
        // Example: index 0 shows "1".
        numberView.setText(String.valueOf(index + 1));
        numberView.setTextSize(40);
        numberView.setTextColor(0xffffffff);
        numberView.setGravity(Gravity.CENTER);
        addView(numberView);
        setOnFocusChangeListener(new SelectionFocusListener(this));
        setOnClickListener(this);
    }
    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(getContext(), VideoActivity.class);
        intent.putExtra("tid", topic);
        // Passed as text, so the player reads it as a string, and the tests build their intents
        // the same way.
        intent.putExtra("index", String.valueOf(index));
        getContext().startActivity(intent);
    }
    @Override
    public final void setLayoutParams(RelativeLayout.LayoutParams lp) {
        super.setLayoutParams(lp);
        width = lp.width;
        height = lp.height;
        // These need the width and height set just above; placed before them, both children would
        // be 0 by 0.
        frameView.setLayoutParams(createLayoutParams(0.0, 0.0, 1.0, 1.0));
        numberView.setLayoutParams(createLayoutParams(0.0, 0.0, 1.0, 1.0));
    }
}
