package com.dravaren.sparkpromo;

import android.content.Intent;

/**
 * Activity events that a store receives from the module that owns it.
 */
public interface IStoreEventListener
{
    void    destroy();
    void    pause();
    void    resume();
    void    onActivityResult(int requestCode, int resultCode, Intent data);
}
