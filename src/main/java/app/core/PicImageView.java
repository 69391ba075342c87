/*
 * Loads a named asset image into an ImageView, downsampled if asked, and can swap to another asset
 * later through setPic.
 */
package app.core;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Shows a picture from assets, stretched over the view. The sample size decodes it smaller: 2 gives
 * half width and height.
 */
public final class PicImageView extends ImageView
{
	public String pic;
	private int sampleSize;

	public PicImageView(Context context, String name)
	{
		this(context, name, 1);
	}

	public PicImageView(Context context, String name, int sampleSize)
	{
		super(context);
		this.sampleSize = sampleSize;
		setScaleType(ScaleType.FIT_XY);
		setPic(name);
	}

	public final void setPic(String name)
	{
		// pic records the name even when loading fails, and an asset that cannot be opened leaves
		// the previous bitmap shown.
		pic = name;
		try
		{
			InputStream stream = getContext().getAssets().open(name);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Example: an 800 by 600 asset with sample size 2 decodes as 400 by 300.
			opt.inSampleSize = sampleSize;
			setImageBitmap(BitmapFactory.decodeStream(stream, null, opt));
			stream.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
