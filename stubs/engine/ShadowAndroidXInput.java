package engine;

import com.dravaren.axinput.AndroidXInput;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: the engine's side of AndroidXInput's native method.
 */
@Implements(AndroidXInput.class)
public class ShadowAndroidXInput
{
    @Implementation
    protected static void notifyPadState(int slot, int buttons, int leftTrigger, int rightTrigger, int thumbLX, int thumbLY, int thumbRX, int thumbRY)
    {
        // The pad state only reaches this record, and no native code receives it.
        Engine.receive("notifyPadState", slot, buttons, leftTrigger, rightTrigger, thumbLX, thumbLY, thumbRX, thumbRY);
    }
}
