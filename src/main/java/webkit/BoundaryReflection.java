package webkit;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/** Casts an object handed over by the WebView provider to a support-library boundary interface. */
public final class BoundaryReflection {

    private BoundaryReflection() {
    }

    public static <T> T castTo(Class<T> boundaryInterface, InvocationHandler handler) {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(boundaryInterface, handler);
    }
}
