/*
 * Draws the decoration under a row of tab title views: a colored indicator under the selected tab,
 * a thin border along the whole bottom, and short vertical dividers between tabs. selectedPosition
 * and positionOffset are public and read on each draw. onDraw uses them to slide the indicator
 * toward the next tab and to blend its color between the two. Colors come from colorizer when it
 * is set, otherwise from defaultColors, which is built from the theme's foreground color. The tab
 * views themselves are the children, laid out by LinearLayout.
 */
package app.ui.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.dalnoto.smarttaskkiller.view.SlidingTabLayout;

public class TabIndicatorView extends LinearLayout {

    public final int bottomBorderThickness;
    public final Paint bottomBorderPaint;

    public final int indicatorThickness;
    public final Paint indicatorPaint;

    public final float dividerHeightFraction;
    public final Paint dividerPaint;
    public final int bottomBorderColor;

    public SlidingTabLayout.TabColorizer colorizer;
    public final TabColors defaultColors;

    public int selectedPosition;
    public float positionOffset;

    public TabIndicatorView(Context context) {
        super(context, null);
        // A LinearLayout skips onDraw by default, so without this the indicator, border and
        // dividers would not be painted.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        int theme = outValue.data;
        // The border and default divider colors reuse the RGB of the theme's foreground color with
        // a low fixed alpha (0x26 and 0x20 out of 0xff), so they track whatever foreground color
        // the theme supplies.
        bottomBorderColor = Color.argb(0x26, Color.red(theme), Color.green(theme), Color.blue(theme));

        defaultColors = new TabColors();
        defaultColors.indicatorColors = new int[]{0xff33B5E5};
        defaultColors.dividerColors = new int[]{Color.argb(0x20, Color.red(theme), Color.green(theme), Color.blue(theme))};

        // Thicknesses are given in dp and converted with the display density. At density 2.0, for
        // example, the border is 4 px and the indicator 16 px.
        bottomBorderThickness = (int) (2 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);


        indicatorThickness = (int) (8 * density);
        indicatorPaint = new Paint();

        dividerHeightFraction = 0.5f;
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth((int) (1 * density));

    }

    @Override
    public void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int tabCount = getChildCount();
        // The fraction is clamped to 0..1 before scaling. With the 0.5 default and a 48 px tall
        // view, the dividers are 24 px long and run from y 12 to 36.
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeightFraction), 1f) * height);

        // Thick colored underline below the current selection
        SlidingTabLayout.TabColorizer tabColorizer = colorizer!=null ? colorizer : defaultColors;
        // With no children getChildAt would return null, so the indicator is drawn only when at
        // least one tab exists.
        if (tabCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            // The colors are read through this cast, so only a TabColors instance works as
            // colorizer.
            int[] indicatorColors = ((TabColors) tabColorizer).indicatorColors;
            // The modulo cycles through the color array; with two colors, for example, tab 3 uses
            // index 1.
            int color = indicatorColors[selectedPosition % indicatorColors.length];

            // A positive offset moves the indicator toward the next tab by that fraction; the last
            // tab has no next one, so it is never interpolated.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = indicatorColors[(selectedPosition + 1) % indicatorColors.length];
                if (color != nextColor) {
                    // blendColors weighs its first argument by the ratio, so the next tab's color
                    // gets positionOffset of the weight. At 0.25 the result is a quarter next
                    // color and three quarters current color.
                    color = blendColors(nextColor, color, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // The edges are interpolated linearly: with offset 0.25, a current left of 0 and a
                // next left of 100, the indicator starts at 25.
                left = (int) (positionOffset * nextTitle.getLeft() + (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() + (1.0f - positionOffset) * right);
            }

            indicatorPaint.setColor(color);

            // The indicator fills the bottom indicatorThickness pixels and is drawn before the
            // thinner border, so the border paints over its lowest pixels.
            canvas.drawRect(left, height - indicatorThickness, right,
                    height, indicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

        // Vertical separators between the titles
        int separatorTop = (height - dividerHeightPx) / 2;
        // There are tabCount - 1 dividers, one at the right edge of each tab but the last, and
        // none for zero or one tab.
        for (int i = 0; i < tabCount - 1; i++) {
            View child = getChildAt(i);
            int[] dividerColors = ((TabColors) tabColorizer).dividerColors;
            dividerPaint.setColor(dividerColors[i % dividerColors.length]);
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                    separatorTop + dividerHeightPx, dividerPaint);
        }
    }

	/**
	 * Blends the red, green and blue channels of two colors.
	 *
	 * @param color1 First color
	 * @param color2 Second color
	 * @param ratio  Weight of the first color [0.0-1.0]
	 * @return Blended color
	 */
	private static int blendColors(int color1, int color2, float ratio) {
		final float inverseRatio = 1f - ratio;
		float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
		float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
		float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
		// Color.rgb gives a fully opaque result, and the float channels are truncated; for example
		// 255 * 0.5 + 0 * 0.5 = 127.5 becomes 127.
		return Color.rgb((int) r, (int) g, (int) b);
	}

	/**
	 * Both arrays must be non-empty, since onDraw indexes them modulo their length.
	 */
	public static class TabColors implements SlidingTabLayout.TabColorizer {

		public int[] dividerColors;
		public int[] indicatorColors;
	}
}
