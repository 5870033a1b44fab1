package app.teldato.bt;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that shows a whole number and counts it from one value to another.
 */
public class countingTextView extends TextView {
    private ValueAnimator animator;

    public countingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Counts the shown number from start to end over one second. A new count stops the one still
     * running, so the last call decides the number that stays.
     */
    public void animateText(Integer start, Integer end) {
        if (animator != null)
            animator.cancel();
        animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setText(String.valueOf(animation.getAnimatedValue()));
            }
        });
        animator.start();
    }
}
