/*
 * Dispatches dynamic-post websocket events to view model actions. Each event must pass a recipient
 * check against the current user and a version check backed by acceptLifecycleEventVersion, or it
 * is dropped. Surviving events are routed by action string; unrecognized actions fall through the
 * when and do nothing.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.repository.ChatRepository
import kotlinx.coroutines.flow.FlowCollector

internal class DynamicPostEventCollector(
  private val viewModel: DynamicPostViewModel,
) : FlowCollector<ChatRepository.DynamicPostWsEvent> {
  override suspend fun emit(event: ChatRepository.DynamicPostWsEvent) {
      if (!shouldProcessDynamicPostRecipient(event.recipientUserId, viewModel.currentUserId)) return
      if (!shouldProcessDynamicPostType110(
              event.action,
              event.dynamicPostId,
              event.version,
              AcceptLifecycleEventVersionReference(viewModel),
          )
      ) {
          return
      }
      // Post-scoped actions are skipped when dynamicPostId is null, while the author actions pass
      // authorId on even when it is null.
      when (event.action) {
          "delete" -> event.dynamicPostId?.let { viewModel.tombstone(it, event.version) }
          "favorite_changed" -> {
              viewModel.refreshIfInitialized(DynamicPostFeedTab.FAVORITES)
              event.dynamicPostId?.let { viewModel.refreshVisibleDetail(it) }
          }
          "publish" -> {
              // A publish refreshes the friends feed only if initialized, plus the author's loaded
              // user feed when authorId is present.
              viewModel.refreshIfInitialized(DynamicPostFeedTab.FRIENDS)
              event.authorId?.let { viewModel.refreshLoadedUserFeed(it) }
          }
          "visibility_changed" -> viewModel.refreshAuthoritative()
          "visibility_revoked" -> event.dynamicPostId?.let { viewModel.revokeAccess(it) }
          "unread_changed" -> viewModel.loadRedDot()
          "interaction_changed" -> if (shouldRefreshDynamicPostInteractionSurfaces(110, event.action)) {
              event.dynamicPostId?.let { viewModel.refreshInteractionSurfaces(it, 110, event.action, event.liked) }
          }
          "author_access_revoked" -> viewModel.removeAuthor(event.authorId)
          "author_access_restored" -> viewModel.restoreAuthor(event.authorId)
      }
  }
}
