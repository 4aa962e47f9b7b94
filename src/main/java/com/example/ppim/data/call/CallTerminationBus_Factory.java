/*
 * Supplies CallTerminationBus through a single shared factory whose get() constructs a new,
 * dependency-free bus on every call.
 */
package com.example.ppim.data.call;

import dagger.internal.Factory;

public final class CallTerminationBus_Factory implements Factory<CallTerminationBus> {
  @Override
  public CallTerminationBus get() {
    return newInstance();
  }

  /**
   * Every create() call returns the same factory object held in InstanceHolder below.
   */
  public static CallTerminationBus_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CallTerminationBus newInstance() {
    return new CallTerminationBus();
  }

  private static final class InstanceHolder {
    private static final CallTerminationBus_Factory INSTANCE = new CallTerminationBus_Factory();
  }
}
