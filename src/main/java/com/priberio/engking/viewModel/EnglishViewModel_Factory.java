/*
 * Supplies EnglishViewModel through Dagger's Factory: each get builds a fresh one with the
 * no-argument constructor, while create returns one shared factory.
 */
package com.priberio.engking.viewModel;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class EnglishViewModel_Factory implements Factory<EnglishViewModel> {
  @Override
  public EnglishViewModel get() {
    return newInstance();
  }

  public static EnglishViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static EnglishViewModel newInstance() {
    return new EnglishViewModel();
  }

  // The holder class delays building INSTANCE until create first reads it.
  private static final class InstanceHolder {
    static final EnglishViewModel_Factory INSTANCE = new EnglishViewModel_Factory();
  }
}
