/*
 * Stand-in for the WebView provider's class loader: Robolectric's WebView has none, so
 * androidx.webkit finds no support-library glue. This one holds the glue stand-in.
 */
package ua.jalnedex.land.caves.stubs;

import android.webkit.WebView;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Returns the loader that loaded SupportLibReflectionUtil, not the loader of an installed WebView
 * package.
 */
@Implements(WebView.class)
public class ShadowWebViewProvider extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }
}
