package androidx.webkit.internal;

import android.webkit.TracingConfig;

import dalvik.system.DelegateLastClassLoader;

public final class ApiModelHelper {
    public static TracingConfig.Builder createTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    /**
     * The returned loader searches str's path for classes before delegating to the parent
     * classLoader.
     */
    public static DelegateLastClassLoader createDelegateLastClassLoader(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static void noOp() {
    }
}
