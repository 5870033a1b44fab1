// Stand-in of AChartEngine (org.achartengine), which no registry here serves: the settings of one
// line chart (axes, labels, grid, legend, margins, text) and its series' renderers.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings of a line chart with scaleNumber y scales. An axis range left unset (NaN) is taken from
 * the data. The zoom, pan, click and scroll settings are kept; the chart drawn here is a still
 * picture, so they change nothing on it.
 */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();
    private int xLabels = 5, yLabels = 5, labelsColor = Color.LTGRAY, xLabelsColor = Color.LTGRAY;
    private boolean showGridX, showGridY, fitLegend, antialiasing = true;
    private boolean zoomButtonsVisible, panEnabledX = true, panEnabledY = true, clickEnabled,
            zoomEnabledX = true, zoomEnabledY = true, zoomEnabled = true, externalZoomEnabled, inScroll;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;
    private float yLabelsPadding, labelsTextSize = 10, axisTitleTextSize = 12, chartTitleTextSize = 15,
            legendTextSize = 12, gridLineWidth = 1;
    private int legendHeight;
    private int[] margins = {20, 30, 10, 20};
    private Typeface textTypeface = Typeface.DEFAULT;
    private double xAxisMin = Double.NaN, xAxisMax = Double.NaN;
    private final double[] yAxisMin, yAxisMax;
    private final String[] yTitle;
    private final int[] yLabelsColor;
    private final Paint.Align[] yAxisAlign, yLabelsAlign;

    public XYMultipleSeriesRenderer(int scaleNumber) {
        yAxisMin = new double[scaleNumber];
        yAxisMax = new double[scaleNumber];
        Arrays.fill(yAxisMin, Double.NaN);
        Arrays.fill(yAxisMax, Double.NaN);
        yTitle = new String[scaleNumber];
        Arrays.fill(yTitle, "");
        yLabelsColor = new int[scaleNumber];
        Arrays.fill(yLabelsColor, Color.LTGRAY);
        yAxisAlign = new Paint.Align[scaleNumber];
        Arrays.fill(yAxisAlign, Paint.Align.LEFT);
        yLabelsAlign = new Paint.Align[scaleNumber];
        Arrays.fill(yLabelsAlign, Paint.Align.CENTER);
    }

    public void addSeriesRenderer(XYSeriesRenderer r) { seriesRenderers.add(r); }
    public int getSeriesRendererCount() { return seriesRenderers.size(); }
    public XYSeriesRenderer getSeriesRendererAt(int index) { return seriesRenderers.get(index); }

    public int getScaleNumber() { return yTitle.length; }

    /** About how many labels each axis shows. */
    public void setXLabels(int xLabels) { this.xLabels = xLabels; }
    public int getXLabels() { return xLabels; }
    public void setYLabels(int yLabels) { this.yLabels = yLabels; }
    public int getYLabels() { return yLabels; }

    public void setShowGrid(boolean showGrid) { showGridX = showGrid; showGridY = showGrid; }
    /** Lines across the plot at the x labels. */
    public void setShowGridX(boolean showGridX) { this.showGridX = showGridX; }
    public boolean isShowGridX() { return showGridX; }
    /** Lines across the plot at the y labels. */
    public void setShowGridY(boolean showGridY) { this.showGridY = showGridY; }
    public boolean isShowGridY() { return showGridY; }
    public void setGridLineWidth(float gridLineWidth) { this.gridLineWidth = gridLineWidth; }
    public float getGridLineWidth() { return gridLineWidth; }

    public void setXLabelsAlign(Paint.Align align) { xLabelsAlign = align; }
    public Paint.Align getXLabelsAlign() { return xLabelsAlign; }
    /** Where the y labels of scale 0 sit against their axis. */
    public void setYLabelsAlign(Paint.Align align) { yLabelsAlign[0] = align; }
    public void setYLabelsAlign(Paint.Align align, int scale) { yLabelsAlign[scale] = align; }
    public Paint.Align getYLabelsAlign(int scale) { return yLabelsAlign[scale]; }
    /** Which side of the plot the scale's axis is on. */
    public void setYAxisAlign(Paint.Align align, int scale) { yAxisAlign[scale] = align; }
    public Paint.Align getYAxisAlign(int scale) { return yAxisAlign[scale]; }
    public void setYLabelsPadding(float padding) { yLabelsPadding = padding; }
    public float getYLabelsPadding() { return yLabelsPadding; }

    /** The colour of the axis titles. */
    public void setLabelsColor(int color) { labelsColor = color; }
    public int getLabelsColor() { return labelsColor; }
    public void setXLabelsColor(int color) { xLabelsColor = color; }
    public int getXLabelsColor() { return xLabelsColor; }
    public void setYLabelsColor(int scale, int color) { yLabelsColor[scale] = color; }
    public int getYLabelsColor(int scale) { return yLabelsColor[scale]; }
    public void setYTitle(String title, int scale) { yTitle[scale] = title; }
    public String getYTitle(int scale) { return yTitle[scale]; }

    public void setXAxisMin(double min) { xAxisMin = min; }
    public double getXAxisMin() { return xAxisMin; }
    public void setXAxisMax(double max) { xAxisMax = max; }
    public double getXAxisMax() { return xAxisMax; }
    public void setYAxisMin(double min, int scale) { yAxisMin[scale] = min; }
    public double getYAxisMin(int scale) { return yAxisMin[scale]; }
    public void setYAxisMax(double max, int scale) { yAxisMax[scale] = max; }
    public double getYAxisMax(int scale) { return yAxisMax[scale]; }

    /** Top, left, bottom and right margins in pixels. */
    public void setMargins(int[] margins) { this.margins = margins; }
    public int[] getMargins() { return margins; }

    public void setTextTypeface(String familyName, int style) { textTypeface = Typeface.create(familyName, style); }
    public Typeface getTextTypeface() { return textTypeface; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
    public float getAxisTitleTextSize() { return axisTitleTextSize; }
    /** Kept for a chart title; the charts here have none. */
    public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }
    public void setLegendTextSize(float size) { legendTextSize = size; }
    public float getLegendTextSize() { return legendTextSize; }
    /** Added to the room kept below the plot for the legend (three legend text heights, at least one). */
    public void setLegendHeight(int height) { legendHeight = height; }
    public int getLegendHeight() { return legendHeight; }
    /** Shrinks the legend's text when its row is wider than the chart. */
    public void setFitLegend(boolean fit) { fitLegend = fit; }
    public boolean isFitLegend() { return fitLegend; }
    public void setAntialiasing(boolean antialiasing) { this.antialiasing = antialiasing; }
    public boolean isAntialiasing() { return antialiasing; }

    public void setZoomButtonsVisible(boolean visible) { zoomButtonsVisible = visible; }
    public void setPanEnabled(boolean x, boolean y) { panEnabledX = x; panEnabledY = y; }
    public void setClickEnabled(boolean enabled) { clickEnabled = enabled; }
    public void setZoomEnabled(boolean x, boolean y) { zoomEnabledX = x; zoomEnabledY = y; }
    public void setZoomEnabled(boolean enabled) { zoomEnabled = enabled; }
    public void setExternalZoomEnabled(boolean enabled) { externalZoomEnabled = enabled; }
    public void setInScroll(boolean inScroll) { this.inScroll = inScroll; }
}
