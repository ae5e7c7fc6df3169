/*
 * Moves two stacked views up when the soft keyboard would cover the spot last touched, and puts
 * them back when it closes. It takes the first two children of the activity's content frame and
 * records touch positions from both. On each global layout it compares the visible window height
 * with the last one. A drop of more than a quarter of the root height counts as the keyboard
 * opening, and the shift is applied through layout-param margins.
 */
package com.brilatia;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import app.bridge2.NativeBridge;

public class SoftKeyboardResizer {
    private FrameLayout.LayoutParams bodyParams;
    private View bodyView;
    private View contentView;
    private FrameLayout.LayoutParams contentParams;
    private boolean keyboardShown = false;
    private int previousHeight;
    /**
     * -1 means no margin has been saved yet; it is set when the keyboard first opens and restored
     * when it closes.
     */
    private int savedTopMargin = -1;
    /**
     * Body touches add bodyView.getTop(), so both views report Y in the same frame coordinates.
     */
    private int touchY;

    public static void attach(Activity activity) {
        // The instance stays reachable through the listeners it registers, so callers need not
        // keep it.
        new SoftKeyboardResizer(activity);
    }

    private SoftKeyboardResizer(Activity activity) {
        FrameLayout frameLayout = activity.findViewById(android.R.id.content);
        // The content frame needs at least two children; with fewer, getChildAt returns null and
        // the listener calls throw.
        this.contentView = frameLayout.getChildAt(0);
        this.bodyView = frameLayout.getChildAt(1);
        this.bodyView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                SoftKeyboardResizer.this.onLayoutChanged();
            }
        });
        this.contentView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                SoftKeyboardResizer.this.touchY = (int) event.getY();
                // Returning false leaves the touch to the view; only its position is recorded.
                return false;
            }
        });
        this.bodyView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                SoftKeyboardResizer.this.touchY = SoftKeyboardResizer.this.bodyView.getTop() + ((int) event.getY());
                return false;
            }
        });
        this.bodyParams = (FrameLayout.LayoutParams) this.bodyView.getLayoutParams();
        this.contentParams = (FrameLayout.LayoutParams) this.contentView.getLayoutParams();
    }

    private int getVisibleFrameHeight() {
        Rect r = new Rect();
        // The visible frame is read from the body while it is showing, otherwise from the content
        // view.
        if (this.bodyView.getVisibility() == View.VISIBLE) {
            this.bodyView.getWindowVisibleDisplayFrame(r);
        } else {
            this.contentView.getWindowVisibleDisplayFrame(r);
        }
        // This is the height of the window area not covered by system bars or the keyboard.
        return r.bottom - r.top;
    }

    private void onLayoutChanged() {
        boolean shown;
        int topMarginDelta;
        String stateFormat = NativeBridge.getString(9703);
        String tag = NativeBridge.getString(9704);
        if (this.bodyView.getVisibility() == View.VISIBLE) {
            shown = true;
        } else {
            shown = false;
        }
        int visibleFrameHeight = getVisibleFrameHeight();
        Log.i(tag, String.format(stateFormat, new Object[]{Boolean.valueOf(shown), Boolean.valueOf(visibleFrameHeight != this.previousHeight), Boolean.valueOf(this.touchY >= visibleFrameHeight)}));
        Log.i(tag, NativeBridge.getString(9705) + describeView(this.bodyView));
        Log.i(tag, NativeBridge.getString(9706) + describeView(this.contentView));
        // Global layout fires often; work happens only when the visible height actually changed.
        if (visibleFrameHeight != this.previousHeight) {
            int rootHeight = this.contentView.getRootView().getHeight();
            int keyboardHeight = rootHeight - visibleFrameHeight;
            Log.i(tag, String.format(NativeBridge.getString(9707), new Object[]{Integer.valueOf(this.touchY), Integer.valueOf(visibleFrameHeight), Integer.valueOf(keyboardHeight)}));
            // A shrink of more than a quarter of the screen is taken as the keyboard opening
            if (keyboardHeight > rootHeight / 4) {
                // Saved before the first shift so the close branch can put the body back; a
                // keyboard that changes height while open keeps the margin saved then.
                if (!this.keyboardShown) {
                    this.savedTopMargin = ((FrameLayout.LayoutParams) this.bodyView.getLayoutParams()).topMargin;
                }
                // Example: touchY 900 with a visible height of 700 gives a delta of 220. Both
                // views move up 220 and the content's bottom margin grows by 220, keeping the
                // touch 20 px above the keyboard. A negative delta moves nothing.
                topMarginDelta = (this.touchY + 20) - visibleFrameHeight;
                if (topMarginDelta >= 0) {
                    Log.i(tag, NativeBridge.getString(9708));
                    this.bodyParams = (FrameLayout.LayoutParams) this.bodyView.getLayoutParams();
                    // Subtracting from the current margin means each further height change while
                    // the keyboard is open adds another shift.
                    this.bodyParams.topMargin -= topMarginDelta;
                    this.bodyView.setLayoutParams(this.bodyParams);
                    this.contentParams = (FrameLayout.LayoutParams) this.contentView.getLayoutParams();
                    this.contentParams.topMargin -= topMarginDelta;
                    this.contentParams.bottomMargin += topMarginDelta;
                    this.contentView.setLayoutParams(this.contentParams);
                    this.keyboardShown = true;
                }
            } else if (this.keyboardShown) {
                Log.i(tag, NativeBridge.getString(9709));
                this.bodyParams = (FrameLayout.LayoutParams) this.bodyView.getLayoutParams();
                // Closing restores the body's saved top margin but sets the content margins to 0,
                // not to their earlier values.
                this.bodyParams.topMargin = this.savedTopMargin;
                this.bodyView.setLayoutParams(this.bodyParams);
                this.contentParams = (FrameLayout.LayoutParams) this.contentView.getLayoutParams();
                this.contentParams.topMargin = 0;
                this.contentParams.bottomMargin = 0;
                this.contentView.setLayoutParams(this.contentParams);
                this.keyboardShown = false;
            }
            Log.i(tag, NativeBridge.getString(9710) + describeView(this.bodyView));
            Log.i(tag, NativeBridge.getString(9711) + describeView(this.contentView));
            // previousHeight starts at 0, so the first layout always counts as a change.
            this.previousHeight = visibleFrameHeight;
        }
    }

    private String describeView(View view) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        return String.format(NativeBridge.getString(9712), new Object[]{Integer.valueOf(view.getTop()), Integer.valueOf(view.getBottom()), Integer.valueOf(view.getHeight()), Integer.valueOf(params.topMargin), Integer.valueOf(params.bottomMargin), Integer.valueOf(params.height)});
    }
}
