package com.dravaren.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Forwards each activity call to every module, in the order of the array it was given.
 */
public class ActivityEventDispatcher
{
    // -- MODULES.
    private final IActivityModule[] m_Modules;

    public ActivityEventDispatcher(IActivityModule[] modules)
    {
        m_Modules = modules;
    }

    // -- INTERFACE METHODS.
    public void onCreate(Activity activity, Bundle savedInstanceState)                         { for (IActivityModule module : m_Modules) module.onCreate(activity, savedInstanceState); }
    public void onDestroy()                                                                    { for (IActivityModule module : m_Modules) module.onDestroy(); }
    public void onSaveInstanceState(Bundle outState)                                           { for (IActivityModule module : m_Modules) module.onSaveInstanceState(outState); }
    public void onActivityResult(int requestCode, int resultCode, Intent data)                 { for (IActivityModule module : m_Modules) module.onActivityResult(requestCode, resultCode, data); }
    public void onNewIntent(Intent theIntent)                                                  { for (IActivityModule module : m_Modules) module.onNewIntent(theIntent); }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { for (IActivityModule module : m_Modules) module.onRequestPermissionsResult(requestCode, permissions, grantResults); }
    public void onStart()                                                                      { for (IActivityModule module : m_Modules) module.onStart(); }
    public void onStop()                                                                       { for (IActivityModule module : m_Modules) module.onStop(); }
    public void onPause()                                                                      { for (IActivityModule module : m_Modules) module.onPause(); }
    public void onResume()                                                                     { for (IActivityModule module : m_Modules) module.onResume(); }
    public void onRestart()                                                                    { for (IActivityModule module : m_Modules) module.onRestart(); }

    /**
     * Returns the first non-null answer of the modules, or null when none holds the class.
     */
    public Object findInstance(Class theClass)
    {
        for (IActivityModule module : m_Modules)
        {
            Object instance = module.findInstance(theClass);

            if (instance != null)
            {
                return instance;
            }
        }

        return null;
    }
}
