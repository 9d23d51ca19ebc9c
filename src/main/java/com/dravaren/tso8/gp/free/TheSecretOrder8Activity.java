/*
 * Hosts the game as an Android native activity. When the class loads, it loads the native
 * libraries listed in BuildConfig. Each lifecycle, result, intent and permission callback is
 * forwarded to the modules in BuildConfig.MODULES through one shared dispatcher. Controller key
 * and motion events go to AndroidXInput first and reach the default handling only when it does not
 * consume them.
 */
package com.dravaren.tso8.gp.free;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dravaren.axinput.AndroidXInput;
import com.dravaren.module.ActivityEventDispatcher;

public class TheSecretOrder8Activity extends NativeActivity
{
    // -- INNER STATE.
    private static String                TAG          = "TheSecretOrder8Activity";

    // -- MODULE DISPATCHER.
    private final ActivityEventDispatcher m_Dispatcher = new ActivityEventDispatcher(BuildConfig.MODULES);

    // -- INTERFACE METHODS.
    @Override protected void onCreate(Bundle savedInstanceState)                              { super.onCreate(savedInstanceState); m_Dispatcher.onCreate(this, savedInstanceState); }
    /**
     * Modules are torn down before super.onDestroy, the reverse of onCreate, where super runs
     * first.
     */
    @Override protected void onDestroy()                                                      { m_Dispatcher.onDestroy(); super.onDestroy(); }
    /**
     * Modules write into outState before the platform saves its own state.
     */
    @Override protected void onSaveInstanceState(Bundle outState)                             { m_Dispatcher.onSaveInstanceState(outState); super.onSaveInstanceState(outState); }
    @Override public    void onActivityResult(int requestCode, int resultCode, Intent data)   { m_Dispatcher.onActivityResult(requestCode, resultCode, data); super.onActivityResult(requestCode, resultCode, data); }
    @Override public    void onNewIntent(Intent theIntent)                                    { m_Dispatcher.onNewIntent(theIntent); super.onNewIntent(theIntent); }
    /**
     * Super is not called, so only the dispatcher's modules see permission results.
     */
    @Override public    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { m_Dispatcher.onRequestPermissionsResult(requestCode, permissions, grantResults); }

    // -- INTERFACE CLASS METHODS.
    @Override protected void onStart()                                                        { super.onStart(); m_Dispatcher.onStart(); }
    /**
     * Like the other start and stop callbacks, the platform handles the change first and the
     * modules are notified afterwards.
     */
    @Override protected void onStop()                                                         { super.onStop(); m_Dispatcher.onStop(); }
    @Override protected void onPause()                                                        { super.onPause(); m_Dispatcher.onPause(); }
    @Override protected void onResume()                                                       { super.onResume(); m_Dispatcher.onResume(); }
    @Override protected void onRestart()                                                      { super.onRestart(); m_Dispatcher.onRestart(); }

    // -- INTERFACE METHODS.
    @Override public boolean dispatchGenericMotionEvent(MotionEvent event)                    { if (AndroidXInput.dispatchGenericMotionEvent(event)) return true; return super.dispatchGenericMotionEvent(event); }
    /**
     * A true result from AndroidXInput consumes the event and skips the default dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event)                                 { if (AndroidXInput.dispatchKeyEvent(event)) return true; return super.dispatchKeyEvent(event); }
    /**
     * The empty body keeps the default back handling from running, so pressing back does nothing.
     */
    @Override public    void onBackPressed()                                                  { /* To disable back button. */ }

    /**
     * Looks up a module by class through the dispatcher, so other code can reach a module it did
     * not create.
     */
    public Object findModuleInstance(Class theClass)                                          { return m_Dispatcher.findInstance(theClass); }

    /**
     * Runs once when the class is loaded, before any instance exists, so the native code is loaded
     * before onCreate.
     */
    static
    {
        Log.d(TAG,"Loading Spark CE libraries...");
        for (String lib : BuildConfig.NATIVE_LIBRARIES)
        {
            Log.d(TAG,lib);
            // Libraries load in the order listed, and a missing library makes System.loadLibrary
            // throw UnsatisfiedLinkError during class loading.
            System.loadLibrary(lib);
        }
        Log.d(TAG,"Spark CE libraries loaded.");
    }
}
