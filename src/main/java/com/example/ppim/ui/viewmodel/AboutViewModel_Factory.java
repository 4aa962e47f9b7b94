/*
 * Creates AboutViewModel objects for Dagger from two providers, one for PublicConfigRepository and
 * one for ManualVersionCheckBus. create wraps the providers in a factory, and get resolves both
 * and forwards them to newInstance. newInstance is also the static path for callers that already
 * hold the two dependencies.
 */
package com.example.ppim.ui.viewmodel;

import com.example.ppim.data.remote.ws.ManualVersionCheckBus;
import com.example.ppim.data.repository.PublicConfigRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AboutViewModel_Factory implements Factory<AboutViewModel> {
  private final Provider<PublicConfigRepository> publicConfigRepositoryProvider;

  private final Provider<ManualVersionCheckBus> manualVersionCheckBusProvider;

  public AboutViewModel_Factory(
      Provider<PublicConfigRepository> publicConfigRepositoryProvider,
      Provider<ManualVersionCheckBus> manualVersionCheckBusProvider) {
    this.publicConfigRepositoryProvider = publicConfigRepositoryProvider;
    this.manualVersionCheckBusProvider = manualVersionCheckBusProvider;
  }

  @Override
  public AboutViewModel get() {
    // Each call builds a new view model from values fetched again from both providers.
    return newInstance(publicConfigRepositoryProvider.get(), manualVersionCheckBusProvider.get());
  }

  public static AboutViewModel_Factory create(
      Provider<PublicConfigRepository> publicConfigRepositoryProvider,
      Provider<ManualVersionCheckBus> manualVersionCheckBusProvider) {
    return new AboutViewModel_Factory(publicConfigRepositoryProvider, manualVersionCheckBusProvider);
  }

  public static AboutViewModel newInstance(PublicConfigRepository publicConfigRepository,
      ManualVersionCheckBus manualVersionCheckBus) {
    // Arguments are forwarded by position to the AboutViewModel constructor.
    return new AboutViewModel(publicConfigRepository, manualVersionCheckBus);
  }
}
