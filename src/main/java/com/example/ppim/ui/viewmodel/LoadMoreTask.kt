/*
 * Loads the next page of the friends or favorites feed from the snapshot's cursor and merges it
 * into the tab's state flow. The task holds the session epoch, feed generation and authorization
 * epoch from construction, and applies a result only while all three still match. Success and
 * Error both clear loadingMore.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.Resource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal class LoadMoreTask(
  private val tab: DynamicPostFeedTab,
  private val viewModel: DynamicPostViewModel,
  private val epoch: Long,
  private val snapshot: DynamicPostFeedState,
  private val flow: MutableStateFlow<DynamicPostFeedState>,
  private val generation: Long,
  private val accessEpoch: Long,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
      val result = when (tab) {
          DynamicPostFeedTab.FRIENDS -> viewModel.repository.feed(epoch, snapshot.nextCursor)
          DynamicPostFeedTab.FAVORITES -> viewModel.repository.favorites(epoch, snapshot.nextCursor)
      }
      // Ignore results from an old session, a reset feed or a changed authorization.
      if (!viewModel.isCurrent(result, epoch) || flow.value.generation != generation ||
          !shouldApplyDynamicPostNetworkResult(accessEpoch, viewModel.authorizationEpoch)
      ) {
          return
      }
      when (val resource = result.resource) {
          is Resource.Success -> {
              // A success with no page clears loadingMore and returns early.
              val page = resource.data ?: run {
                  flow.update { it.copy(loadingMore = false) }
                  return
              }
              // New items pass through filterAuthoritative and mergeUnique against current.items,
              // read inside update rather than from the snapshot, so changes made while loading
              // are kept.
              flow.update { current ->
                  current.copy(
                      items = viewModel.mergeUnique(current.items, viewModel.filterAuthoritative(page.items)),
                      nextCursor = page.next_cursor,
                      hasMore = page.has_more,
                      loadingMore = false,
                  )
              }
          }
          is Resource.Error -> flow.update { it.copy(loadingMore = false, paginationError = resource.message) }
          is Resource.Loading -> Unit
      }
  }
}
