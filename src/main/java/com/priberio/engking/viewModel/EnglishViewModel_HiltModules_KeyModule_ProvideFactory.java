/*
 * Wraps KeyModule.provide as a Dagger Factory of Boolean: get boxes the true it returns, and
 * create returns one shared instance.
 */
package com.priberio.engking.viewModel;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class EnglishViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static EnglishViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return EnglishViewModel_HiltModules.KeyModule.provide();
  }

  // The holder class delays building INSTANCE until create first reads it.
  private static final class InstanceHolder {
    static final EnglishViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new EnglishViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
