package com.dravaren.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ActivityEventDispatcherTest
{
    /**
     * Writes each call it receives, under its name, to a list that the modules share.
     */
    private static class RecordingModule implements IActivityModule
    {
        private final String m_Name;
        private final List<String> m_Calls;

        RecordingModule(String name, List<String> calls)
        {
            m_Name = name;
            m_Calls = calls;
        }

        @Override public void onCreate(Activity activity, Bundle savedInstanceState)              { m_Calls.add(m_Name + ".onCreate"); }
        @Override public void onDestroy()                                                         { m_Calls.add(m_Name + ".onDestroy"); }
        @Override public void onSaveInstanceState(Bundle outState)                                { m_Calls.add(m_Name + ".onSaveInstanceState"); }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data)      { m_Calls.add(m_Name + ".onActivityResult " + requestCode + " " + resultCode); }
        @Override public void onNewIntent(Intent theIntent)                                       { m_Calls.add(m_Name + ".onNewIntent"); }
        @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { m_Calls.add(m_Name + ".onRequestPermissionsResult " + requestCode + " " + permissions[0] + " " + grantResults[0]); }
        @Override public void onStart()                                                           { m_Calls.add(m_Name + ".onStart"); }
        @Override public void onStop()                                                            { m_Calls.add(m_Name + ".onStop"); }
        @Override public void onPause()                                                           { m_Calls.add(m_Name + ".onPause"); }
        @Override public void onResume()                                                          { m_Calls.add(m_Name + ".onResume"); }
        @Override public void onRestart()                                                         { m_Calls.add(m_Name + ".onRestart"); }
    }

    @Test
    public void forwardsEachCallToEveryModuleInOrder()
    {
        List<String> calls = new ArrayList<String>();
        ActivityEventDispatcher dispatcher = new ActivityEventDispatcher(new IActivityModule[] { new RecordingModule("a", calls), new RecordingModule("b", calls) });

        dispatcher.onCreate(null, null);
        dispatcher.onStart();
        dispatcher.onResume();
        dispatcher.onActivityResult(7, -1, null);
        dispatcher.onNewIntent(null);
        dispatcher.onRequestPermissionsResult(3, new String[] { "p" }, new int[] { 0 });
        dispatcher.onSaveInstanceState(null);
        dispatcher.onPause();
        dispatcher.onStop();
        dispatcher.onRestart();
        dispatcher.onDestroy();

        assertEquals(Arrays.asList(
            "a.onCreate", "b.onCreate", "a.onStart", "b.onStart", "a.onResume", "b.onResume",
            "a.onActivityResult 7 -1", "b.onActivityResult 7 -1", "a.onNewIntent", "b.onNewIntent",
            "a.onRequestPermissionsResult 3 p 0", "b.onRequestPermissionsResult 3 p 0",
            "a.onSaveInstanceState", "b.onSaveInstanceState", "a.onPause", "b.onPause", "a.onStop", "b.onStop",
            "a.onRestart", "b.onRestart", "a.onDestroy", "b.onDestroy"), calls);
    }

    @Test
    public void findInstanceAnswersTheFirstModuleThatHoldsTheClass()
    {
        RecordingModule first = new RecordingModule("a", null);
        ActivityEventDispatcher dispatcher = new ActivityEventDispatcher(new IActivityModule[] { first, new RecordingModule("b", null) });

        assertSame(first, dispatcher.findInstance(RecordingModule.class));
        assertNull(dispatcher.findInstance(String.class));
    }
}
