/*
 * Reads and writes sidecar posture and display-feature data in two steps. Each method tries the
 * public field first. If the runtime class lacks that field, it falls back to a reflective getter
 * or setter. When both routes fail, readers return defaults (posture 0, an empty list) and the
 * writer does nothing.
 */
package unnamed;

import androidx.window.sidecar.SidecarDeviceState;
import androidx.window.sidecar.SidecarWindowLayoutInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public abstract class SidecarCompat {

    public static int readPosture(SidecarDeviceState state) {
        state.getClass();
        try {
            return state.posture;

        } catch (NoSuchFieldError error) {
            try {
                Object value = SidecarDeviceState.class.getMethod("getPosture", (Class[]) null).invoke(state, (Object[]) null);
                // A null getter result throws NullPointerException here, and none of the catches
                // below handle it.
                value.getClass();
                return ((Integer) value).intValue();

            } catch (NoSuchMethodException ignore) {
                // A missing getter, a denied access and a getter that throws all report posture 0.
                return 0;

            } catch (IllegalAccessException ignore) {
                return 0;

            } catch (InvocationTargetException ignore) {
                return 0;
            }
        }
    }

    // Postures outside 0..4 are reported as 0
    public static int readValidPosture(SidecarDeviceState state) {
        int posture = readPosture(state);
        return (posture <= 4 && posture >= 0) ? posture : 0;
    }

    public static List readDisplayFeatures(SidecarWindowLayoutInfo info) {
        EmptyValues emptyList = EmptyValues.LIST;
        info.getClass();
        try {
            List features = info.displayFeatures;
            // A null field is turned into the shared empty list, so this path never returns null.
            if (features != null) {
                return features;
            }
            return emptyList;

        } catch (NoSuchFieldError error) {
            try {
                Object value = SidecarWindowLayoutInfo.class.getMethod("getDisplayFeatures", (Class[]) null).invoke(info, (Object[]) null);
                value.getClass();
                return (List) value;

            } catch (NoSuchMethodException ignore) {
                // Every reflective failure returns the same empty list as a null field.
                return emptyList;

            } catch (IllegalAccessException ignore) {
                return emptyList;

            } catch (InvocationTargetException ignore) {
                return emptyList;
            }
        }
    }

    /**
     * Unlike the readers, this method has no null check on state, and a failed write leaves the
     * state unchanged without any signal.
     */
    public static void writePosture(SidecarDeviceState state, int value) {
        try {
            state.posture = value;

        } catch (NoSuchFieldError error) {
            try {
                // Integer.TYPE matches a setter that takes a primitive int.
                Method method = SidecarDeviceState.class.getMethod("setPosture", Integer.TYPE);
                method.invoke(state, Integer.valueOf(value));

            } catch (NoSuchMethodException ignore) {
            } catch (IllegalAccessException ignore) {
            } catch (InvocationTargetException ignore) {
            }
        }
    }
}
