// Stand-in of AChartEngine (org.achartengine), which no registry here serves: the series of one chart.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** The series one chart draws, in the order they were added. */
public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<XYSeries>();

    public void addSeries(XYSeries s) {
        series.add(s);
    }

    public void clear() {
        series.clear();
    }

    public int getSeriesCount() {
        return series.size();
    }

    public XYSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
