/*
 * Supplies, through a(), a b_2 subclass whose b(name) loads the named native library with
 * System.loadLibrary.
 */
package app.loader;

import com.mapbox.mapboxsdk.c_2;

public class LoaderProvider implements c_2 {

    private static class NativeLoader extends com.mapbox.mapboxsdk.b_2 {
        @Override
        public void b(String name) {
            System.loadLibrary(name);
        }
    }

    @Override
    public com.mapbox.mapboxsdk.b_2 a() {
        return new NativeLoader();
    }
}
