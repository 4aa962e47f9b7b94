package com.example.ppim

import androidx.navigation.NavHostController
import com.example.ppim.data.local.AccountManager
import com.example.ppim.ui.components.InAppBannerClick
import kotlinx.coroutines.flow.FlowCollector

/**
 * Opens the clicked banner's conversation, but only while the banner's owner user and epoch still
 * match the current account.
 */
class InAppBannerClickCollector(
    private val accountManager: AccountManager,
    private val navController: NavHostController,
) : FlowCollector<InAppBannerClick> {
    override suspend fun emit(value: InAppBannerClick) {
        // Ignore clicks on banners raised for an account or session that is no longer active
        if (!accountManager.isCurrentAccountEpoch(value.ownerUserId, value.ownerEpoch)) return
        navigateToChat(navController, value.convId.toString(), value.convType, value.title)
    }
}
