package com.dravaren.tso8.gp.free;

import com.dravaren.featurepack.FeaturePack;
import com.dravaren.module.IActivityModule;
import com.dravaren.spark.kernel.Kernel;

/**
 * Class providing build-time configuration.
 */
public final class BuildConfig
{
    /** Game's package name. */
    public static final String APPLICATION_ID = "com.dravaren.tso8.gp.free";
        
    /** Game's build type. */
    public static final String BUILD_TYPE = "release";
        
    /** Game's version code. */
    public static final int VERSION_CODE = 14;
        
    /** Game's version name. */
    public static final String VERSION_NAME = "2.5";

    /** Game's enabling modules. */
    public static final IActivityModule[] MODULES = new IActivityModule[] {    
    new Kernel(),
    new FeaturePack()
    };

    /** Game's debugging flag. */
    public static final boolean DEBUG = false;

    /** Game's native libraries. */
    public static final String[] NATIVE_LIBRARIES = new String[] {"GameAppAndroid"};
}
