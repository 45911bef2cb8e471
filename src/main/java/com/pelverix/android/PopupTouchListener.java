/*
 * Dismisses the owning popup when a touch lands outside it and consumes that event; all other
 * touches return false, so the window handles them.
 */
package com.pelverix.android;

import android.view.MotionEvent;
import android.view.View;

final class PopupTouchListener implements View.OnTouchListener {
	
	final BasePopup popup;

	PopupTouchListener(BasePopup basePopup) {
		popup = basePopup;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean consumed = false;
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			popup.popupWindow.dismiss();
			consumed = true;  
		}
		return consumed;
	}
}
