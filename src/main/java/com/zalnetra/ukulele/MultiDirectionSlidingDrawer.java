package com.zalnetra.ukulele;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Menu drawer: the handle view and the content view named by the handle and content attributes,
 * the content below the handle. A tap on the handle opens or closes it. No drag.
 */
public class MultiDirectionSlidingDrawer extends LinearLayout {
	private final int handleId;
	private final int contentId;
	private View content;
	private boolean opened;

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		TypedArray a = context.obtainStyledAttributes(attrs, AttributeIds.StyleableIds.MultiDirectionSlidingDrawer);
		handleId = a.getResourceId(AttributeIds.StyleableIds.MultiDirectionSlidingDrawer_handle, 0);
		contentId = a.getResourceId(AttributeIds.StyleableIds.MultiDirectionSlidingDrawer_content, 0);
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		content = findViewById(contentId);
		content.setVisibility(GONE);
		findViewById(handleId).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
	}

	public void toggle() {
		if (opened) {
			close();
		} else {
			opened = true;
			content.setVisibility(VISIBLE);
		}
	}

	public void close() {
		opened = false;
		content.setVisibility(GONE);
	}

	public boolean isOpened() {
		return opened;
	}
}
