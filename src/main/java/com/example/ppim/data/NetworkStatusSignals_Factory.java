/*
 * Supplies NetworkStatusSignals, which needs no dependencies, through one shared factory object;
 * get() still constructs a new NetworkStatusSignals on every call.
 */
package com.example.ppim.data;

import dagger.internal.Factory;

public final class NetworkStatusSignals_Factory implements Factory<NetworkStatusSignals> {
  @Override
  public NetworkStatusSignals get() {
    return newInstance();
  }

  public static NetworkStatusSignals_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static NetworkStatusSignals newInstance() {
    return new NetworkStatusSignals();
  }

  /**
   * This holder class defers creating the shared factory until create() first reads INSTANCE, and
   * class initialization runs only once.
   */
  private static final class InstanceHolder {
    private static final NetworkStatusSignals_Factory INSTANCE = new NetworkStatusSignals_Factory();
  }
}
