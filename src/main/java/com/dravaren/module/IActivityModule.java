package com.dravaren.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A part of the game that receives the activity's lifecycle calls through ActivityEventDispatcher.
 * Every callback does nothing unless the module overrides it.
 */
public interface IActivityModule
{
    default void    onCreate(Activity activity, Bundle savedInstanceState)                   { }
    default void    onDestroy()                                                              { }
    default void    onSaveInstanceState(Bundle outState)                                     { }
    default void    onActivityResult(int requestCode, int resultCode, Intent data)           { }
    default void    onNewIntent(Intent theIntent)                                            { }
    default void    onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }
    default void    onStart()                                                                { }
    default void    onStop()                                                                 { }
    default void    onPause()                                                                { }
    default void    onResume()                                                               { }
    default void    onRestart()                                                              { }

    /**
     * Returns the object of the given class that this module holds, or null. By default that is
     * the module itself when it is an instance of the class.
     */
    default Object  findInstance(Class theClass)                                             { return theClass.isInstance(this) ? this : null; }
}
