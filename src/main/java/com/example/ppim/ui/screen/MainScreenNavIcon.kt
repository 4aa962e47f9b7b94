package com.example.ppim.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ppim.data.remote.dto.DynamicPostRedDot
import com.example.ppim.ui.MainTab
import com.example.ppim.ui.components.MessageListTitle
import com.example.ppim.ui.components.PPBadge
import com.example.ppim.ui.theme.UnreadRed

/** The red-dot state as read by the badges; no answer yet reads as nothing unread. */
internal fun State<DynamicPostRedDot?>.readRedDot(): DynamicPostRedDot = value ?: DynamicPostRedDot()

/** A bottom-bar tab's icon: the unread count on conversations and contacts, a red dot on the feed. */
@Composable
internal fun MainScreenNavIcon(
    tab: MainTab,
    selected: Boolean,
    conversationsUnreadCount: State<Int>,
    contactsUnreadCount: State<Int>,
    dynamicPostRedDot: State<DynamicPostRedDot?>
) {
    val count = when (tab) {
        MainTab.Conversations -> conversationsUnreadCount.value
        MainTab.Contacts -> contactsUnreadCount.value
        else -> 0
    }
    val redDot = tab == MainTab.Dynamic && dynamicPostRedDot.readRedDot().let { it.has_unread || it.unread_interaction_count > 0 }
    val icon = when (tab) {
        MainTab.Conversations -> if (selected) Icons.Filled.ChatBubble else Icons.Outlined.ChatBubbleOutline
        MainTab.Contacts -> if (selected) Icons.Filled.People else Icons.Outlined.People
        MainTab.Dynamic -> if (selected) Icons.Filled.Explore else Icons.Outlined.Explore
        MainTab.Profile -> if (selected) Icons.Filled.Person else Icons.Outlined.Person
    }
    BadgedBox(
        badge = {
            if (count > 0) PPBadge(count = count)
            else if (redDot) Box(Modifier.size(8.dp).background(UnreadRed, CircleShape))
        }
    ) {
        Icon(imageVector = icon, contentDescription = tab.title)
    }
}

@Composable
internal fun MainScreenNavLabel(tab: MainTab) {
    Text(tab.title)
}

/** The top bar's title: the conversations tab shows the connection status under its title. */
@Composable
internal fun mainTabTitle(currentRoute: String?, tabs: List<MainTab>) {
    if (currentRoute == MainTab.Conversations.route) {
        MessageListTitle()
    } else {
        Text(tabs.firstOrNull { it.route == currentRoute }?.title.orEmpty(), fontWeight = FontWeight.SemiBold)
    }
}
