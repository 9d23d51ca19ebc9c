package com.dravaren.axinput;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dravaren.tso8.gp.free.TheSecretOrder8Activity;

import engine.Engine;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Controller events through the launched game's dispatch methods, and the pad states that the
 * engine stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidXInputTest
{
    private TheSecretOrder8Activity m_Activity;

    @Before
    public void launchGame()
    {
        m_Activity = Robolectric.buildActivity(TheSecretOrder8Activity.class).setup().get();
    }

    @Test
    public void gamepadButtonSetsThenClearsItsBit()
    {
        assertTrue(m_Activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 1, InputDevice.SOURCE_GAMEPAD)));
        assertEquals(0x1000, (int) lastPad()[1] & 0x1000);

        assertTrue(m_Activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 1, InputDevice.SOURCE_GAMEPAD)));
        assertEquals(0, (int) lastPad()[1] & 0x1000);
    }

    @Test
    public void joystickMoveIsScaledToXInputRanges()
    {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        coords.setAxisValue(MotionEvent.AXIS_Y, -1f);
        coords.setAxisValue(MotionEvent.AXIS_Z, -1f);
        coords.setAxisValue(MotionEvent.AXIS_RZ, 0.5f);
        coords.setAxisValue(MotionEvent.AXIS_BRAKE, 0.5f);
        coords.setAxisValue(MotionEvent.AXIS_RTRIGGER, 1f);
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, 1f);

        assertTrue(m_Activity.dispatchGenericMotionEvent(move(1, InputDevice.SOURCE_JOYSTICK, coords)));
        // The D-pad bits, then left and right trigger, left thumb X and Y, right thumb X and Y.
        Object[] pad = lastPad();
        assertEquals(0x0008, (int) pad[1] & 0x000F);
        assertArrayEquals(new Object[] { 128, 255, 16384, 32767, -32768, -16384 }, Arrays.copyOfRange(pad, 2, 8));
    }

    @Test
    public void otherDevicesAreLeftAloneAndControllersGetTheirOwnSlots()
    {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        int before = Engine.calls().size();

        assertFalse(m_Activity.dispatchGenericMotionEvent(move(5, InputDevice.SOURCE_TOUCHSCREEN, coords)));
        assertFalse(m_Activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 6, InputDevice.SOURCE_KEYBOARD)));
        assertEquals(before, Engine.calls().size());

        m_Activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 1, InputDevice.SOURCE_GAMEPAD));
        assertEquals(0, lastPad()[0]);
        m_Activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 2, InputDevice.SOURCE_GAMEPAD));
        assertEquals(1, lastPad()[0]);
    }

    private static KeyEvent key(int action, int keyCode, int deviceId, int source)
    {
        return new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, 0, 0, source);
    }

    private static MotionEvent move(int deviceId, int source, MotionEvent.PointerCoords coords)
    {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { properties }, new MotionEvent.PointerCoords[] { coords }, 0, 0, 1, 1, deviceId, 0, source, 0);
    }

    /**
     * The arguments of the last pad state the engine received: slot, buttons, triggers, thumbs.
     */
    private static Object[] lastPad()
    {
        List<Engine.Call> calls = Engine.calls();
        Engine.Call call = calls.get(calls.size() - 1);
        assertEquals("notifyPadState", call.name);
        return call.args;
    }
}
