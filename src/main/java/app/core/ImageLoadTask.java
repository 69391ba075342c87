/*
 * Downloads an image from a URL string and shows it in an ImageView. doInBackground expects the
 * URL at index 0 and the target view at index 1, decodes the stream and posts the bitmap to the
 * view.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

final class ImageLoadTask extends AsyncTask {
	public ImageLoadTask() {
	}

	@Override
	protected final Object doInBackground(Object... params) {
		String picLoc = (String) params[0];
		ImageView targetView = (ImageView) params[1];
		try {
			InputStream stream = new URL(picLoc).openStream();
			Bitmap img = null;
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// A sample size of 2 keeps every second pixel in each direction, so a 1000x800 image
			// decodes as 500x400.
			opt.inSampleSize = 2;
			img = BitmapFactory.decodeStream(stream, null, opt);
			stream.close();
			// Views are touched on the UI thread only.
			Bitmap shown = img;
			targetView.post(() -> targetView.setImageBitmap(shown));
		} catch (Exception ex) {
			// Any failure is only printed, so the view keeps its old image.
			ex.printStackTrace();
		}
		return null;
	}
}
