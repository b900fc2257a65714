/*
 * Wraps a PopupWindow that sizes itself to its content, takes focus and closes when the user
 * touches outside it. A caller sets a content view and optionally a background, then calls show,
 * which runs the prepare hook and applies the window settings. When no background is set, an empty
 * BitmapDrawable is used.
 */
package app.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class DropdownPopup {

	public PopupWindow popupWindow;
	public View contentView;
	public Drawable background = null;
	public WindowManager windowManager;

	public DropdownPopup(Context context) {
		popupWindow = new PopupWindow(context);

		// Outside touches are consumed and dismiss the popup; every other event returns false so
		// the window handles it normally.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					return true;
				}

				return false;
			}
		});

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Empty hook that show calls before configuring the window; subclasses can override it to fill
	 * in contentView.
	 */
	public void prepare() {}

	public void dismiss() {
		popupWindow.dismiss();
	}

	public void show() {
		// show needs a content view first, so setContentView must be called before it.
		if (contentView == null) { throw new IllegalStateException(
				"setContentView was not called with a view to display."); }

		prepare();

		if (background == null) {
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		} else {
			popupWindow.setBackgroundDrawable(background);
		}

		popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);

		popupWindow.setContentView(contentView);
	}

	public void setContentView(View contentView) {
		this.contentView = contentView;
		popupWindow.setContentView(contentView);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
		popupWindow.setOnDismissListener(onDismissListener);
	}

}
