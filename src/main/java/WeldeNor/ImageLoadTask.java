/*
 * Downloads the image at a URL on a background thread, then sets the decoded bitmap on the given
 * view on the UI thread. Any exception makes doInBackground log it and return null, and
 * onPostExecute skips null.
 */
package WeldeNor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/** Loads the image at url off the UI thread, then shows it in the view.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

	private String url;
	private ImageView imageView;

	public ImageLoadTask(String url, ImageView imageView) {
		this.url = url;
		this.imageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		try {
			InputStream in = new URL(url).openStream();
			// BitmapFactory.decodeStream returns null for bytes it cannot decode, so undecodable
			// data also leaves the view unchanged.
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			return bmp;
		} catch (Exception e) {
			Log.e("IMAGELOADTASK", e.toString());
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// A failed load leaves the previous image in place.
		if (result != null)
			imageView.setImageBitmap(result);
	}
}
