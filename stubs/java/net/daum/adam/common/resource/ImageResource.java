// Stand-in for the ad SDK's built-in images: a plain close-button bitmap, one dark grey square.
package net.daum.adam.common.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

public enum ImageResource {
	CLOSE_BUTTON;

	public Bitmap getBitmap(Context context) {
		int size = (int) (50 * context.getResources().getDisplayMetrics().density);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.DKGRAY);
		return bitmap;
	}
}
