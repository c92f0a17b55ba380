/*
 * Returns a copy of the base shape's float buffer with every value scaled by mScale around 0.5.
 * The copy is computed on the first call and reused while mDirty stays false.
 */
package com.nortevo.maven.gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Variant of Drawable2d whose buffer values are scaled around 0.5.
 */
public class ScaledDrawable2d extends Drawable2d {
    private FloatBuffer scaledBuffer;
    private float mScale = 1.0f;
    private boolean mDirty = true;

    /**
     * Prepares a drawable from a "pre-fabricated" shape definition.
     */
    public ScaledDrawable2d(Prefab shape) {
        super(shape);
    }

    @Override
    public FloatBuffer getBuffer() {
        if (!mDirty) {
            return scaledBuffer;
        }

        // Allocate the scaled buffer on first use.
        FloatBuffer buffer = super.getBuffer();
        int capacity = buffer.capacity();
        if (scaledBuffer == null) {
            // Four bytes per float, in native byte order as OpenGL ES expects.
            ByteBuffer bb = ByteBuffer.allocateDirect(capacity * 4);
            bb.order(ByteOrder.nativeOrder());
            scaledBuffer = bb.asFloatBuffer();
        }

        // Apply scaling factor.
        FloatBuffer scaled = scaledBuffer;
        float scale = mScale;
        for (int i = 0; i < capacity; i++) {
            // Absolute get and put leave both buffers' positions alone. With scale 2, 0.0 maps to
            // -0.5 and 1.0 to 1.5; scale 1 leaves values unchanged.
            scaled.put(i, ((buffer.get(i)-0.5f) * scale) + 0.5f);
        }

        mDirty = false;
        return scaledBuffer;
    }
}
