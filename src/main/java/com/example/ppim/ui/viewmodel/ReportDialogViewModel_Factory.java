/*
 * Builds a ReportDialogViewModel from a ChatRepository provider. get resolves the repository and
 * calls newInstance, which can also be called directly with an existing repository. Each get
 * returns a new view model.
 */
package com.example.ppim.ui.viewmodel;

import com.example.ppim.data.repository.ChatRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReportDialogViewModel_Factory implements Factory<ReportDialogViewModel> {
  private final Provider<ChatRepository> chatRepositoryProvider;

  public ReportDialogViewModel_Factory(Provider<ChatRepository> chatRepositoryProvider) {
    this.chatRepositoryProvider = chatRepositoryProvider;
  }

  @Override
  public ReportDialogViewModel get() {
    // The repository is resolved on every call rather than at construction, so the provider's own
    // scoping decides whether view models share a repository.
    return newInstance(chatRepositoryProvider.get());
  }

  public static ReportDialogViewModel_Factory create(
      Provider<ChatRepository> chatRepositoryProvider) {
    return new ReportDialogViewModel_Factory(chatRepositoryProvider);
  }

  public static ReportDialogViewModel newInstance(ChatRepository chatRepository) {
    return new ReportDialogViewModel(chatRepository);
  }
}
