/*
 * Each setter stores a setting and invalidates, so onDraw repaints from the fields every time.
 * setSpeed instead animates the speed field and invalidates on every frame. angleOf maps a value
 * linearly onto the arc that starts at START_ANGLE and runs clockwise for SWEEP_ANGLE. onDraw uses
 * it for the coloured ranges, the ticks and the needle, drawn in that order over a dark disc sized
 * to the smaller half-dimension of the view.
 */
package app.teldato.bt;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A dial from 0 to maxSpeed over a 240 degree arc, with coloured ranges on its rim, major and minor
 * ticks, a label on each major tick, a label and units text, and a needle that setSpeed moves.
 */
public class SpeedometerGauge extends View {
    /**
     * Canvas angles run clockwise from the positive x axis, so 150 is lower left and 150 + 240 =
     * 390 ends lower right, leaving a 120 degree gap at the bottom.
     */
    private static final float START_ANGLE = 150, SWEEP_ANGLE = 240;

    /** Turns a major tick's value into its label. */
    public interface LabelConverter {
        String getLabelFor(double progress, double maxProgress);
    }

    double maxSpeed = 100, speed = 0, majorTickStep = 20;
    int minorTicks = 1;
    float unitsTextSize = 30;
    String labelText = "", unitsText = "";
    LabelConverter labelConverter;
    /** Each range is {begin, end, color}. */
    List<double[]> coloredRanges = new ArrayList<double[]>();
    private ValueAnimator animator;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public SpeedometerGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
        invalidate();
    }

    public void setMajorTickStep(double majorTickStep) {
        this.majorTickStep = majorTickStep;
        invalidate();
    }

    /** The number of minor ticks between two major ticks. */
    public void setMinorTicks(int minorTicks) {
        this.minorTicks = minorTicks;
        invalidate();
    }

    public void setLabelConverter(LabelConverter labelConverter) {
        this.labelConverter = labelConverter;
        invalidate();
    }

    public void addColoredRange(double begin, double end, int color) {
        // The colour int is stored as a double in the same array. onDraw casts it back to int, and
        // any 32-bit int survives that round trip exactly.
        coloredRanges.add(new double[]{begin, end, color});
        invalidate();
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
        invalidate();
    }

    public void setUnitsText(String unitsText) {
        this.unitsText = unitsText;
        invalidate();
    }

    /** Text size in pixels of the label and units text. */
    public void setUnitsTextSize(float unitsTextSize) {
        this.unitsTextSize = unitsTextSize;
        invalidate();
    }

    /**
     * Moves the needle from where it is to value (held within 0..maxSpeed) over duration ms, after
     * startDelay ms. A new call stops a move still running, so the last value given stays.
     */
    public void setSpeed(double value, long duration, long startDelay) {
        if (animator != null)
            animator.cancel();
        // The move starts from the current speed, even mid-animation. With maxSpeed 100, a value
        // of 130 animates to 100 and -5 animates to 0.
        animator = ValueAnimator.ofFloat((float) speed, (float) Math.max(0, Math.min(maxSpeed, value)));
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                speed = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private float angleOf(double value) {
        // With maxSpeed 100, value 50 gives 150 + 120 = 270 degrees, straight up.
        return (float) (START_ANGLE + SWEEP_ANGLE * value / maxSpeed);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The radius is 90% of the smaller half-dimension. rim, 8% of the radius, sets the ring
        // width, the tick lengths and the needle size.
        float r = Math.min(cx, cy) * 0.9f, rim = r * 0.08f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(40, 40, 40));
        canvas.drawCircle(cx, cy, r, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(rim);
        // The oval is inset by one rim so the arc stroke, which is centred on the oval, stays
        // inside the disc.
        oval.set(cx - r + rim, cy - r + rim, cx + r - rim, cy + r - rim);
        for (double[] range : coloredRanges) {
            paint.setColor((int) range[2]);
            // The sweep is angleOf(end) minus angleOf(begin). With maxSpeed 100, the range 60..100
            // starts at 294 degrees and covers 96.
            canvas.drawArc(oval, angleOf(range[0]), angleOf(range[1]) - angleOf(range[0]), false, paint);
        }

        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(r * 0.14f);
        // With majorTickStep 20 and minorTicks 1, minorStep is 10, so a tick falls every 10 and
        // every second one is major.
        double minorStep = majorTickStep / (minorTicks + 1);
        // The 1e-9 slack keeps the last tick at maxSpeed when i * minorStep rounds slightly above
        // it.
        for (int i = 0; i * minorStep <= maxSpeed + 1e-9; i++) {
            double value = i * minorStep;
            boolean major = i % (minorTicks + 1) == 0;
            double a = Math.toRadians(angleOf(value));
            float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
            // Major ticks reach two rims inward from the outer end, minor ticks one.
            float outer = r - 2 * rim, inner = outer - (major ? 2 : 1) * rim;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(major ? 3 : 1);
            canvas.drawLine(cx + inner * cos, cy + inner * sin, cx + outer * cos, cy + outer * sin, paint);
            if (major && labelConverter != null) {
                paint.setStyle(Paint.Style.FILL);
                // Labels sit one rim plus half the text size inside the tick. The extra third of
                // the text size on y roughly centres the text vertically, since drawText places it
                // by its baseline.
                float at = inner - rim - paint.getTextSize() / 2;
                canvas.drawText(labelConverter.getLabelFor(value, maxSpeed), cx + at * cos,
                        cy + at * sin + paint.getTextSize() / 3, paint);
            }
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(unitsTextSize);
        // The label and units lines sit below the centre, in the gap the arc leaves at the bottom.
        canvas.drawText(labelText, cx, cy + r * 0.45f, paint);
        canvas.drawText(unitsText, cx, cy + r * 0.45f + unitsTextSize * 1.2f, paint);

        double a = Math.toRadians(angleOf(speed));
        float needle = r - 3 * rim;
        paint.setColor(Color.rgb(255, 120, 0));
        paint.setStrokeWidth(rim / 2);
        canvas.drawLine(cx, cy, cx + needle * (float) Math.cos(a), cy + needle * (float) Math.sin(a), paint);
        canvas.drawCircle(cx, cy, rim, paint);
    }
}
