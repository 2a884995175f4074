/*
 * Declares one method taking a MainActivity to inject; ActivityC implements it.
 */
package com.priberio.engking;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
