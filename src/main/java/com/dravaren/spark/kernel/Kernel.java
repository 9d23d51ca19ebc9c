package com.dravaren.spark.kernel;

import com.dravaren.module.IActivityModule;

/**
 * The engine's core module. It is enabled in BuildConfig.MODULES, and the engine finds it with
 * findModuleInstance(Kernel.class).
 */
public class Kernel implements IActivityModule
{
}
