/*
 * Supplies fixed default appearance values for a histogram widget: a root layout entry, a chart
 * line view and a close button image, held as static constants returned by the getters.
 */
package dji.ux.widgetappearance;

import androidx.annotation.NonNull;

import dji.ux.R;
import dji.ux.model.base.Appearance;
import dji.ux.model.base.BaseWidgetAppearances;
import dji.ux.model.base.ImageAppearance;
import dji.ux.model.base.ViewAppearance;

/**
 * Histogram widget appearance class which stores default
 * appearance values for elements in the widget
 */
public class HistogramAppearances extends BaseWidgetAppearances {
    private static final ViewAppearance histogramView
            = new ViewAppearance(0, 0, 150, 75, R.layout.widget_histogram);
    /**
     * A ViewAppearance keyed by a view id rather than a layout, with the same 150 and 75 as the
     * root view.
     */
    private static final ViewAppearance chartLineView
            = new ViewAppearance(0, 0, 150, 75, R.id.fpv_camera_chart_line);
    /**
     * All three entries start at 0, 0.
     */
    private static final ImageAppearance closeButton
            = new ImageAppearance(0, 0, 40, 40, R.id.close_btn);

    private static final Appearance[] elementAppearances
            = new Appearance[] {
            chartLineView,
            closeButton
    };

    //region Appearances
    @Override
    @NonNull
    public Appearance[] getElementAppearances() {
        return elementAppearances;
    }

    @Override
    @NonNull
    public ViewAppearance getMainAppearance() {
        return histogramView;
    }
    //endregion
}
