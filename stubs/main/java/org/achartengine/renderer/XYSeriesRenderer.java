// Stand-in of AChartEngine (org.achartengine), which no registry here serves: how one series is drawn.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

/** The colour of one series' line and points, the mark at each point and whether it is filled. */
public class XYSeriesRenderer {
    private int color = Color.BLUE;
    private PointStyle pointStyle = PointStyle.CIRCLE;
    private boolean fillPoints;

    public void setColor(int color) { this.color = color; }
    public int getColor() { return color; }
    public void setPointStyle(PointStyle pointStyle) { this.pointStyle = pointStyle; }
    public PointStyle getPointStyle() { return pointStyle; }
    public void setFillPoints(boolean fillPoints) { this.fillPoints = fillPoints; }
    public boolean isFillPoints() { return fillPoints; }
}
