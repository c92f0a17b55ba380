/*
 * Checks AeLockAppearances: its main appearance uses the widget_aelock layout, and it has exactly
 * three element appearances, the background, lock image and title in that order, with the title at
 * x 100.
 */
package dji.ux.widgetappearance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import dji.ux.R;
import dji.ux.model.base.Appearance;

import org.junit.Test;

public class AppearancesTest {

    @Test
    public void aeLockElementsCarryTheWidgetIds() {
        AeLockAppearances appearances = new AeLockAppearances();
        assertEquals(R.layout.widget_aelock, appearances.getMainAppearance().getViewID());
        Appearance[] elements = appearances.getElementAppearances();
        assertEquals(3, elements.length);
        assertEquals(R.id.image_button_background, elements[0].getViewID());
        assertEquals(R.id.imageview_lock, elements[1].getViewID());
        assertEquals(R.id.textview_lock_title, elements[2].getViewID());
        assertEquals(100, elements[2].getPositionX());
        // Two new instances return the same array, so the elements are shared, and changing one
        // changes it for every instance.
        assertSame(elements, new AeLockAppearances().getElementAppearances());
    }
}
