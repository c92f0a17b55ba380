/*
 * Supplies fixed default appearance values for an AF/MF switch widget: a root layout entry, a
 * background image and three text elements carrying the sample labels "AFC", "/" and "MF"; all are
 * static and shared across instances.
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
 * AF MF Switch widget appearance class which stores default
 * appearance values for elements in the widget
 */
public class AfMfSwitchAppearances extends BaseWidgetAppearances {

    private static final ViewAppearance afMfView
            = new ViewAppearance(85, 1664, 35, 35, R.layout.widget_af_mf_switch);
    /**
     * Repeats the main view's four values.
     */
    private static final ImageAppearance backgroundImage
            = new ImageAppearance(85, 1664, 35, 35, R.id.image_button_background);
    private static final TextAppearance afText
            = new TextAppearance(86, 1675, 16, 11, R.id.textview_camera_control_af, "AFC", "Roboto-Medium");
    private static final TextAppearance mfText
            = new TextAppearance(106, 1675, 12, 11, R.id.textview_camera_control_mf, "MF", "Roboto-Medium");
    /**
     * Values chain without gaps: the AF text starts at 86 with 16, giving 102 where this separator
     * starts, and 102 + 4 = 106 where the MF text starts.
     */
    private static final TextAppearance separatorText
            = new TextAppearance(102, 1675, 4, 11, R.id.textview_camera_control_separator, "/", "Roboto-Medium");

    /**
     * Listed by ascending first value rather than declaration order, which puts the separator
     * between the two labels.
     */
    private static final Appearance[] elementAppearances = new Appearance[] {
            backgroundImage,
            afText,
            separatorText,
            mfText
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
        return afMfView;
    }
    //endregion
}
