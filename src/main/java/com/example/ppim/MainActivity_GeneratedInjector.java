package com.example.ppim;

/**
 * Lets the activity component assign the activity's injected fields.
 */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
