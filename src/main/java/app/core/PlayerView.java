/*
 * A VideoView fixed to the pixel size passed at construction.
 */
package app.core;

import android.content.Context;
import android.widget.VideoView;

/**
 * VideoView that always measures to the size it is given, so the video covers the whole screen.
 */
final class PlayerView extends VideoView
{
	private int width;
	private int height;

	PlayerView(Context context, int width, int height)
	{
		super(context);
		this.width = width;
		this.height = height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The parent's measure specs and the video's aspect ratio are both ignored, so the picture
		// is stretched to fill this size.
		setMeasuredDimension(width, height);
	}
}
