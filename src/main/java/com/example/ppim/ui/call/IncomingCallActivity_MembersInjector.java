/*
 * Fills the injectable field of an IncomingCallActivity that already exists. injectMembers pulls
 * one CallForegroundSession from the provider and hands it to the static injectForegroundSession,
 * which writes it straight into the activity's foregroundSession field.
 */
package com.example.ppim.ui.call;

import com.example.ppim.data.agora.CallForegroundSession;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class IncomingCallActivity_MembersInjector implements MembersInjector<IncomingCallActivity> {
  private final Provider<CallForegroundSession> foregroundSessionProvider;

  public IncomingCallActivity_MembersInjector(
      Provider<CallForegroundSession> foregroundSessionProvider) {
    this.foregroundSessionProvider = foregroundSessionProvider;
  }

  public static MembersInjector<IncomingCallActivity> create(
      Provider<CallForegroundSession> foregroundSessionProvider) {
    return new IncomingCallActivity_MembersInjector(foregroundSessionProvider);
  }

  @Override
  public void injectMembers(IncomingCallActivity instance) {
    injectForegroundSession(instance, foregroundSessionProvider.get());
  }

  public static void injectForegroundSession(IncomingCallActivity instance,
      CallForegroundSession foregroundSession) {
    // This is a direct field write from another class, so foregroundSession cannot be private in
    // IncomingCallActivity; the value is stored as given, with no null check.
    instance.foregroundSession = foregroundSession;
  }
}
