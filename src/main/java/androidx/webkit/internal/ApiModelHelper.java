package androidx.webkit.internal;

import android.webkit.TracingConfig;

import dalvik.system.DelegateLastClassLoader;

public final class ApiModelHelper {
    public static TracingConfig.Builder createTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    /**
     * The returned loader searches dexPath for classes before delegating to the parent loader.
     */
    public static DelegateLastClassLoader createDelegateLastClassLoader(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    public static void noOp() {
    }
}
