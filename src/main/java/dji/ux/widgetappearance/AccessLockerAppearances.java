/*
 * Supplies fixed default appearance values for an access locker widget: a root layout entry with a
 * background and foreground image, held as static constants that both getters return unchanged.
 */
package dji.ux.widgetappearance;

import androidx.annotation.NonNull;

import dji.ux.R;
import dji.ux.model.base.Appearance;
import dji.ux.model.base.BaseWidgetAppearances;
import dji.ux.model.base.ImageAppearance;
import dji.ux.model.base.ViewAppearance;

/**
 * AccessLocker widget appearance class which stores default
 * appearance values for elements in the widget
 */
public class AccessLockerAppearances extends BaseWidgetAppearances {

    private static final ViewAppearance lockerView
            = new ViewAppearance(85, 1348, 35, 35, R.layout.widget_access_locker);
    /**
     * Same four values as lockerView; these numbers also match the FocusExposureSwitchAppearances
     * entries exactly.
     */
    private static final ImageAppearance backgroundImage
            = new ImageAppearance(85, 1348, 35, 35, R.id.image_button_background);
    private static final ImageAppearance foregroundImage
            = new ImageAppearance(93, 1356, 19, 19, R.id.image_button_foreground) ;
    /**
     * The foreground comes before the background here, the reverse of the field declaration order.
     */
    private static final Appearance[] elementAppearances
            = new Appearance[] {
                    foregroundImage,
                    backgroundImage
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
        return lockerView;
    }
    //endregion
}
