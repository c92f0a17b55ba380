/*
 * Holds fixed default appearance values for a flight-mode widget, one root layout entry plus an
 * icon and a text element, and hands the same static objects to every caller through two getter
 * overrides.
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
 * Flight Mode widget appearance class which stores default
 * appearance values for elements in the widget
 */
public class FlightModeAppearances extends BaseWidgetAppearances {

    private static final ViewAppearance flightModeView
            = new ViewAppearance(182, 0, 103, 22, R.layout.widget_flightmode);
    /**
     * Its first two values, 184 and 2, are each 2 more than the main view's 182 and 0.
     */
    private static final ImageAppearance flightModeIcon
            = new ImageAppearance(184, 2, 18, 18, R.id.imageview_flight_mode_icon);
    private static final TextAppearance flightModeText
            = new TextAppearance(207, 4, 76, 15, R.id.textview_flight_mode_string, "Terrain Following", "Roboto-Medium");

    /**
     * Only the icon and text are listed; the root view is reached through getMainAppearance
     * instead.
     */
    private static final Appearance[] elementAppearances
            = new Appearance[] {
                flightModeIcon,
                flightModeText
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
        return flightModeView;
    }
    //endregion
}
