/*
 * Two Dagger modules register EnglishViewModel with Hilt's view-model maps, both keyed by its
 * class.
 */
package com.priberio.engking.viewModel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class EnglishViewModel_HiltModules {
  private EnglishViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts EnglishViewModel into the ViewModel map under its class key; ViewModelC installs this
     * module.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(EnglishViewModel.class)
    public abstract ViewModel binds(EnglishViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The true value only marks that the key is present; ActivityRetainedC installs this module.
     */
    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(EnglishViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
