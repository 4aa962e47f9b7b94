/*
 * Creates BugReportViewModel objects for Dagger from one BugReportRepository provider. get
 * resolves the provider and passes the repository to newInstance, which calls the constructor.
 */
package com.example.ppim.ui.viewmodel;

import com.example.ppim.data.repository.BugReportRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BugReportViewModel_Factory implements Factory<BugReportViewModel> {
  private final Provider<BugReportRepository> repositoryProvider;

  public BugReportViewModel_Factory(Provider<BugReportRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public BugReportViewModel get() {
    // A fresh repository lookup and a new view model on every call; the provider decides whether
    // the repository is shared.
    return newInstance(repositoryProvider.get());
  }

  public static BugReportViewModel_Factory create(
      Provider<BugReportRepository> repositoryProvider) {
    return new BugReportViewModel_Factory(repositoryProvider);
  }

  public static BugReportViewModel newInstance(BugReportRepository repository) {
    return new BugReportViewModel(repository);
  }
}
