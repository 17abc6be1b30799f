/*
 * Each download call gets its own thread, which decodes the whole response into one Bitmap and
 * posts the view update to the main looper, the only thread allowed to touch views; nothing orders
 * two calls for the same view, so whichever bitmap is posted last stays.
 */
package com.cydaza.crossshock;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

// 아이콘을 백그라운드에서 받아 UI 스레드에서 ImageView 에 넣습니다. 실패하면 그대로 둡니다.
public class ImageDownloader {

	public void download(final String url, final ImageView imageView)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try (InputStream in = new URL(url).openStream()) {
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					// decodeStream gives null for bytes that are no image, such as an error page.
					if (bitmap == null)
						return;
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							imageView.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
					Log.d(CrossShockAD.TAG, "ERROR download " + url);
				}
			}
		}).start();
	}
}
