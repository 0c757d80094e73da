/*
 * Drives a save-image dialog from messages that an ImageDownloader posts back. The constructor
 * shows the dialog at once, with a progress message and a disabled save button. handleMessage then
 * switches on msg.what: 1 for a failed download, 2 for one that carries a Bitmap. On failure the
 * positive button becomes a retry that downloads the same uri again through this handler, up to a
 * limit, and on success it saves the bitmap to the device image store. Cancelling the dialog calls
 * the ad view's close listener while the controller is in the default state.
 */
package net.daum.adam.publisher.impl.mraid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import net.daum.adam.common.ImageDownloader;

import java.lang.ref.WeakReference;

final class ImageSaveHandler extends Handler {
	/**
	 * Held weakly so a pending download or an open dialog does not keep the controller alive; each
	 * callback re-reads it and stops if it was collected.
	 */
	private final WeakReference<MraidController> viewControllerRef;
	private final Context context;
	private final AlertDialog dialog;
	private final ImageView imageView;
	private FrameLayout frameLayout;
	private final Button positiveButton;
	private String completeMessage = "저장이 완료되었습니다.";
	private String failureMessage = "이미지 로드에 실패했습니다.\n다시 시도하시겠습니까?";
	private String progressMessage = "이미지를 내려받는 중입니다.\n잠시만 기다려주세요.";
	private String cancelMessage = "이미지를 내려받을 수 없습니다.";
	private String dialogTitle = "이미지 저장하기";
	private String saveButtonLabel = "저장하기";
	private String cancelButtonLabel = "취소";
	private String retryButtonLabel = "다시받기";
	/**
	 * Counts retry clicks; it is compared against 5 whenever a download fails.
	 */
	private int attemptCount = 0;

	public ImageSaveHandler(MraidController viewController, Bundle extras) {
		if (viewController == null) {
			throw new NullPointerException("MraidViewController cannot be null");
		} else {
			this.viewControllerRef = new WeakReference<MraidController>(viewController);
		}

		this.context = this.viewControllerRef.get().getContext();
		if (this.context == null) {
			throw new NullPointerException("Context cannot be null");
		}
		// Each text can be replaced by a value under a key of the same name in extras; a missing
		// or null value keeps the built-in default.
		if (extras != null) {
			if (extras.getString("completeMessage") != null) {
				this.completeMessage = extras.getString("completeMessage");
			}
			if (extras.getString("failureMessage") != null) {
				this.failureMessage = extras.getString("failureMessage");
			}
			if (extras.getString("progressMessage") != null) {
				this.progressMessage = extras.getString("progressMessage");
			}
			if (extras.getString("cancelMessage") != null) {
				this.cancelMessage = extras.getString("cancelMessage");
			}
			if (extras.getString("dialogTitle") != null) {
				this.dialogTitle = extras.getString("dialogTitle");
			}
			if (extras.getString("saveButtonLabel") != null) {
				this.saveButtonLabel = extras.getString("saveButtonLabel");
			}
			if (extras.getString("cancelButtonLabel") != null) {
				this.cancelButtonLabel = extras.getString("cancelButtonLabel");
			}
			if (extras.getString("retryButtonLabel") != null) {
				this.retryButtonLabel = extras.getString("retryButtonLabel");
			}
		}

		imageView = new ImageView(context);

		dialog = new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.stat_sys_download)
				.setTitle(this.dialogTitle)
				.setMessage(this.progressMessage)
				.setView(imageView)
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						MraidController viewController = viewControllerRef.get();
						if (viewController == null) return;
						if (viewController.getState().isDefault()) {
							if(viewController.getAdView().getOnCloseListener() != null) {
								viewController.getAdView().getOnCloseListener().onClose();
							}
						}
					}
				})
				.setPositiveButton(this.saveButtonLabel, null)
				.setNegativeButton(this.cancelButtonLabel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int id) {
								dialog.cancel();
							}
						}).show();

		// Read after show(), because the image view only gets a parent once the dialog's layout is
		// built; the success branch later walks up from this container.
		frameLayout = (FrameLayout) imageView.getParent();
		// getButton returns the button only after the dialog is shown, which is why this follows
		// show().
		positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		positiveButton.setEnabled(false);
	}

	/**
	 * State codes are 1 loaded, 0 downloading, -1 failed with retry and -2 out of retries. The
	 * button is disabled first, so only 1 and -1 leave it enabled.
	 */
	private void setDialogState(int state) {
		if (this.dialog == null || !this.dialog.isShowing()) {
			return;
		}

		this.positiveButton.setEnabled(false);
		switch (state) {
			case 1: // 다운로드 성공
				dialog.setIcon(android.R.drawable.ic_menu_gallery);
				dialog.setMessage(null);
				positiveButton.setEnabled(true);
				break;
			case 0: // 다운로드 진행 중
				dialog.setIcon(android.R.drawable.stat_sys_download);
				dialog.setMessage(this.progressMessage);
				positiveButton.setText(this.saveButtonLabel);
				break;
			case -1: // 다운로드 오류
				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setMessage(this.failureMessage);
				positiveButton.setEnabled(true);
				positiveButton.setText(this.retryButtonLabel);
				break;
			case -2: // 다운로드 최대 재시도 횟수 초과
				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setMessage(this.cancelMessage);
			default :
				break;
		}
	}

	public void handleMessage(Message msg) {
		MraidController viewController = this.viewControllerRef.get();
		if (msg.getData() == null || viewController == null	|| this.context == null) {
			return;
		}

		final String uri = msg.getData().getString("uri");

		if (!dialog.isShowing()) {
			return;
		}

		switch (msg.what) {
			case 1: {
				if (!dialog.isShowing()) {
					return;
				}
				// Example: the count starts at 0 and each retry click adds one. Failures seen at
				// counts 0 to 4 offer a retry, while a failure after the fifth retry (count 5)
				// shows the cancel message and leaves the button disabled.
				if(attemptCount < 5) {
					setDialogState(-1);
					positiveButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							attemptCount++;
							setDialogState(0);
							// A new downloader posts its result back to this same handler, so the
							// outcome comes in again through handleMessage.
							ImageDownloader connection = new ImageDownloader(ImageSaveHandler.this);
							connection.download(uri);
						}
					});
				} else {
					setDialogState(-2);
				}
			} break;
			case 2: {
				// A success message without a Bitmap in obj is ignored, leaving the dialog as it
				// was.
				if (!(msg.obj instanceof Bitmap)) break;

				setDialogState(1);

				final Bitmap bitmap = (Bitmap) msg.obj;

				imageView.setImageBitmap(bitmap);
				imageView.setAdjustViewBounds(true);

				try {
					// Hides the second child of the view two levels above the image's container;
					// if any level is missing, the NullPointerException is swallowed and the image
					// is still shown.
					ViewGroup vg1 = (ViewGroup) frameLayout.getParent();
					ViewGroup vg2 = (ViewGroup) vg1.getParent();
					if(vg2.getChildAt(1) != null) vg2.getChildAt(1).setVisibility(View.GONE);
				} catch(NullPointerException e) {}

				imageView.postInvalidate();

				positiveButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// insertImage returns null when the save fails, so the toast appears only
						// on success; the dialog is cancelled either way, which also runs the
						// cancel listener set in the constructor.
						if (MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, null, null) != null) {
							Toast.makeText(context,	completeMessage, Toast.LENGTH_SHORT).show();
						}
						dialog.cancel();
					}
				});
			} break;
		}
	}
}
