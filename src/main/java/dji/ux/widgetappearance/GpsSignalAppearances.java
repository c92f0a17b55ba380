/*
 * Supplies fixed default appearance values for a GPS signal widget: a root layout entry, two
 * images and two text elements with the sample values "12" and "R", all static and shared by every
 * instance.
 */
package dji.ux.widgetappearance;

import androidx.annotation.NonNull;

import dji.ux.R;
import dji.ux.model.base.Appearance;
import dji.ux.model.base.BaseWidgetAppearances;
import dji.ux.model.base.ImageAppearance;
import dji.ux.model.base.TextAppearance;
import dji.ux.model.base.ViewAppearance;

/**
 * GPS Signal widget appearance class which stores default
 * appearance values for elements in the widget
 */
public class GpsSignalAppearances extends BaseWidgetAppearances {

    private static final ViewAppearance mainView
            = new ViewAppearance(185, 125, 42, 22, R.layout.widget_gps_signal);
    private static final ImageAppearance gpsIcon
            = new ImageAppearance(189, 129, 16, 15, R.id.imageview_gps_icon);
    /**
     * Its 221 is 1 past where the signal icon ends (206 + 14 = 220).
     */
    private static final TextAppearance gpsTypeText
            = new TextAppearance(221, 137, 4, 7, R.id.textview_gps_type, "R", "Roboto-Medium");
    private static final ImageAppearance gpsSignalIcon
            = new ImageAppearance(206, 133, 14, 11, R.id.imageview_gps_signal);
    /**
     * Begins at 205, exactly where the GPS icon ends (189 + 16), and overlaps the signal icon's
     * range, which starts at 206.
     */
    private static final TextAppearance satelliteNumberText
            = new TextAppearance(205, 129, 10, 7, R.id.textview_satellite_number, "12", "Roboto-Medium");

    /**
     * Order here differs from declaration order: icon, signal icon, satellite count, then GPS
     * type.
     */
    private static final Appearance[] elementAppearances
            = new Appearance[] {
                gpsIcon,
                gpsSignalIcon,
                satelliteNumberText,
                gpsTypeText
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
        return mainView;
    }
    //endregion
}
