package org.lordatec.dcs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * A ViewFlipper that survives the platform fault where onDetachedFromWindow throws
 * IllegalArgumentException for its receiver that is no longer registered.
 */
public class ViewFlipperBugLess extends ViewFlipper {

	public ViewFlipperBugLess(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			// Detaching failed partway, so flipping is stopped here to keep further flips from
			// running on a view that has left its window.
			stopFlipping();
		}
	}
}
