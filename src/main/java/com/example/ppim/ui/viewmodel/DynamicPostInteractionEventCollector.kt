/*
 * Handles interaction websocket events: drops those addressed to other recipients, then refreshes
 * the post's interaction surfaces when the shared refresh check allows it.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.repository.ChatRepository
import kotlinx.coroutines.flow.FlowCollector

internal class DynamicPostInteractionEventCollector(
  private val viewModel: DynamicPostViewModel,
) : FlowCollector<ChatRepository.DynamicPostInteractionWsEvent> {
  override suspend fun emit(event: ChatRepository.DynamicPostInteractionWsEvent) {
          if (!shouldProcessDynamicPostRecipient(event.recipientUserId, viewModel.currentUserId)) return
          // Posts already tombstoned are skipped so a late interaction event cannot refresh them.
          if (event.dynamicPostId in viewModel.tombstones) return
          if (shouldRefreshDynamicPostInteractionSurfaces(111)) {
              viewModel.refreshInteractionSurfaces(event.dynamicPostId, 111)
          }
      }
}
