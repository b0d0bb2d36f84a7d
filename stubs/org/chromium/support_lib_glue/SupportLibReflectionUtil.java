/*
 * Stand-in for the WebView provider's support-library glue, which a real WebView APK ships and
 * Robolectric lacks (a renderer is not rebuilt). androidx.webkit loads it by name from the WebView
 * class loader. It offers WEB_MESSAGE_LISTENER, keeps the listener each WebView adds and delivers a
 * page's message to it, with its data, source origin and frame.
 */
package org.chromium.support_lib_glue;

import static org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil.castToSuppLibClass;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.Features;

public final class SupportLibReflectionUtil {
    private static final Map<WebView, InvocationHandler> LISTENERS = new WeakHashMap<>();

    private SupportLibReflectionUtil() {
    }

    /** The provider factory that androidx.webkit asks for. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (factory, method, args) -> {
            // Only WEB_MESSAGE_LISTENER is reported here, while a real WebView provider reports
            // many features. Any other factory call, and any WebView call but
            // addWebMessageListener, throws.
            if ("getSupportedFeatures".equals(method.getName())) return new String[] {Features.WEB_MESSAGE_LISTENER};
            if (!"createWebView".equals(method.getName())) throw new UnsupportedOperationException(method.getName());
            WebView view = (WebView) args[0];
            return (InvocationHandler) (provider, call, values) -> {
                if (!"addWebMessageListener".equals(call.getName())) throw new UnsupportedOperationException(call.getName());
                LISTENERS.put(view, (InvocationHandler) values[2]);
                return null;
            };
        };
    }

    /** Sends data as the page's postMessage would, from the given origin and frame. */
    public static void postMessage(WebView view, String data, Uri sourceOrigin, boolean mainFrame) {
        InvocationHandler message = (proxy, method, args) ->
                "getData".equals(method.getName()) ? data : new InvocationHandler[0];
        InvocationHandler replyProxy = (proxy, method, args) -> ((Callable<?>) args[0]).call();
        castToSuppLibClass(WebMessageListenerBoundaryInterface.class, LISTENERS.get(view))
                .onPostMessage(view, message, sourceOrigin, mainFrame, replyProxy);
    }
}
