/*
 * Measures AspectRatioImageView around a 100 by 50 drawable, a 2:1 ratio, under each "fit"
 * attribute value and under an anchor ancestor.
 */
package com.welnodex.lagudadalioffline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fitsWidthHeightOrBothToTheDrawable() {
        // Width 300 less 20 of padding leaves 280, and half of that is 140. Adding the 20 of
        // padding back gives a height of 160.
        AspectRatioImageView width = view(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width").build());
        width.setPadding(10, 10, 10, 10);
        width.measure(exactly(300), atMost(1000));
        assertSize(300, 160, width);

        AspectRatioImageView height = view(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "height").build());
        // A height of exactly 150 gives a width of twice that, 300, which is within the 1000
        // allowed.
        height.measure(atMost(1000), exactly(150));
        assertSize(300, 150, height);

        AttributeSet both = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width|height").build();
        AspectRatioImageView wide = view(both);
        // A width of 300 needs a height of 150, which fits under the 200 allowed, so the width
        // wins.
        wide.measure(atMost(300), atMost(200));
        assertSize(300, 150, wide);
        AspectRatioImageView flat = view(both);
        // A width of 300 would need a height of 150, which is above the 100 allowed. The height of
        // 100 therefore wins, giving a width of 200.
        flat.measure(atMost(300), atMost(100));
        assertSize(200, 100, flat);
    }

    @Test
    public void anchorAncestorBoundsTheSize() {
        // widthRatio 0.5 with the anchor below is what sets the size in this test.
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.anchor, "@android:id/content")
                .build());
        FrameLayout anchor = new FrameLayout(context);
        // The anchor sits two levels above the view, not as its direct parent.
        anchor.setId(android.R.id.content);
        anchor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(context);
        anchor.addView(parent);
        parent.addView(view);

        view.measure(atMost(300), atMost(200));

        // The expected width is half of the anchor's 400, which is below the 300 the spec allows,
        // and the 2:1 drawable then gives a height of 100.
        assertSize(200, 100, view);
    }

    private AspectRatioImageView view(AttributeSet attributes) {
        // Every view gets a fresh 100 by 50 drawable, so each case starts from the same 2:1 ratio.
        AspectRatioImageView view = new AspectRatioImageView(context, attributes);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    private static void assertSize(int width, int height, AspectRatioImageView view) {
        // Comparing "WxH" strings lets a failure show both dimensions at once.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

}
