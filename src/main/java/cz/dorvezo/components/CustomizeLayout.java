/*
 * Flow layout in two passes: onMeasure wraps the visible children into lines to work out the size
 * it asks for, and onLayout repeats the same wrapping to place them. Both passes must keep one
 * wrap rule, or children land outside the lines that were sized.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, starting a new line where a child no longer fits (the
 * recipient bubbles and the address input of a new message).
 */
public class CustomizeLayout extends ViewGroup {

    public CustomizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Room for children on one line. onLayout gets the same room from r - l minus both
        // paddings, because it starts x at the left padding.
        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, lineHeight = 0, height = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // The x > 0 test keeps a child wider than the whole line on the line it starts, so no
            // empty line comes before it. Example with maxWidth 300 and widths 120, 150 and 80: x
            // goes to 120, then 270, then 270 + 80 = 350 > 300, so the third child starts a second
            // line and width stays 270.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                height += lineHeight;
                x = 0;
                lineHeight = 0;
            }
            x += child.getMeasuredWidth();
            width = Math.max(width, x);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        // The loop adds a line's height only when the next line starts, so the last line is added
        // here. With no visible child, height is just the padding.
        height += lineHeight + getPaddingTop() + getPaddingBottom();
        // resolveSize lets the parent's spec cap or override the wished size.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int maxX = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            final int w = child.getMeasuredWidth();
            final int h = child.getMeasuredHeight();
            // Same rule as in onMeasure, measured from the left padding.
            if (x > getPaddingLeft() && x + w > maxX) {
                y += lineHeight;
                x = getPaddingLeft();
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
