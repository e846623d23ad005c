/*
 * Exposes RecorderViewModel_HiltModules.KeyModule.provide() as a Boolean factory with one shared
 * instance, which is created through the holder on the first create() call.
 */
package com.jalletia.android.ui.screens;

import dagger.internal.Factory;

public final class RecorderViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RecorderViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RecorderViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * The JVM initializes the holder class lazily and once, so every create() returns this same
     * object.
     */
    private static final RecorderViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RecorderViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
