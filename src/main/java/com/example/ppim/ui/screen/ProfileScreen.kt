/*
 * Builds a scrollable profile and settings page: a header card fed by ProfileViewModel fields,
 * grouped menu rows that forward taps to caller-supplied callbacks, a dark-mode switch driven by
 * ThemeManager's themeMode flow, and switch-account and logout buttons. Logout takes two steps:
 * the button only sets a local dialog flag, and confirming clears the flag and hands onLogout to
 * viewModel.logout. The private row helpers share one geometry (horizontal page padding, a 40.dp
 * icon box, a spaceM gap), and SettingMenuDivider relies on that geometry for its inset. The
 * previews render the screen with only onLogout supplied, so the ViewModel and default callbacks
 * are used.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.R
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.ThemeManager
import com.example.ppim.ui.components.AvatarComponent
import com.example.ppim.ui.components.PPButton
import com.example.ppim.ui.components.PPButtonType
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PPIMTheme
import com.example.ppim.ui.viewmodel.ProfileViewModel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Every callback except onLogout defaults to an empty lambda, so a row whose callback is omitted
 * still renders and takes taps, but nothing happens. A null themeManager leaves the theme in
 * SYSTEM mode and makes the switch inert. The ViewModel comes from Hilt unless the caller passes
 * one.
 */
@Composable
fun ProfileScreen(
    onLogout: () -> Unit,
    onAccountSecurity: () -> Unit = {},
    onPrivacySettings: () -> Unit = {},
    onBlacklist: () -> Unit = {},
    onProfileClick: () -> Unit = {},
    onAbout: () -> Unit = {},
    onStorage: () -> Unit = {},
    onSwitchAccount: () -> Unit = {},
    onAvatarClick: () -> Unit = {},
    onFavorites: () -> Unit = {},  // 收藏回调
    themeManager: ThemeManager? = null,
    viewModel: ProfileViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    // Kept with remember, so the dialog flag survives recomposition but is rebuilt as false
    // whenever this composable leaves and re-enters composition.
    var showLogoutDialog by remember { mutableStateOf(false) }
    // Without a ThemeManager, a remembered flow fixed at SYSTEM is collected instead; remember
    // keeps the same flow instance across recompositions, so collectAsState is not handed a new
    // flow on every pass.
    val themeMode by (themeManager?.themeMode ?: remember { MutableStateFlow(ThemeManager.ThemeMode.SYSTEM) })
        .collectAsState()
    // Only DARK counts as on. SYSTEM and any other mode show the switch off with the subtitle
    // "已关闭", even if the device itself is in dark theme.
    val isDarkMode = themeMode == ThemeManager.ThemeMode.DARK

    // verticalScroll wraps the whole page, so the header, the menus and both buttons scroll
    // together.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
    ) {
        // 可点击的用户信息卡片
        ProfileHeaderCard(
            nickname = viewModel.nickname,
            username = viewModel.username,
            avatarKey = viewModel.avatarKey,
            sex = viewModel.sex,
            configManager = viewModel.configManager,
            onAvatarClick = onAvatarClick,
            onClick = onProfileClick
        )

        Spacer(modifier = Modifier.height(Dimensions.spaceM))

        // 设置列表
        Column(modifier = Modifier.fillMaxWidth()) {
            // Each section starts with a SectionTitle. Rows inside a section are separated by the
            // inset SettingMenuDivider, and sections are separated by the full-width divider
            // further down.
            SectionTitle("账号")
            // The tint colour is used twice: at 12% alpha for the rounded icon box and at full
            // strength for the glyph.
            SettingMenuItem(
                icon = Icons.Default.Security,
                iconTint = Color(0xFF2D7DEB),
                title = stringResource(R.string.account_security),
                subtitle = "登录会话、设备管理、登录历史",
                onClick = onAccountSecurity
            )
            SettingMenuDivider()
            SettingMenuItem(
                icon = Icons.Default.Lock,
                iconTint = Color(0xFF8B5CF6),
                title = stringResource(R.string.privacy_settings),
                subtitle = "搜索权限、多设备登录",
                onClick = onPrivacySettings
            )
            SettingMenuDivider()
            SettingMenuItem(
                icon = Icons.Default.Block,
                iconTint = Color(0xFFE15454),
                title = stringResource(R.string.blacklist),
                subtitle = "管理黑名单用户",
                onClick = onBlacklist
            )
            // 收藏菜单项
            SettingMenuDivider()
            // This row forwards taps to onFavorites, which defaults to a no-op like the other menu
            // callbacks.
            SettingMenuItem(
                icon = Icons.Default.Star,
                iconTint = Color(0xFFEB984E),
                title = "我的收藏",
                subtitle = "查看收藏的消息",
                onClick = onFavorites
            )
            // Unlike SettingMenuDivider, this divider has no start inset, so it spans the full
            // width and marks the break between the "账号" and "通用" sections.
            HorizontalDivider(modifier = Modifier.padding(vertical = Dimensions.spaceS))
            SectionTitle("通用")
            // The switch is controlled: checked comes only from the collected themeMode. Its
            // lambda passes the requested value to toggleDarkMode, and the switch moves only when
            // the flow emits a new mode. With no themeManager, the safe call does nothing and the
            // switch stays off.
            SettingMenuItemWithSwitch(
                icon = Icons.Default.DarkMode,
                iconTint = Color(0xFF536DFE),
                title = stringResource(R.string.dark_mode),
                subtitle = if (isDarkMode) "已开启" else "已关闭",
                checked = isDarkMode,
                onCheckedChange = { themeManager?.toggleDarkMode(it) }
            )
            SettingMenuDivider()
            // This row and the "about" row below forward taps to onStorage and onAbout.
            SettingMenuItem(
                icon = Icons.Default.Storage,
                iconTint = Color(0xFF26A87C),
                title = "存储管理",
                subtitle = "管理账户数据和存储空间",
                onClick = onStorage
            )
            SettingMenuDivider()
            SettingMenuItem(
                icon = Icons.Default.Info,
                iconTint = Color(0xFF179BB5),
                title = stringResource(R.string.about),
                subtitle = "版本信息与反馈",
                onClick = onAbout
            )
        }

        Spacer(modifier = Modifier.height(Dimensions.spaceXL))

        // Switching accounts calls onSwitchAccount directly, with no confirmation and no ViewModel
        // involvement, unlike logout.
        PPButton(
            text = "切换账户",
            onClick = onSwitchAccount,
            type = PPButtonType.Secondary,
            fullWidth = true,
            modifier = Modifier.padding(horizontal = Dimensions.pagePaddingHorizontal)
        )

        Spacer(modifier = Modifier.height(Dimensions.spaceM))

        // This button only opens the confirmation dialog. The actual logout happens in the
        // dialog's confirm action.
        PPButton(
            text = stringResource(R.string.logout),
            onClick = { showLogoutDialog = true },
            type = PPButtonType.Danger,
            fullWidth = true,
            modifier = Modifier.padding(horizontal = Dimensions.pagePaddingHorizontal)
        )

        Spacer(modifier = Modifier.height(Dimensions.spaceXL))
    }

    // The dialog is composed only while the flag is true. Dismissing it by tapping outside,
    // pressing back or tapping cancel only clears the flag.
    if (showLogoutDialog) {
        // On confirm, the dialog is hidden first and then the callback goes to viewModel.logout
        // rather than being called here, so the ViewModel decides when and whether onLogout runs.
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            title = { Text("确认退出") },
            text = { Text("确定要退出登录吗？") },
            confirmButton = {
                PPButton(
                    text = stringResource(R.string.confirm),
                    onClick = {
                        showLogoutDialog = false
                        viewModel.logout(onLogout)
                    },
                    type = PPButtonType.Danger
                )
            },
            dismissButton = {
                PPButton(
                    text = stringResource(R.string.cancel),
                    onClick = { showLogoutDialog = false },
                    type = PPButtonType.Secondary
                )
            }
        )
    }
}

/**
 * 可点击的个人信息卡片
 */
@Composable
private fun ProfileHeaderCard(
    nickname: String,
    username: String? = null,
    avatarKey: String?,
    sex: Int,
    configManager: ConfigManager,
    onAvatarClick: () -> Unit = {},
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Taken from the composition so the copy button can write to the system clipboard.
    val clipboardManager = LocalClipboardManager.current
    // The whole card is clickable and opens the profile. The copy IconButton handles its own taps,
    // so a tap on it copies the username instead of opening the profile. The container is
    // transparent so the gradient Box below sets the card's colour.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(Dimensions.pagePaddingHorizontal)
            .padding(top = Dimensions.spaceM)
            .clickable { onClick() },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent)
    ) {
        // 渐变背景
        Box(
            modifier = Modifier
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color(0xFF7C4DFF).copy(alpha = 0.15f),
                            Color(0xFF448AFF).copy(alpha = 0.1f),
                            Color(0xFF00BFA5).copy(alpha = 0.05f)
                        )
                    )
                )
        ) {
            // The text column has weight(1f), so it takes whatever width the 64.dp avatar and the
            // copy button leave, which pushes the copy button to the trailing edge.
            Row(
                modifier = Modifier.padding(Dimensions.spaceM),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceM)
            ) {
                // 头像
                AvatarComponent(
                    avatarKey = avatarKey,
                    gender = sex,
                    configManager = configManager,
                    size = 64.dp,
                    avatarId = username,
                    onViewAvatar = onAvatarClick
                )

            // 用户信息
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(Dimensions.spaceXS)
            ) {
                // An empty nickname shows the placeholder "未设置昵称" instead of a blank bold line.
                Text(
                    text = nickname.ifEmpty { "未设置昵称" },
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                // A null username renders as empty text, and the copy button then puts an empty
                // string on the clipboard.
                Text(
                    text = username ?: "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // 复制按钮
            IconButton(
                onClick = {
                    clipboardManager.setText(
                        androidx.compose.ui.text.AnnotatedString(username ?: "")
                    )
                },
            ) {
                // Its contentDescription labels the icon-only copy button for accessibility
                // services.
                Icon(
                    imageVector = Icons.Default.ContentCopy,
                    contentDescription = "复制用户名",
                    modifier = Modifier.size(Dimensions.iconS),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        }
    }
}

/**
 * The start inset equals page padding plus the 40.dp icon box plus the spaceM gap used in the menu
 * rows, so each divider starts at the rows' text column. For example, if pagePaddingHorizontal
 * were 16.dp and spaceM 12.dp, the divider would start 68.dp in. Changing the icon size or gap in
 * the rows means changing this sum too.
 */
@Composable
private fun SettingMenuDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(
            start = Dimensions.pagePaddingHorizontal + 40.dp + Dimensions.spaceM
        ),
        thickness = Dimensions.borderThin,
        color = MaterialTheme.colorScheme.outline
    )
}

/**
 * Row layout: a tinted icon box, a title with an optional subtitle, and a trailing chevron.
 * Passing onClick to Surface makes the entire row one click target.
 */
@Composable
private fun SettingMenuItem(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // modifier is applied to this outer Surface, so a caller's modifier affects the whole
    // clickable row, not the inner Row.
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimensions.pagePaddingHorizontal, vertical = Dimensions.spaceM),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceM)
        ) {
            // 图标
            Surface(
                modifier = Modifier.size(40.dp),
                shape = MaterialTheme.shapes.medium,
                color = iconTint.copy(alpha = 0.12f)
            ) {
                // Padding of 6.dp inside the 40.dp box, plus the iconS size, places the glyph
                // inside the box. The title is reused as its description.
                Icon(
                    imageVector = icon,
                    contentDescription = title,
                    modifier = Modifier
                        .padding(6.dp)
                        .size(Dimensions.iconS),
                    tint = iconTint
                )
            }

            // 文字
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(Dimensions.spaceXS)
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium
                )
                // A null subtitle drops the second line entirely, so that row is shorter than rows
                // that have one.
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // 箭头
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(Dimensions.iconS),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Same layout as SettingMenuItem, but the trailing chevron is replaced by a Switch. This Surface
 * has no onClick, so tapping the title or icon does nothing; only the Switch reacts. checked is
 * owned by the caller, and the switch reflects only that value.
 */
@Composable
private fun SettingMenuItemWithSwitch(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    subtitle: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface
    ) {
        // The padding and spacing must match SettingMenuItem so that the icons, text and
        // SettingMenuDivider insets line up between the two row types.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimensions.pagePaddingHorizontal, vertical = Dimensions.spaceM),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceM)
        ) {
            // 图标
            Surface(
                modifier = Modifier.size(40.dp),
                shape = MaterialTheme.shapes.medium,
                color = iconTint.copy(alpha = 0.12f)
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = title,
                    modifier = Modifier
                        .padding(6.dp)
                        .size(Dimensions.iconS),
                    tint = iconTint
                )
            }

            // 文字
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(Dimensions.spaceXS)
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium
                )
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // 开关
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = MaterialTheme.colorScheme.primary,
                    uncheckedThumbColor = Color.White,
                    uncheckedTrackColor = MaterialTheme.colorScheme.outline
                )
            )
        }
    }
}

/**
 * Section header text, indented by the same horizontal page padding as the rows so its left edge
 * aligns with the row icons.
 */
@Composable
private fun SectionTitle(title: String, modifier: Modifier = Modifier) {
    Text(
        text = title,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = modifier.padding(
            horizontal = Dimensions.pagePaddingHorizontal,
            vertical = Dimensions.spaceS
        )
    )
}

/**
 * No themeManager is passed, so the dark-mode switch shows SYSTEM mode as off, and the other menu
 * callbacks are no-ops.
 */
@Preview(name = "ProfileScreen - Light")
@Composable
private fun ProfileScreenPreview() {
    PPIMTheme {
        ProfileScreen(onLogout = {})
    }
}

/**
 * Only the surrounding theme is dark. With no themeManager, the dark-mode switch itself still
 * reads as off in this preview.
 */
@Preview(name = "ProfileScreen - Dark")
@Composable
private fun ProfileScreenDarkPreview() {
    PPIMTheme(darkTheme = true) {
        ProfileScreen(onLogout = {})
    }
}
