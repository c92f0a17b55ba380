/*
 * Checks that the default loader fails with an UnsatisfiedLinkError naming the library when no
 * native library by that name exists.
 */
package app.loader;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoaderProviderTest {

    @Test
    public void loaderHandsTheLibraryNameToSystemLoadLibrary() {
        UnsatisfiedLinkError error = assertThrows(UnsatisfiedLinkError.class,
                () -> new LoaderProvider().getDefaultLibraryLoader().load("maven_no_such_lib"));
        assertTrue(error.getMessage(), error.getMessage().contains("maven_no_such_lib"));
    }
}
