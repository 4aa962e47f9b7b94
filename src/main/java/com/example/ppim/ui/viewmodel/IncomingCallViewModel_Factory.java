/*
 * Builds an IncomingCallViewModel for Dagger by keeping a Provider of IncomingCallCoordinator and,
 * on each get(), pulling a coordinator from it and passing it to newInstance, which calls the
 * constructor.
 */
package com.example.ppim.ui.viewmodel;

import com.example.ppim.data.call.IncomingCallCoordinator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IncomingCallViewModel_Factory implements Factory<IncomingCallViewModel> {
  private final Provider<IncomingCallCoordinator> coordinatorProvider;

  public IncomingCallViewModel_Factory(Provider<IncomingCallCoordinator> coordinatorProvider) {
    this.coordinatorProvider = coordinatorProvider;
  }

  @Override
  public IncomingCallViewModel get() {
    // Gives a new view model on every call; whether the coordinator is shared depends on the
    // provider's scope.
    return newInstance(coordinatorProvider.get());
  }

  public static IncomingCallViewModel_Factory create(
      Provider<IncomingCallCoordinator> coordinatorProvider) {
    return new IncomingCallViewModel_Factory(coordinatorProvider);
  }

  public static IncomingCallViewModel newInstance(IncomingCallCoordinator coordinator) {
    return new IncomingCallViewModel(coordinator);
  }
}
