/*
 * Builds a StorageViewModel from a StorageRepository provider. get resolves the repository and
 * calls newInstance, which can also be called directly with an existing repository. Each get
 * returns a new view model.
 */
package com.example.ppim.ui.viewmodel;

import com.example.ppim.data.repository.StorageRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StorageViewModel_Factory implements Factory<StorageViewModel> {
  private final Provider<StorageRepository> storageRepositoryProvider;

  public StorageViewModel_Factory(Provider<StorageRepository> storageRepositoryProvider) {
    this.storageRepositoryProvider = storageRepositoryProvider;
  }

  @Override
  public StorageViewModel get() {
    // The repository is resolved per call, not at construction, so whether view models share it
    // depends on the provider's scoping.
    return newInstance(storageRepositoryProvider.get());
  }

  public static StorageViewModel_Factory create(
      Provider<StorageRepository> storageRepositoryProvider) {
    return new StorageViewModel_Factory(storageRepositoryProvider);
  }

  public static StorageViewModel newInstance(StorageRepository storageRepository) {
    return new StorageViewModel(storageRepository);
  }
}
