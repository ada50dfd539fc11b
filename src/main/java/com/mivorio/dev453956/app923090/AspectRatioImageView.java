package com.mivorio.dev453956.app923090;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes the image from its drawable's intrinsic aspect ratio. The available size can also be
 * capped by a fraction of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean useIntrinsicWidthRatio;
	private final boolean useIntrinsicHeightRatio;
	private final int ratioReferenceId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Attribute reads use fixed styleable indices. The width, height, reference and ratio values
	 * are fixed at construction and never re-read.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
			R.styleable.AspectRatioImageView,
			defStyle, 0);

		// ariv_flags is a bit mask: bit 1 enables the width-driven ratio, bit 2 the height-driven
		// ratio. Both set means the image fits inside both limits.
		this.useIntrinsicWidthRatio =
			((a.getInt(R.styleable.AspectRatioImageView_ariv_flags, 0) & 1) == 1);
		this.useIntrinsicHeightRatio =
			((a.getInt(R.styleable.AspectRatioImageView_ariv_flags, 0) & 2) == 2);

		// -1 means no reference view, which skips the ancestor cap entirely.
		this.ratioReferenceId = a.getResourceId(R.styleable.AspectRatioImageView_ariv_referenceId, -1);
		// Ratios default to 1.0. With both at 1.0 the reference view is ignored even if set.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ariv_widthRatio, 1.f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ariv_heightRatio, 1.f);
		a.recycle();
	}

	/**
	 * Measures to the drawable's aspect ratio. Without a drawable, a usable intrinsic size or any
	 * ratio flag, the default ImageView measurement is used.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
		int specSizeWidth = MeasureSpec.getSize(widthMeasureSpec);
		int specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		// Maximum content size is the spec size minus padding. It can be negative when padding
		// exceeds the spec size.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		//
		// If there is a reference view and at least one of the reference set
		// max ratios is != 1, (possibly) reduce the max values to those of
		// the reference view if we find it.
		//
		if ((this.ratioReferenceId != -1) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0)))
		{
			// The reference view is searched among the ancestors.
			ViewParent parent = getParent();
			// Only ancestors are searched. A reference id that belongs to a sibling or child is
			// never found and leaves the limits unchanged.
			View ref = null;

			// Walk up the parents until we find the ancestor that we are after.
			while (parent instanceof View)
			{
				View view = (View)parent;
				if (view.getId() == this.ratioReferenceId)
				{
					// Found the one.
					ref = view;
					break;
				}
				else
				{
					// Keep going up the tree.
					parent = parent.getParent();
				}
			}

			// If the reference view was found determine the new max values.
			if (ref != null)
			{
				// A reference without layout params gives no cap.
				ViewGroup.LayoutParams lp = ref.getLayoutParams();
				if (lp != null)
				{
					// Determine the dimensions of the reference, use declared size if possible, otherwise the measured value.
					double refWidth = (lp.width > 0 ? lp.width : ref.getMeasuredWidth());
					// A positive declared size is used directly. Zero and the negative match/wrap
					// constants fall back to the reference's measured size.
					double refHeight = (lp.height > 0 ? lp.height : ref.getMeasuredHeight());

					// The new maximum sizes (minus padding again).
					double newW = (refWidth * this.widthRatio) - paddingWidth;
					// Example: reference width 400, widthRatio 0.5, horizontal padding 20 gives
					// newW = 400 * 0.5 - 20 = 180.
					double newH = (refHeight * this.heightRatio) - paddingHeight;

					// Only ever reduce the maximums.
					if ((newW > 0) && (maxWidth > newW))
					{
						// The cap applies only when positive and smaller, so a reference can
						// shrink the limits but never enlarge them.
						maxWidth = newW;
					}

					if ((newH > 0) && (maxHeight > newH))
					{
						maxHeight = newH;
					}
				}
			}
		}

		// Get the Drawable which will help us with the intrinsic ratio of the image.
		Drawable d = getDrawable();

		// No drawable means no aspect ratio to keep.
		if (d == null)
		{
			// Nothing interesting about the ratios: use the default metrics.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// Calculate the appropriate width or height based on the ratio-rules.
		if (this.useIntrinsicWidthRatio && this.useIntrinsicHeightRatio)
		{
			// Use the intrinsic aspects for both dimensions.
			double intrinsicWidth = d.getIntrinsicWidth();
			double intrinsicHeight = d.getIntrinsicHeight();

			// Drawables without an intrinsic size report -1, so a non-positive value falls back to
			// the default measurement.
			if ((intrinsicWidth > 0) && (intrinsicHeight > 0))
			{
				// Using the supplied rules find a suitable scale-factor.
				double scaleFactor = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
				// The smaller scale keeps both sides within the limits. Example: intrinsic
				// 200x100, max 300x300 gives min(1.5, 3.0) = 1.5, so the content is 300x150 before
				// padding. Adding 0.5 before the cast rounds to the nearest pixel.
				int resultWidth = (int)(intrinsicWidth * scaleFactor + 0.5) + paddingWidth;
				int resultHeight = (int)(intrinsicHeight * scaleFactor + 0.5) + paddingHeight;

				// Re-set the metrics to the calculated values.
				super.onMeasure(
					MeasureSpec.makeMeasureSpec(resultWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(resultHeight, MeasureSpec.EXACTLY)
				);
			}
			else
			{
				// Unhelpful intrinsic metrics: use the default metrics.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}

		else if (this.useIntrinsicWidthRatio)
		{
			// Use the intrinsic width for determining the height.
			double intrinsicWidth = d.getIntrinsicWidth();

			if (intrinsicWidth > 0)
			{
				// Height follows the width limit. Example: maxWidth 300, intrinsic 200x100 gives
				// 300 * 100 / 200 = 150, plus vertical padding. The incoming width spec is passed
				// through unchanged.
				int resultHeight = (int)(
					0.5 +
					(maxWidth * d.getIntrinsicHeight()) / intrinsicWidth
					) + paddingHeight;
				super.onMeasure(
					widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(resultHeight, MeasureSpec.EXACTLY));
			}
			else
			{
				// Unhelpful intrinsic metrics: use the default metrics.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}

		else if (this.useIntrinsicHeightRatio)
		{
			// Use the intrinsic height for determining the width.
			double intrinsicHeight = d.getIntrinsicHeight();

			if (intrinsicHeight > 0)
			{
				// Width follows the height limit in the same way. The incoming height spec is
				// passed through unchanged.
				int resultWidth = (int)(
					0.5 +
					(maxHeight * d.getIntrinsicWidth()) / intrinsicHeight
					) + paddingWidth;
				super.onMeasure(
					MeasureSpec.makeMeasureSpec(resultWidth, MeasureSpec.EXACTLY),
					heightMeasureSpec);
			}
			else
			{
				// Unhelpful intrinsic metrics: use the default metrics.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}

		else
		{
			// No intrinsic manipulations required: use the default metrics.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
