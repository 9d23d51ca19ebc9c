package com.dravaren.tso8.gp.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dravaren.sparkpromo.IStoreEventListener;
import com.dravaren.sparkpromo.google.store.GooglePlayStore;
import com.dravaren.sparkpromo.interfaces.R;
import com.dravaren.spark.kernel.Kernel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TheSecretOrder8ActivityTest
{
    @Test
    public void gameStartsUnderTheEngineStandIn()
    {
        TheSecretOrder8Activity activity = Robolectric.buildActivity(TheSecretOrder8Activity.class).create().start().resume().get();

        assertFalse(activity.isFinishing());
    }

    @Test
    public void idsOfTheInterfacesRResolve()
    {
        TheSecretOrder8Activity activity = Robolectric.buildActivity(TheSecretOrder8Activity.class).setup().get();

        assertEquals(activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()), activity.getString(R.string.app_name));
        assertNotNull(activity.getDrawable(R.mipmap.icon));
        assertNotNull(activity.getDrawable(R.mipmap.notif_icon));
    }

    @Test
    public void engineFindsModulesAndTheStore()
    {
        TheSecretOrder8Activity activity = Robolectric.buildActivity(TheSecretOrder8Activity.class).setup().get();
        Object store = activity.findModuleInstance(GooglePlayStore.class);

        assertSame(BuildConfig.MODULES[0], activity.findModuleInstance(Kernel.class));
        assertTrue(store instanceof GooglePlayStore);
        assertSame(store, BuildConfig.MODULES[1].findInstance(IStoreEventListener.class));
        assertNull(activity.findModuleInstance(String.class));
    }

    @Test
    public void pauseAndResumeReachTheStore()
    {
        ActivityController<TheSecretOrder8Activity> controller = Robolectric.buildActivity(TheSecretOrder8Activity.class).setup();
        ShadowLog.clear();

        controller.pause().resume();

        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GooglePlayStore"))
        {
            lines.add(item.msg);
        }
        assertEquals(Arrays.asList("Pause", "Resume"), lines);
    }

    @Test
    public void backLeavesTheGameRunning()
    {
        TheSecretOrder8Activity activity = Robolectric.buildActivity(TheSecretOrder8Activity.class).setup().get();

        activity.onBackPressed();

        assertFalse(activity.isFinishing());
    }
}
