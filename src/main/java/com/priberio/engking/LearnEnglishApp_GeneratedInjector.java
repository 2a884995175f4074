/*
 * Declares one method taking the LearnEnglishApp instance to inject; SingletonC implements it.
 */
package com.priberio.engking;

public interface LearnEnglishApp_GeneratedInjector {
  void injectLearnEnglishApp(LearnEnglishApp learnEnglishApp);
}
