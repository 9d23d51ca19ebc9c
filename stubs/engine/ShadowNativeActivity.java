package engine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Engine stand-in: NativeActivity's onCreate, which on a device loads the native engine and hands
 * it the window. Under Robolectric that cast of the class loader to dalvik's BaseDexClassLoader
 * throws, so only Activity's part of onCreate runs. Nothing else of NativeActivity is replaced.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
    @RealObject private NativeActivity m_Activity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState)
    {
        // @Direct runs Activity.onCreate itself, bypassing NativeActivity's own override, so no
        // native library is loaded and no window or input-queue callbacks are registered.
        reflector(ActivityReflector.class, m_Activity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector
    {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
