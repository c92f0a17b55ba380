/*
 * A shape for OpenGL ES drawing, made from a prefab definition: getBuffer() gives its texture
 * coordinates as a direct float buffer in native byte order.
 */
package com.nortevo.maven.gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Drawable2d {

    /** The pre-fabricated shapes. */
    public enum Prefab {
        FULL_RECTANGLE(new float[] {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f});

        private final float[] texCoords;

        Prefab(float[] texCoords) {
            this.texCoords = texCoords;
        }
    }

    private final FloatBuffer buffer;

    public Drawable2d(Prefab shape) {
        buffer = ByteBuffer.allocateDirect(shape.texCoords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(shape.texCoords).position(0);
    }

    public FloatBuffer getBuffer() {
        return buffer;
    }
}
