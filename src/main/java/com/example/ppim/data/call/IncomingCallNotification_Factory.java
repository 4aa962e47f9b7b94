/*
 * Builds IncomingCallNotification from a Context provider. Unlike the dependency-free factories,
 * which share one instance, create() returns a new factory on each call, and get() constructs a
 * fresh notification object every time.
 */
package com.example.ppim.data.call;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IncomingCallNotification_Factory implements Factory<IncomingCallNotification> {
  private final Provider<Context> contextProvider;

  public IncomingCallNotification_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public IncomingCallNotification get() {
    return newInstance(contextProvider.get());
  }

  public static IncomingCallNotification_Factory create(Provider<Context> contextProvider) {
    return new IncomingCallNotification_Factory(contextProvider);
  }

  public static IncomingCallNotification newInstance(Context context) {
    return new IncomingCallNotification(context);
  }
}
