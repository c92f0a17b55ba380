/*
 * Supplies fixed default appearance values for a format-and-storage widget: a root layout entry, a
 * card type icon and three text elements with sample values, all static and returned unchanged by
 * the getters.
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
 * FormatAndStorage widget appearance class which stores default
 * appearance values for elements in the widget
 */
public class FormatAndStorageAppearances extends BaseWidgetAppearances {
    private static final TextAppearance capacityTitleText
            = new TextAppearance(468, 1598, 35, 9, R.id.TextView_card_info_title, "CAPACITY", "Roboto-Regular");
    /**
     * Starts at 1608, 10 after the capacity title's 1598, which is 1 more than that title's 9.
     */
    private static final TextAppearance capacityValueText
            = new TextAppearance(468, 1608, 45, 13, R.id.TextView_card_info_value, "UNKNOWN", "Roboto-Medium");;
    private static final ImageAppearance cardTypeIcon
            = new ImageAppearance(396, 1599, 11, 8, R.id.ImageView_card_type);
    private static final TextAppearance imageFormatText
            = new TextAppearance(395, 1608, 70, 13, R.id.TextView_image_format_value, "Radiometric JPEG",  "Roboto-Medium");
    /**
     * Holds only the four child entries, in declaration order; the root view stays separate and
     * comes from getMainAppearance.
     */
    private static final Appearance[] elementAppearances
            = new Appearance[] {
                capacityTitleText,
                capacityValueText,
                cardTypeIcon,
                imageFormatText
    };

    /**
     * Every element's first value (395 to 468) and second value (1598 to 1608) is above this
     * view's 387 and 1594.
     */
    private static final ViewAppearance mainView
            = new ViewAppearance(387, 1594, 130, 30, R.layout.widget_format_and_storage);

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
