/*
 * Gives the application one Dagger component for the whole process and injects the application's
 * own members from it. ApplicationComponentManager asks the supplier for the component the first
 * time it is needed, and every later call gets the same instance. onCreate runs the injection
 * before the platform's onCreate.
 */
package com.priberio.engking;

import android.app.Application;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * The base that Hilt's Gradle plugin would give LearnEnglishApp: it builds the SingletonC component
 * that Dagger generates from LearnEnglishApp_HiltComponents and injects the application from it.
 */
public abstract class Hilt_LearnEnglishApp extends Application implements GeneratedComponentManagerHolder {
  /**
   * Set before injecting, so a second call to hiltInternalInject, from this class or a subclass,
   * does nothing.
   */
  private boolean injected = false;

  /**
   * The supplier binds this application as the component's context through
   * ApplicationContextModule, so bindings that need a context get this one.
   */
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerLearnEnglishApp_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_LearnEnglishApp.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injection comes first so that injected fields are already set when the rest of startup,
    // including subclass code after super.onCreate, runs.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((LearnEnglishApp_GeneratedInjector) generatedComponent()).injectLearnEnglishApp(UnsafeCasts.<LearnEnglishApp>unsafeCast(this));
    }
  }
}
