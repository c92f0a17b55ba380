/*
 * Supplies fixed default appearance values for an AE lock widget, pairing a root layout entry with
 * a background image, a lock icon and an "AE" text element; both getters return the same static
 * objects on every call.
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
 * AE Lock widget appearance class which stores default
 * appearance values for elements in the widget
 */
public class AeLockAppearances extends BaseWidgetAppearances {
    private static final ViewAppearance aeLockView
            = new ViewAppearance(85, 1506, 35, 35, R.layout.widget_aelock);
    /**
     * Uses the same four values as aeLockView, so the background lines up with the root view.
     */
    private static final ImageAppearance backgroundImage
            = new ImageAppearance(85, 1506, 35, 35, R.id.image_button_background);
    private static final ImageAppearance lockIcon
            = new ImageAppearance(89, 1518, 8, 11, R.id.imageview_lock);
    /**
     * The lock icon starts at 89 and spans 8, ending at 97, and this title's first value is 100,
     * leaving a 3 gap.
     */
    private static final TextAppearance lockTitle
            = new TextAppearance(100, 1517, 16, 14, R.id.textview_lock_title, "AE", "Roboto-Medium");

    private static final Appearance[] elementAppearances = new Appearance[] {
            backgroundImage,
            lockIcon,
            lockTitle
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
        return aeLockView;
    }
    //endregion
}
