/*
 * Wraps a PopupWindow that dismisses itself when touched outside. Callers must call setContentView
 * before show, which then applies a background, wrap-content sizing and the touch and focus flags.
 */
package com.pelverix.android;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

class BasePopup {
	protected PopupWindow popupWindow;
	protected Drawable background = null;
	protected WindowManager windowManager;
	protected Context context;
	protected View contentView;

	public BasePopup(Context context) {
		this.context = context;
		this.popupWindow = new PopupWindow(context);

		// Outside taps reach PopupTouchListener, which dismisses the window.
		this.popupWindow.setTouchInterceptor(new PopupTouchListener(this));

		this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	// Prepares the popup window for display
	protected final void show () {
		// Despite its name, show only configures the window and makes no call that puts it on
		// screen.
		if (this.contentView == null)
			throw new IllegalStateException("setContentView was not called with a view to display.");

		// An empty BitmapDrawable is used when no background was set, so the window always has a
		// background drawable.
		if (this.background == null)
			this.popupWindow.setBackgroundDrawable(new BitmapDrawable(this.context.getResources()));
		else
			this.popupWindow.setBackgroundDrawable(this.background);

		this.popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.popupWindow.setTouchable(true);
		this.popupWindow.setFocusable(true);
		this.popupWindow.setOutsideTouchable(true);

		this.popupWindow.setContentView(this.contentView);
	}

	public final void setContentView(View contentView) {
		this.contentView = contentView;
		this.popupWindow.setContentView(contentView);
	}

	public final void dismiss() {
		this.popupWindow.dismiss();
	}

	protected void onDismiss() {}

}
