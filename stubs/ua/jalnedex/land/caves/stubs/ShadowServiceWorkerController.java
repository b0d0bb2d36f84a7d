/*
 * Stand-in for the WebView provider's ServiceWorkerController, which Robolectric lacks. It keeps
 * the client that the app hands it, through which a service worker's requests go.
 */
package ua.jalnedex.land.caves.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * getInstance always returns one shared controller whose getServiceWorkerWebSettings gives null,
 * unlike Android, which returns a settings object.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final Controller CONTROLLER = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }

    /** The client that the app set last. */
    public static ServiceWorkerClient client() {
        return CONTROLLER.client;
    }

    private static final class Controller extends ServiceWorkerController {
        private ServiceWorkerClient client;

        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }
}
