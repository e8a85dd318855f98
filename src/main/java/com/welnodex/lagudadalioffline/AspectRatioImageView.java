/*
 * ImageView that resizes itself to keep its drawable's aspect ratio when the fit attribute asks
 * for width, height or both to fit. The constructor reads the fit mask, an optional anchor
 * ancestor id and two ratios from XML. onMeasure subtracts padding from the offered space and may
 * cap that space by a fraction of the anchor ancestor's size. It then passes EXACTLY specs derived
 * from the drawable's intrinsic size to ImageView's own measuring. With no drawable or no fit flag
 * set, it measures like a plain ImageView.
 */
package com.welnodex.lagudadalioffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * Fraction of the anchor's width that may be used. Both ratios default to 1, and the anchor is
     * consulted only when at least one ratio differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final int anchorViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fit is a bit mask: bit 1 fits width, bit 2 fits height, and 3 sets both.
        this.fitWidth = (array.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        this.fitHeight = (array.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // Without an anchor, the ancestor search below is skipped.
        this.anchorViewId = array.getResourceId(R.styleable.AspectRatioImageView_anchor, View.NO_ID);
        this.widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthInset = getPaddingLeft() + getPaddingRight();
        int heightInset = getPaddingTop() + getPaddingBottom();

        // Content space inside the padding. It can be negative when the padding is larger than the
        // spec size.
        double widthInsetSized = MeasureSpec.getSize(widthMeasureSpec) - widthInset;
        double heightInsetSized = MeasureSpec.getSize(heightMeasureSpec) - heightInset;

        // When required to scale image to fit into relative parent, retrieve and use
        // available width and/or height of anchor view specified by anchorViewId, and not this view.
        if (anchorViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent ancestor = this.getParent();
            View parent = ancestor instanceof View ? (View) ancestor : null;
            // Walks up from the direct parent until it finds the view with the anchor id, or until
            // a non-View parent such as the view root ends the search. Only the first match is
            // used.
            while (parent != null) {
                if (parent.getId() == anchorViewId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        double anchorWidth = 0;
                        // A fixed layout width is used directly. MATCH_PARENT or WRAP_CONTENT are
                        // not positive, so they fall back to the anchor's last measured width.
                        // Example: anchor width 400, widthRatio 0.5 and horizontal padding 20 give
                        // 180.
                        if (params.width > 0) {
                            anchorWidth = (params.width * widthRatio) - widthInset;
                        } else {
                            anchorWidth = (parent.getMeasuredWidth() * widthRatio) - widthInset;
                        }
                        double anchorHeight = 0;
                        if (params.height > 0) {
                            anchorHeight = (params.height * heightRatio) - heightInset;
                        } else {
                            anchorHeight = (parent.getMeasuredHeight() * heightRatio) - heightInset;
                        }
                        // The anchor can only shrink the available space. A zero or negative
                        // anchor size leaves the space unchanged.
                        if (anchorHeight > 0 && heightInsetSized > anchorHeight) {
                            heightInsetSized = anchorHeight;
                        }
                        if (anchorWidth > 0 && widthInsetSized > anchorWidth) {
                            widthInsetSized = anchorWidth;
                        }
                    }
                    break;
                }
                ancestor = parent.getParent();
                parent = ancestor instanceof View ? (View) ancestor : null;
            }
        }
        Drawable drawable = this.getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (fitWidth && fitHeight) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            // Drawables with no intrinsic size, such as plain colors that report -1, fall back to
            // default measuring.
            if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                double scaleWidth = Math.abs(widthInsetSized / intrinsicWidth);
                double scaleHeight = Math.abs(heightInsetSized / intrinsicHeight);
                // The smaller scale keeps the whole image inside both limits. Example: a 200x100
                // image in 300x300 of space gives scales 1.5 and 3, so the scale is 1.5 and the
                // result is 300x150 before padding is added back.
                double scale = Math.min(scaleWidth, scaleHeight);
                // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                // truncating.
                int adjustedWidth = (int) (intrinsicWidth * scale + 0.5);
                int adjustedHeight = (int) (intrinsicHeight * scale + 0.5);
                int widthSpec = MeasureSpec.makeMeasureSpec(adjustedWidth + widthInset, MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(adjustedHeight + heightInset, MeasureSpec.EXACTLY);
                super.onMeasure(widthSpec, heightSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (fitWidth) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicWidth > 0) {
                // Height follows from the available width, and the original width spec passes
                // through unchanged. An anchor limit on width therefore only affects the height.
                // Example: 300 of width for a 200x100 image gives a height of 150.
                int adjustedHeight = (int) (((widthInsetSized * intrinsicHeight) / intrinsicWidth) + 0.5);
                super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(adjustedHeight + heightInset, MeasureSpec.EXACTLY)
                );
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (fitHeight) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight > 0) {
                // Width follows from the available height, and the height spec passes through
                // unchanged. Example: 150 of height for a 200x100 image gives a width of 300.
                int adjustedWidth = (int) (((heightInsetSized * intrinsicWidth) / intrinsicHeight) + 0.5);
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(adjustedWidth + widthInset, MeasureSpec.EXACTLY),
                        heightMeasureSpec
                );
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
