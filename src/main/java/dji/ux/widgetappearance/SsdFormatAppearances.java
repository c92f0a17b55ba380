/*
 * Supplies fixed default appearance values for an SSD format widget: a root layout entry plus two
 * icons and five text elements carrying sample strings. The values are static, so every instance
 * hands out the same array and objects. mainView is declared after the array, but the array never
 * refers to it and only its getter reads it, so that ordering has no effect.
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
 * Format widget appearance class which stores default
 * appearance values for elements in the widget
 */
public class SsdFormatAppearances extends BaseWidgetAppearances {
    private static final ImageAppearance ssdIcon
            = new ImageAppearance(582, -360, 11, 8, R.id.ssd_icon);
    private static final ImageAppearance ssdStatusIcon
            = new ImageAppearance(594, -358, 6, 6, R.id.ssd_status_icon);
    private static final TextAppearance clipInfoText
            = new TextAppearance(606, -361, 70, 8, R.id.ssd_clip_info_tv, "DH C001_001.clip", "Roboto-Regular");
    private static final TextAppearance capacityTitleText
            = new TextAppearance(677, -361, 41, 8, R.id.ssd_capacity_title, "CAPACITY", "Roboto-Regular");
    private static final TextAppearance formatInfoText
            = new TextAppearance(582, -351, 88, 13, R.id.ssd_format_info, "3840x2160/120.000", "Roboto-Medium");
    /**
     * Shares all four values with formatInfoText, so the status and format texts occupy the same
     * slot; both are in the element list.
     */
    private static final TextAppearance statusInfoText
            = new TextAppearance(582, -351, 88, 13, R.id.ssd_status_info, "SSD Verification Failed", "Roboto-Medium");
    private static final TextAppearance capacityValueText
            = new TextAppearance(677, -351, 35, 13, R.id.ssd_capacity_value, "999G", "Roboto-Medium");
    private static final Appearance[] elementAppearances
            = new Appearance[] {
            ssdIcon,
            ssdStatusIcon,
            statusInfoText,
            clipInfoText,
            capacityTitleText,
            formatInfoText,
            capacityValueText
    };

    /**
     * Its second value, -364, is lower than every element's, which run from -361 to -351.
     */
    private static final ViewAppearance mainView
            = new ViewAppearance(571, -364, 150, 30, R.layout.widget_ssd_format);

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
