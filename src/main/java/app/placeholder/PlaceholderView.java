package app.placeholder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that takes its suggested minimum size (within the measure spec) and draws nothing.
 * A visible instance is switched to {@link android.view.View#INVISIBLE} on creation.
 */
@Deprecated
public class PlaceholderView extends View {

    /**
     * The result never exceeds the parent's AT_MOST bound; an unknown spec mode leaves it at the
     * suggested size.
     */
    private static int resolveMinimumSize(int suggestedSize, int measureSpec) {
        int result = suggestedSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        switch (specMode) {
            // This means the size of the child is not limited.
            case MeasureSpec.UNSPECIFIED:
                result = suggestedSize;
                break;
            // We need to limit our size to not be larger than the suggested size.
            case MeasureSpec.AT_MOST:
                result = Math.min(suggestedSize, specSize);
                break;
            // This means that the parent has determined an exact size for us.
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }

        return result;
    }

    @Deprecated
    public PlaceholderView(Context context) {
        this(context, null);
    }

    @Deprecated
    public PlaceholderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Deprecated
    public PlaceholderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Only a VISIBLE view is switched, so an XML value of GONE stays GONE; the view still
        // takes space when INVISIBLE.
        if (getVisibility() == VISIBLE) {
            setVisibility(INVISIBLE);
        }
    }

    @Deprecated
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each axis is resolved on its own, so a parent may fix the width exactly while the height
        // falls back to the minimum.
        int minSizeWidth = resolveMinimumSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int minSizeHeight = resolveMinimumSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        setMeasuredDimension(minSizeWidth, minSizeHeight);
    }

    /**
     * The override skips super.draw, so no background, foreground or children are ever painted.
     */
    @Deprecated
    @SuppressLint("MissingSuperCall")
    @Override
    public void draw(Canvas canvas) {
    }
}
