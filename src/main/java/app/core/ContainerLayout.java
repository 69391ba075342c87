/*
 * Positions child views in a RelativeLayout by fractions of the container's pixel size, which is
 * held in width and height.
 */
package app.core;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that places its children by fractions of its own width and height.
 */
public class ContainerLayout extends RelativeLayout
{
	// A position of CENTER centres the child on that axis.
	public static final double CENTER = -1.0;
	// in pixel size
	public int width;
	/**
	 * Both stay 0 until setFullScreen or a subclass sets them, and every params built before then
	 * come out 0 by 0 at the origin.
	 */
	public int height;

	public ContainerLayout(Context context)
	{
		super(context);
	}

	/**
	 * Sizes the container to the whole screen.
	 */
	public final void setFullScreen()
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		width = dm.widthPixels;
		height = dm.heightPixels;
	}

	/**
	 * Layout params for a child at x, y of size w, h, all fractions of this container.
	 */
	public final RelativeLayout.LayoutParams createLayoutParams(double x, double y, double w, double h)
	{
		if (x == CENTER) x = (1.0 - w) / 2.0;
		if (y == CENTER) y = (1.0 - h) / 2.0;
		// Example: width 1920, x CENTER and w 0.1 give x 0.45, so the child is 192 px wide with a
		// left margin of 864 px.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(w * width), (int)(h * height));
		lp.setMargins((int)(x * width), (int)(y * height), 0, 0);
		return lp;
	}

	public void setLayoutParams(RelativeLayout.LayoutParams lp)
	{
		super.setLayoutParams(lp);
	}
}
