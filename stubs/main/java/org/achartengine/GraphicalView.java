// Stand-in of AChartEngine (org.achartengine), which no registry here serves: the view that draws a
// line chart on its Canvas from a dataset and its renderer.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws the series as lines with a mark at each point, each series against its own y scale, with
 * grid, axis labels, axis titles and a legend row below. The dataset and renderer are read at each
 * draw, so later changes to them show on the next one.
 */
public class GraphicalView extends View {
    private static final float POINT_SIZE = 6;
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint();

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        XYMultipleSeriesRenderer r = renderer;
        paint.reset();
        paint.setAntiAlias(r.isAntialiasing());
        paint.setTypeface(r.getTextTypeface());
        int[] m = r.getMargins();
        float legendRoom = Math.max(1.2f * r.getLegendTextSize(), 3 * r.getLegendTextSize() + r.getLegendHeight());
        float left = m[1], top = m[0], right = getWidth() - m[3], bottom = getHeight() - m[2] - legendRoom;
        if (right <= left || bottom <= top)
            return;

        // x range over all series, y range per scale; an unset end comes from the data
        int scales = r.getScaleNumber();
        double[] x = {r.getXAxisMin(), r.getXAxisMax()};
        double[][] y = new double[scales][];
        for (int s = 0; s < scales; s++)
            y[s] = new double[]{r.getYAxisMin(s), r.getYAxisMax(s)};
        double[][] data = new double[scales + 1][];
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries series = dataset.getSeriesAt(i);
            for (int k = 0; k < series.getItemCount(); k++) {
                data[0] = widen(data[0], series.getX(k));
                data[series.getScaleNumber() + 1] = widen(data[series.getScaleNumber() + 1], series.getY(k));
            }
        }
        fill(x, data[0]);
        for (int s = 0; s < scales; s++)
            fill(y[s], data[s + 1]);

        // grid and x labels
        paint.setTextSize(r.getLabelsTextSize());
        double step = niceStep(x, r.getXLabels());
        paint.setTextAlign(r.getXLabelsAlign());
        for (double v = Math.ceil(x[0] / step) * step; v <= x[1] + step / 1e6; v += step) {
            float px = map(v, x, left, right);
            if (r.isShowGridX()) {
                paint.setColor(r.getXLabelsColor() & 0x60FFFFFF);
                paint.setStrokeWidth(r.getGridLineWidth());
                canvas.drawLine(px, top, px, bottom, paint);
            }
            paint.setColor(r.getXLabelsColor());
            canvas.drawText(label(v), px, bottom + r.getLabelsTextSize() * 1.2f, paint);
        }
        paint.setColor(r.getXLabelsColor());
        paint.setStrokeWidth(1);
        canvas.drawLine(left, bottom, right, bottom, paint);

        // each scale's axis, labels and title, on its side of the plot (a scale with neither
        // points nor title is left out)
        for (int s = 0; s < scales; s++) {
            if (data[s + 1] == null && r.getYTitle(s).isEmpty())
                continue;
            boolean onLeft = r.getYAxisAlign(s) != Paint.Align.RIGHT;
            float ax = onLeft ? left : right;
            paint.setColor(r.getYLabelsColor(s));
            paint.setStrokeWidth(1);
            canvas.drawLine(ax, top, ax, bottom, paint);
            paint.setTextAlign(r.getYLabelsAlign(s));
            float pad = r.getYLabelsPadding() * (r.getYLabelsAlign(s) == Paint.Align.LEFT ? 1 : -1);
            step = niceStep(y[s], r.getYLabels());
            for (double v = Math.ceil(y[s][0] / step) * step; v <= y[s][1] + step / 1e6; v += step) {
                float py = map(v, y[s], bottom, top);
                if (s == 0 && r.isShowGridY()) {
                    paint.setColor(r.getYLabelsColor(s) & 0x60FFFFFF);
                    paint.setStrokeWidth(r.getGridLineWidth());
                    canvas.drawLine(left, py, right, py, paint);
                    paint.setColor(r.getYLabelsColor(s));
                }
                canvas.drawText(label(v), ax + pad, py + r.getLabelsTextSize() / 3, paint);
            }
            paint.setColor(r.getLabelsColor());
            paint.setTextSize(r.getAxisTitleTextSize());
            paint.setTextAlign(Paint.Align.CENTER);
            float tx = onLeft ? r.getAxisTitleTextSize() : getWidth() - r.getAxisTitleTextSize();
            canvas.save();
            canvas.rotate(onLeft ? -90 : 90, tx, (top + bottom) / 2);
            canvas.drawText(r.getYTitle(s), tx, (top + bottom) / 2, paint);
            canvas.restore();
            paint.setTextSize(r.getLabelsTextSize());
        }

        // the lines and their points
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries series = dataset.getSeriesAt(i);
            XYSeriesRenderer sr = r.getSeriesRendererAt(i);
            double[] ys = y[series.getScaleNumber()];
            Path line = new Path();
            for (int k = 0; k < series.getItemCount(); k++) {
                float px = map(series.getX(k), x, left, right), py = map(series.getY(k), ys, bottom, top);
                if (k == 0)
                    line.moveTo(px, py);
                else
                    line.lineTo(px, py);
            }
            paint.setColor(sr.getColor());
            paint.setStrokeWidth(3);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(line, paint);
            paint.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            for (int k = 0; k < series.getItemCount(); k++)
                drawPoint(canvas, sr.getPointStyle(), map(series.getX(k), x, left, right),
                        map(series.getY(k), ys, bottom, top));
            paint.setStyle(Paint.Style.FILL);
        }

        // legend: a mark and the title of each series, in one row below the plot
        float size = r.getLegendTextSize(), width = 0;
        paint.setTextSize(size);
        for (int i = 0; i < dataset.getSeriesCount(); i++)
            width += 4 * POINT_SIZE + paint.measureText(dataset.getSeriesAt(i).getTitle()) + size;
        if (r.isFitLegend() && width > getWidth() - left && width > 0)
            size *= (getWidth() - left) / width;
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        float lx = left, ly = getHeight() - legendRoom / 2 + size / 3;
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeriesRenderer sr = r.getSeriesRendererAt(i);
            paint.setColor(sr.getColor());
            drawPoint(canvas, sr.getPointStyle(), lx + 2 * POINT_SIZE, ly - size / 3);
            canvas.drawText(dataset.getSeriesAt(i).getTitle(), lx + 4 * POINT_SIZE, ly, paint);
            lx += 4 * POINT_SIZE + paint.measureText(dataset.getSeriesAt(i).getTitle()) + size;
        }
    }

    private void drawPoint(Canvas canvas, PointStyle style, float px, float py) {
        if (style == PointStyle.DIAMOND) {
            Path d = new Path();
            d.moveTo(px, py - POINT_SIZE);
            d.lineTo(px + POINT_SIZE, py);
            d.lineTo(px, py + POINT_SIZE);
            d.lineTo(px - POINT_SIZE, py);
            d.close();
            canvas.drawPath(d, paint);
        } else {
            canvas.drawCircle(px, py, POINT_SIZE, paint);
        }
    }

    private static double[] widen(double[] range, double v) {
        return range == null ? new double[]{v, v} : new double[]{Math.min(range[0], v), Math.max(range[1], v)};
    }

    /** Takes an unset end of range from the data's range; an empty range is made one unit wide. */
    private static void fill(double[] range, double[] data) {
        if (Double.isNaN(range[0]))
            range[0] = data == null ? 0 : data[0];
        if (Double.isNaN(range[1]))
            range[1] = data == null ? 1 : data[1];
        if (range[1] <= range[0])
            range[1] = range[0] + 1;
    }

    /** A step of 1, 2 or 5 times a power of ten that gives about count labels over the range. */
    private static double niceStep(double[] range, int count) {
        double raw = (range[1] - range[0]) / Math.max(1, count);
        double unit = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / unit;
        return (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * unit;
    }

    private static float map(double v, double[] range, float from, float to) {
        return (float) (from + (v - range[0]) / (range[1] - range[0]) * (to - from));
    }

    private static String label(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf((float) v);
    }
}
