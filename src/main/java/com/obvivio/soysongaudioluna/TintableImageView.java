/*
 * An ImageView that tints its image with a color filter taken from a ColorStateList in the
 * tintColor attribute. Both constructors load the attribute and apply the tint.
 * drawableStateChanged applies it again for stateful lists, so states such as pressed can change
 * the color.
 */
package com.obvivio.soysongaudioluna;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that allows the image tint to be changed.
 */
public class TintableImageView extends ImageView{
	private ColorStateList tintList;
	/**
	 * SRC_IN keeps the image's alpha and replaces its color with the tint.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;


	public TintableImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		loadTintAttributes(context, attrs, 0);
	}


	public TintableImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		loadTintAttributes(context, attrs, defStyle);
	}


	/**
	 * Uses transparent when no state in the list matches the current drawable state.
	 */
	private void applyTint() {
		if (tintList != null)
			setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
	}


	private void loadTintAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
		// With no context the tint list stays null and no filter is set.
		if (context == null)
			return;

		try {
			final TintTypedArray array = TintTypedArray.obtainStyledAttributes(
															context,
															attrs,
															R.styleable.TintableImageView,
															defStyle, 0);

			// A resource reference is resolved through AppCompatResources; a result of 0 means the
			// attribute is missing or a literal color, so it is read directly.
			final int tintResId = array.getResourceId(R.styleable.TintableImageView_tintColor, 0);

			this.tintList =
				tintResId != 0
					? AppCompatResources.getColorStateList(context, tintResId)
					: array.getColorStateList(R.styleable.TintableImageView_tintColor);
			array.recycle();

			// Runs after recycle, since applyTint reads only the stored list.
			applyTint();
		}
		catch (Resources.NotFoundException e) {
		}
	}


	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A stateless list gives the same color in every state, so reapplying it would change
		// nothing.
		if (tintList != null && tintList.isStateful())
			applyTint();
	}
}
