/*
 * Builds PreLoginFeedbackViewModel for Dagger from one PreLoginFeedbackRepository provider: get()
 * resolves the provider and passes the repository to newInstance, which calls the constructor, and
 * create() wraps the provider in a new factory.
 */
package com.example.ppim.ui.viewmodel;

import com.example.ppim.data.repository.PreLoginFeedbackRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PreLoginFeedbackViewModel_Factory implements Factory<PreLoginFeedbackViewModel> {
  private final Provider<PreLoginFeedbackRepository> repositoryProvider;

  public PreLoginFeedbackViewModel_Factory(
      Provider<PreLoginFeedbackRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public PreLoginFeedbackViewModel get() {
    // Creates a new view model on each call; whether the repository is shared follows the
    // provider's scope.
    return newInstance(repositoryProvider.get());
  }

  public static PreLoginFeedbackViewModel_Factory create(
      Provider<PreLoginFeedbackRepository> repositoryProvider) {
    return new PreLoginFeedbackViewModel_Factory(repositoryProvider);
  }

  public static PreLoginFeedbackViewModel newInstance(PreLoginFeedbackRepository repository) {
    return new PreLoginFeedbackViewModel(repository);
  }
}
