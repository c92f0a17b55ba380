/*
 * Supplies fixed default appearance values for a focus/exposure switch widget: a root layout entry
 * plus a foreground and background image, all static and shared by every instance.
 */
package dji.ux.widgetappearance;

import androidx.annotation.NonNull;

import dji.ux.R;
import dji.ux.model.base.Appearance;
import dji.ux.model.base.BaseWidgetAppearances;
import dji.ux.model.base.ImageAppearance;
import dji.ux.model.base.ViewAppearance;

/**
 * FocusExposure Switch widget appearance class which stores default
 * appearance values for elements in the widget
 */
public class FocusExposureSwitchAppearances extends BaseWidgetAppearances {

    private static final ViewAppearance mainView
            = new ViewAppearance(85, 1348, 35, 35, R.layout.widget_focus_exposure_switch);
    /**
     * The background repeats the main view's four values; the foreground's 93 and 1356 are 8 past
     * them, and its 19 is 35 minus 16, leaving 8 on each side.
     */
    private static final Appearance[] elementAppearances
            = new Appearance[] {
                    new ImageAppearance(93, 1356, 19, 19, R.id.image_button_foreground),
                    new ImageAppearance(85, 1348, 35, 35, R.id.image_button_background)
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
