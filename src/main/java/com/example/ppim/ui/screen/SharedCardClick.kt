/*
 * Turns a click on a shared user card into a profile navigation request. The card's JSON fields
 * fill a ProfileSeed, so the profile screen gets the card's data along with the request. The
 * request is tied to the signed-in account id, read from ChatViewModel inside a coroutine on the
 * given scope.
 */
package com.example.ppim.ui.screen

import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.domain.profile.ProfileOrigin
import com.example.ppim.domain.profile.ProfileSeed
import com.example.ppim.ui.viewmodel.ChatViewModel
import com.example.ppim.util.L
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Opens the profile of the user shown on a shared card message. */
internal class SharedCardClick(
    private val scope: CoroutineScope,
    private val contentObj: JsonObject,
    private val viewModel: ChatViewModel,
    private val onNavigateToUserProfile: (ProfileNavigationRequest) -> Unit
) : () -> Unit {

    override fun invoke() {
        scope.launch {
            // Any exception here, such as a field holding the wrong JSON type, is logged rather
            // than thrown out of the coroutine.
            try {
                // A missing user_id key ends the click silently, while a JSON null or non-numeric
                // value throws into the catch.
                val sharedUserId = contentObj["user_id"]?.asInt ?: return@launch
                val myId = viewModel.getCurrentUserId()
                // Navigation happens only for a positive current id; otherwise the click does
                // nothing.
                if (myId > 0) {
                    // Each optional seed field becomes null when its key is absent or holds JSON
                    // null, because `takeUnless` stops `asString`/`asInt` from throwing on
                    // JsonNull.
                    onNavigateToUserProfile(
                        ProfileNavigationRequest.create(
                            ownerAccountId = myId,
                            userId = sharedUserId,
                            origin = ProfileOrigin.SHARED_CARD,
                            seed = ProfileSeed(
                                id = sharedUserId,
                                username = contentObj["username"]?.takeUnless { it.isJsonNull }?.asString,
                                nickname = contentObj["nickname"]?.takeUnless { it.isJsonNull }?.asString,
                                avatarStorageKey = contentObj["avatar_storage_key"]?.takeUnless { it.isJsonNull }?.asString,
                                sex = contentObj["sex"]?.takeUnless { it.isJsonNull }?.asInt,
                                description = contentObj["description"]?.takeUnless { it.isJsonNull }?.asString
                            )
                        )
                    )
                }
            } catch (e: Exception) { L.e("CHAT: Card click error", e) }
        }
    }
}
