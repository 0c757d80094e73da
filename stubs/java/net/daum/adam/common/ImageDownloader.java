// Stand-in for the ad SDK's image downloader: fetches the picture off the main thread and reports
// to its handler with what 2 and the Bitmap, or what 1 when it fails; the data carries "uri".
package net.daum.adam.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.net.URL;

public class ImageDownloader {
	private final Handler handler;

	public ImageDownloader(Handler handler) {
		this.handler = handler;
	}

	public void download(final String uri) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage(1);
				try {
					InputStream in = new URL(uri).openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					if (bitmap != null) {
						msg.what = 2;
						msg.obj = bitmap;
					}
				} catch (Exception e) {
					// reported as a failure
				}
				msg.getData().putString("uri", uri);
				handler.sendMessage(msg);
			}
		}, "ImageDownloader").start();
	}
}
