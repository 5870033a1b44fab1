// Stand-in of AChartEngine (org.achartengine), which no registry here serves: the point styles
// that the app's charts use.
package org.achartengine.chart;

/** The mark drawn at each point of a line. */
public enum PointStyle {
    CIRCLE, DIAMOND
}
