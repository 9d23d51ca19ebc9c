package engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravaren.tso8.gp.free.TheSecretOrder8Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start of the game under Robolectric, the Android host here, in place of a device: the
 * README's start command runs it, and the plain test run does not. It launches the activity as
 * the launcher would, lets the main looper run so that the store connects, then closes the game.
 * What the engine stand-in prints shows what the engine received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame
{
    @Test
    public void start()
    {
        ActivityController<TheSecretOrder8Activity> game = Robolectric.buildActivity(TheSecretOrder8Activity.class).create().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        game.pause().stop().destroy();
    }
}
