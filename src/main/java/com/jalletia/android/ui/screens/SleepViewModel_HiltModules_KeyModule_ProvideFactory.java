/*
 * Provides the boolean that KeyModule adds for SleepViewModel by delegating to
 * KeyModule.provide(), which returns true.
 */
package com.jalletia.android.ui.screens;

import dagger.internal.Factory;

public final class SleepViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SleepViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SleepViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holds one shared stateless factory; the JVM creates it once, the first time create() touches
   * this nested class.
   */
  private static final class InstanceHolder {
    private static final SleepViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SleepViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
