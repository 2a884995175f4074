/*
 * Holds, as a string, the class name behind KeyModule's LazyClassKey for EnglishViewModel.
 */
package com.priberio.engking.viewModel;

public final class EnglishViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static EnglishViewModel keepFieldType;

  public static String lazyClassKeyName = "com.priberio.engking.viewModel.EnglishViewModel";
}
