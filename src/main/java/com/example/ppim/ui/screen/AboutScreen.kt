package com.example.ppim.ui.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.HeadsetMic
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.BuildConfig
import com.example.ppim.R
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.theme.ChatMutedText
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.AboutViewModel
import com.example.ppim.util.InAppBrowser
import kotlinx.coroutines.flow.collectLatest

/**
 * 关于我们页面：
 * - 应用信息区：图标 + 渐变背景
 * - 关于菜单：用户协议 / 隐私政策 / 检查更新
 * - 帮助与反馈：联系我们 / 问题反馈
 */
@Composable
fun AboutScreen(
    onBack: () -> Unit = {},
    viewModel: AboutViewModel = hiltViewModel()
) {
    // Captured once per composition and closed over by every toast and launch lambda below.
    val ctx = LocalContext.current
    // Each flag drives one overlay drawn after the Scaffold; remember keeps it across
    // recomposition but not across a configuration change such as rotation, so an open overlay
    // closes then.
    var showBugReport by remember { mutableStateOf(false) }
    var showContactDialog by remember { mutableStateOf(false) }
    var showUpToDateDialog by remember { mutableStateOf(false) }
    // Read straight from the view model on each recomposition, so whatever it currently holds is
    // what the two menu rows open.
    val userAgreementUrl = viewModel.userAgreementUrl
    val privacyPolicyUrl = viewModel.privacyPolicyUrl
    // collectAsState turns the flow into Compose state; while it is true the update row is
    // disabled and spinning, so a second check cannot start from the UI while one runs.
    val checkingUpdate by viewModel.checkingUpdate.collectAsState()
    // An empty value disables the matching contact card and makes openSupportEmail show its
    // not-configured toast instead of launching.
    val supportEmail = "support@mail.example".trim()
    val officialWebsiteUrl = "https://www.site.example/".trim()
    val icpRecordNumber = "苏ICP备2026050224号-5A".trim()

    // Keyed on the view model, so collection starts once and restarts only if a different instance
    // is passed in; each event only sets the flag, so events arriving while the dialog is open
    // leave it open.
    LaunchedEffect(viewModel) {
        viewModel.upToDateEvents.collectLatest { showUpToDateDialog = true }
    }
    // A separate effect lets this flow be collected alongside the up-to-date flow; each error
    // message becomes a short toast, and because showing a toast does not suspend, collectLatest
    // still shows every message.
    LaunchedEffect(viewModel) {
        viewModel.checkErrorEvents.collectLatest { message ->
            Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
        }
    }

    // The content padding from the Scaffold is applied before fillMaxSize and verticalScroll so
    // the scrolling column starts below the top bar.
    Scaffold(
        topBar = {
            PPTopBar(
                title = "关于我们",
                showBack = true,
                onBack = onBack
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            // ─── 应用信息区（渐变背景 + 图标）───
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.Transparent
            ) {
                // The gradient fades from translucent primary at the top to the surface color;
                // background comes before padding in the chain, so the gradient also fills the
                // padded area.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
                                    MaterialTheme.colorScheme.surface
                                )
                            )
                        )
                        .padding(horizontal = Dimensions.spaceL, vertical = Dimensions.spaceXL)
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // 应用图标
                        Surface(
                            modifier = Modifier.size(80.dp),
                            shape = RoundedCornerShape(20.dp),
                            color = MaterialTheme.colorScheme.primary
                        ) {
                            // Inside the 80dp tile, 22dp of padding on each side leaves 80 - 44 =
                            // 36dp for the glyph.
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.Chat,
                                contentDescription = "苹果私聊",
                                tint = MaterialTheme.colorScheme.onPrimary,
                                modifier = Modifier.padding(22.dp)
                            )
                        }
                        Spacer(Modifier.height(Dimensions.spaceM))
                        Text("苹果私聊", style = MaterialTheme.typography.titleLarge)
                        Spacer(Modifier.height(4.dp))
                        // The version name comes from BuildConfig, fixed at build time.
                        Text(
                            "版本号 ${BuildConfig.VERSION_NAME}",
                            color = ChatMutedText,
                            fontSize = 13.sp
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            "专注本地通信的安全交谈",
                            color = ChatMutedText,
                            fontSize = 12.sp
                        )
                    }
                }
            }

            // ─── 关于菜单：用户协议 / 隐私政策 / 检查更新 ──────────────────
            Column(modifier = Modifier.fillMaxWidth()) {
                // The last two arguments are the messages this screen hands to InAppBrowser, one
                // for a failure to open and one for a malformed link, going by their wording.
                AboutMenuItem(
                    icon = Icons.Default.Lock,
                    iconTint = Color(0xFFFB8C00),
                    title = "用户协议",
                    onClick = { InAppBrowser.open(ctx, userAgreementUrl, "打开协议失败", "协议链接格式无效") }
                )
                // Dividers sit between rows only, so there is none above the first row or below
                // the last.
                SubMenuDivider()
                AboutMenuItem(
                    icon = Icons.Default.Shield,
                    iconTint = Color(0xFF8E24AA),
                    title = "隐私政策",
                    onClick = { InAppBrowser.open(ctx, privacyPolicyUrl, "打开隐私政策失败", "隐私政策链接格式无效") }
                )
                SubMenuDivider()
                // showProgress both swaps the chevron for a spinner and disables the row, so taps
                // are ignored until checkingUpdate turns false again.
                AboutMenuItem(
                    icon = Icons.Default.SystemUpdate,
                    iconTint = Color(0xFF43A047),
                    title = "检查更新",
                    showProgress = checkingUpdate,
                    onClick = { viewModel.checkForUpdate() }
                )
            }

            // Separates the menu block from the help section.
            Spacer(Modifier.height(16.dp))

            // ─── 页面底部：联系我们 / 问题反馈 ──────────────────────
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = Dimensions.spaceM)) {
                Text(
                    text = "帮助与反馈",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 4.dp, bottom = Dimensions.spaceS)
                )
                // Outlined rounded card holding the two help rows, split by the same divider the
                // menu uses.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(Dimensions.cornerL),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(Dimensions.borderThin, MaterialTheme.colorScheme.outlineVariant)
                ) {
                    Column {
                        // 联系我们
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = Dimensions.spaceM, vertical = 14.dp),
                            verticalAlignment = Alignment.Bottom
                        ) {
                            // weight(1f) gives the texts all width left after the button, which
                            // keeps its natural size at the right edge.
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text("联系我们", style = MaterialTheme.typography.titleSmall)
                                Text(
                                    text = "通过邮件或官方网站与我们取得联系",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.padding(bottom = 2.dp)
                                )
                            }
                            // Only sets the flag; the dialog itself is composed after the
                            // Scaffold.
                            Button(
                                onClick = { showContactDialog = true },
                                shape = RoundedCornerShape(Dimensions.cornerPill),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.primary,
                                    contentColor = MaterialTheme.colorScheme.onPrimary
                                )
                            ) {
                                Icon(
                                    Icons.Default.HeadsetMic,
                                    contentDescription = null,
                                    modifier = Modifier.size(Dimensions.iconButton)
                                )
                                Spacer(Modifier.width(6.dp))
                                Text("联系我们", style = MaterialTheme.typography.labelLarge)
                            }
                        }
                        SubMenuDivider()
                        // 问题反馈
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = Dimensions.spaceM, vertical = 14.dp),
                            verticalAlignment = Alignment.Bottom
                        ) {
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text("问题反馈", style = MaterialTheme.typography.titleSmall)
                                Text(
                                    text = "反馈使用中的问题，帮助我们改进",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.padding(bottom = 2.dp)
                                )
                            }
                            // Uses neutral surfaceVariant colors, unlike the primary-colored
                            // contact button above.
                            Button(
                                onClick = { showBugReport = true },
                                shape = RoundedCornerShape(Dimensions.cornerPill),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                                    contentColor = MaterialTheme.colorScheme.onSurface
                                )
                            ) {
                                Icon(
                                    Icons.Default.BugReport,
                                    contentDescription = null,
                                    modifier = Modifier.size(Dimensions.iconButton)
                                )
                                Spacer(Modifier.width(6.dp))
                                Text("问题反馈", style = MaterialTheme.typography.labelLarge)
                            }
                        }
                    }
                }
            }

            // Takes the leftover height in the column, placing the footer after all other content.
            Spacer(Modifier.weight(1f))
            // 底部版权信息
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = Dimensions.spaceL, top = Dimensions.spaceM),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Small muted footer lines, centered by the column's horizontal alignment.
                Text(
                    "© 2026 苹果私聊团队",
                    color = ChatMutedText,
                    fontSize = 11.sp
                )
                // ICP 备案号为空时整行不显示
                if (icpRecordNumber.isNotEmpty()) {
                    // Drawn only when the record string is not empty, per the check above.
                    Text(
                        text = icpRecordNumber,
                        color = ChatMutedText,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
        }
    }

    // The sheet gets a toast callback, so it can report the submit result without its own context.
    if (showBugReport) {
        BugReportSheet(
            onDismiss = { showBugReport = false },
            onSubmittedToast = { msg -> Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
        )
    }

    // Email taps go through openSupportEmail, which handles the empty and no-mail-app cases;
    // website taps pass InAppBrowser a not-configured message and a bad-link message.
    if (showContactDialog) {
        ContactUsDialog(
            supportEmail = supportEmail,
            officialWebsiteUrl = officialWebsiteUrl,
            onDismiss = { showContactDialog = false },
            onOpenEmail = { openSupportEmail(ctx, supportEmail) },
            onOpenWebsite = {
                InAppBrowser.open(ctx, officialWebsiteUrl, "官方网站暂未配置", "官方网站链接格式无效")
            }
        )
    }

    // Dismissing from outside or pressing the button both clear the flag; the next up-to-date
    // event sets it again.
    if (showUpToDateDialog) {
        AlertDialog(
            onDismissRequest = { showUpToDateDialog = false },
            confirmButton = {
                TextButton(onClick = { showUpToDateDialog = false }) {
                    Text("好的")
                }
            },
            title = { Text("已是最新版本") },
            text = { Text("当前已是最新版本，无需升级。") }
        )
    }

}

/**
 * Shows a dialog with an email card and a website card, each able to launch its target or copy the
 * raw value to the clipboard with a confirming toast. An empty value shows the placeholder text
 * and disables the card and its copy button. The website card shows
 * formatWebsiteAddressForDisplay's shorter form, while copying and opening use the full URL with
 * its scheme. The only button, and dismissing from outside, call onDismiss.
 */
@Composable
private fun ContactUsDialog(
    supportEmail: String,
    officialWebsiteUrl: String,
    onDismiss: () -> Unit,
    onOpenEmail: () -> Unit,
    onOpenWebsite: () -> Unit
) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("关闭")
            }
        },
        title = { Text("联系我们") },
        text = {
            Column {
                Text(
                    text = "有任何问题或需要帮助？联系我们官方团队反馈您的意见。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(Dimensions.spaceL))

                // Copy places the exact email string on the clipboard, and the toast confirms it
                // right away.
                ContactMethodCard(
                    label = "邮件支持",
                    value = supportEmail.ifEmpty { "暂未配置" },
                    icon = Icons.Default.Email,
                    iconTint = Color(0xFF2D7DEB),
                    enabled = supportEmail.isNotEmpty(),
                    onClick = onOpenEmail,
                    onCopyClick = {
                        clipboardManager.setText(AnnotatedString(supportEmail))
                        Toast.makeText(context, "邮箱地址已复制", Toast.LENGTH_SHORT).show()
                    },
                    copyDescription = "复制邮箱地址"
                )
                Spacer(Modifier.height(Dimensions.spaceM))

                // An empty result from the formatter falls back to the placeholder; note enabled
                // is tested on the raw URL, not on the formatted text.
                ContactMethodCard(
                    label = "官方网站",
                    value = formatWebsiteAddressForDisplay(officialWebsiteUrl).ifEmpty { "暂未配置" },
                    icon = Icons.Default.Language,
                    iconTint = Color(0xFF26A87C),
                    enabled = officialWebsiteUrl.isNotEmpty(),
                    onClick = onOpenWebsite,
                    onCopyClick = {
                        clipboardManager.setText(AnnotatedString(officialWebsiteUrl))
                        Toast.makeText(context, "官方网站地址已复制", Toast.LENGTH_SHORT).show()
                    },
                    copyDescription = "复制官方网站地址"
                )
            }
        },
        shape = RoundedCornerShape(Dimensions.cornerXL)
    )
}

/**
 * Draws one clickable contact card: a tinted icon tile, a label row with a round copy button, and
 * the value under it. enabled gates both the card's onClick and the copy button, so a disabled
 * card takes no taps at all. The copy button has its own clickable, so taps on it run onCopyClick
 * and not the card's onClick.
 */
@Composable
private fun ContactMethodCard(
    label: String,
    value: String,
    icon: ImageVector,
    iconTint: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    onCopyClick: () -> Unit,
    copyDescription: String
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        shape = RoundedCornerShape(Dimensions.cornerM),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
        border = BorderStroke(Dimensions.borderThin, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Dimensions.spaceM),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The tile background is the tint at 12% alpha, with the icon in full tint; 10dp
            // padding in a 40dp tile leaves a 20dp glyph.
            Surface(
                modifier = Modifier.size(40.dp),
                shape = RoundedCornerShape(Dimensions.cornerM),
                color = iconTint.copy(alpha = 0.12f)
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = iconTint,
                    modifier = Modifier.padding(10.dp)
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Bottom
                ) {
                    Text(
                        text = label,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.weight(1f)
                    )
                    // Clipping before clickable keeps the ripple circular; padding comes after
                    // clickable, so the touch area stays the full 36dp while the icon sits 2dp
                    // above the bottom.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .clickable(
                                enabled = enabled,
                                role = Role.Button,
                                onClick = onCopyClick
                            )
                            .padding(bottom = 2.dp),
                        contentAlignment = Alignment.BottomCenter
                    ) {
                        Icon(
                            imageVector = Icons.Default.ContentCopy,
                            contentDescription = copyDescription,
                            modifier = Modifier.size(19.dp)
                        )
                    }
                }
                Spacer(Modifier.height(2.dp))
                // Primary color marks a usable value and muted color a disabled one; long values
                // wrap to two lines, then end in an ellipsis.
                Text(
                    text = value,
                    color = if (enabled) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

fun formatWebsiteAddressForDisplay(rawUrl: String): String {
    return rawUrl
        .trim()
        .replace(Regex("^https?://", RegexOption.IGNORE_CASE), "")
        .trimEnd('/')
}

/**
 * Shows a not-configured toast and returns when the address is empty. Otherwise it builds an
 * ACTION_SENDTO intent with a mailto URI, so only mail apps can handle it, and sets a subject of
 * the app name plus a feedback suffix. If no activity can take the intent, startActivity throws;
 * any exception is caught and a no-mail-app toast is shown.
 */
private fun openSupportEmail(context: Context, supportEmail: String) {
    if (supportEmail.isEmpty()) {
        Toast.makeText(context, "客服邮箱暂未配置", Toast.LENGTH_SHORT).show()
        return
    }
    val intent = Intent(Intent.ACTION_SENDTO).apply {
        data = Uri.fromParts("mailto", supportEmail, null)
        putExtra(Intent.EXTRA_SUBJECT, "${context.getString(R.string.app_name)} 意见反馈")
    }
    try {
        context.startActivity(intent)
    } catch (_: Exception) {
        Toast.makeText(context, "未找到可用的邮件应用", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Draws a thin outline-colored divider indented 60dp from the start. It is internal, so code
 * elsewhere in this module can call it too.
 */
@Composable
internal fun SubMenuDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = 60.dp),
        thickness = Dimensions.borderThin,
        color = MaterialTheme.colorScheme.outline
    )
}

/**
 * Draws one full-width menu row: a tinted icon tile, a title with an optional subtitle, and a
 * trailing chevron. When showProgress is true the row is disabled and a small spinner replaces the
 * chevron, so a running action cannot be started twice. The subtitle line and its spacer appear
 * only when subtitle is not null.
 */
@Composable
private fun AboutMenuItem(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    subtitle: String? = null,
    showProgress: Boolean = false,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = !showProgress,
        color = MaterialTheme.colorScheme.surface
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimensions.spaceM, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 9dp of padding inside the 36dp tile leaves an 18dp glyph, the same size as the
            // spinner on the right.
            Surface(
                modifier = Modifier.size(36.dp),
                shape = RoundedCornerShape(8.dp),
                color = iconTint.copy(alpha = 0.12f)
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = iconTint,
                    modifier = Modifier.padding(9.dp)
                )
            }
            Spacer(Modifier.width(Dimensions.spaceM))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(title, style = MaterialTheme.typography.bodyLarge)
                if (subtitle != null) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // The spinner and chevron take the same trailing slot, so only one of them shows at a
            // time.
            if (showProgress) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                Icon(
                    imageVector = Icons.Default.ChevronRight,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
