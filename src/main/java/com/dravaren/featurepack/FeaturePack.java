package com.dravaren.featurepack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.module.IActivityModule;
import com.dravaren.sparkpromo.IStoreEventListener;
import com.dravaren.sparkpromo.google.store.GooglePlayStore;

/**
 * The module that owns the store: it creates it with the activity, hands it the activity's
 * events, and answers it to the engine through findInstance.
 */
public class FeaturePack implements IActivityModule
{
    // -- STORE.
    private IStoreEventListener m_Store = null;

    @Override public void onCreate(Activity activity, Bundle savedInstanceState)               { m_Store = new GooglePlayStore(activity); }
    @Override public void onPause()                                                            { m_Store.pause(); }
    @Override public void onResume()                                                           { m_Store.resume(); }
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)       { m_Store.onActivityResult(requestCode, resultCode, data); }
    @Override public void onDestroy()                                                          { m_Store.destroy(); m_Store = null; }

    @Override
    public Object findInstance(Class theClass)
    {
        if (m_Store != null && theClass.isInstance(m_Store))
        {
            return m_Store;
        }

        return IActivityModule.super.findInstance(theClass);
    }
}
