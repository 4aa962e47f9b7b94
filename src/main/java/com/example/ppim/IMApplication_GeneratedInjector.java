package com.example.ppim;

/**
 * Lets the singleton component assign the application's injected fields.
 */
public interface IMApplication_GeneratedInjector {
  void injectIMApplication(IMApplication iMApplication);
}
