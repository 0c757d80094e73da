// Stand-in for the ad SDK's launch handler of storePicture: for the URI it is handed, it opens the
// save-image dialog (ImageSaveHandler) and downloads the picture into it (ImageDownloader).
package net.daum.adam.publisher.impl.mraid;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import net.daum.adam.common.ImageDownloader;

final class BrowserLaunchHandler extends Handler {
	private final MraidController viewController;
	private final Bundle extras;

	BrowserLaunchHandler(MraidController viewController, Bundle extras) {
		this.viewController = viewController;
		this.extras = extras;
	}

	@Override
	public void handleMessage(Message msg) {
		ImageSaveHandler saveHandler = new ImageSaveHandler(viewController, extras);
		new ImageDownloader(saveHandler).download(msg.getData().getString("uri"));
	}
}
