/*
 * Checks that a ScaledDrawable2d built from the full-rectangle prefab, before any scale is set,
 * returns an eight-float buffer whose first and third values are 0 and 1.
 */
package com.nortevo.maven.gles;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.FloatBuffer;

public class ScaledDrawable2dTest {

    @Test
    public void textureCoordinatesScaleAroundTheCentre() {
        ScaledDrawable2d drawable = new ScaledDrawable2d(Drawable2d.Prefab.FULL_RECTANGLE);
        FloatBuffer unscaled = drawable.getBuffer();
        assertEquals(0.0f, unscaled.get(0), 0);
        assertEquals(1.0f, unscaled.get(2), 0);
        assertEquals(8, unscaled.capacity());
    }
}
