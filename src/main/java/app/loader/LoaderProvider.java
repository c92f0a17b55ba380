/*
 * Supplies, through getDefaultLibraryLoader(), a LibraryLoader subclass whose load(name) loads the
 * named native library with System.loadLibrary.
 */
package app.loader;

import com.mapbox.mapboxsdk.LibraryLoaderProvider;

public class LoaderProvider implements LibraryLoaderProvider {

    private static class NativeLoader extends com.mapbox.mapboxsdk.LibraryLoader {
        @Override
        public void load(String name) {
            System.loadLibrary(name);
        }
    }

    @Override
    public com.mapbox.mapboxsdk.LibraryLoader getDefaultLibraryLoader() {
        return new NativeLoader();
    }
}
