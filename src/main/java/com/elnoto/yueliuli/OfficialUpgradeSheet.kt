/*
 * Shows a bottom sheet where the user can contact support or redeem an activation code for
 * membership. OfficialUpgradeSheet holds the sheet's state: the typed code, a feedback message
 * with its success flag, and a submitting flag. The support card first tries to open the support
 * URL; if that fails, it copies the support contact to the clipboard instead. Redeeming runs the
 * caller's suspend callback in a coroutine tied to the composition. The result's message and
 * success flag then drive the feedback text and whether the field is cleared.
 */
package com.elnoto.yueliuli

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnoto.yueliuli.subscription.MembershipTier
import com.elnoto.yueliuli.subscription.SubscriptionStatus
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Renders the sheet from the subscription status passed in and reports actions through callbacks.
 * It changes no subscription data itself; the caller's redeem callback returns the outcome.
 */
@Composable
fun OfficialUpgradeSheet(
    subscriptionStatus: SubscriptionStatus,
    supportLabel: String,
    supportValue: String,
    supportUrl: String,
    onDismiss: () -> Unit,
    onContactSupportClicked: () -> Unit,
    onRedeemCode: suspend (String) -> ActivationRedeemUiResult
) {
    // These values are remembered across recompositions but start fresh each time the sheet enters
    // composition. message null means no feedback line is shown, and messageSuccess only picks its
    // color.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var messageSuccess by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color.White
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "官网版会员",
                color = YueTheme.text,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black
            )
            // The subtitle switches on activationEntitlement alone: null shows the how-to-activate
            // hint, otherwise it echoes statusMessage.
            Text(
                if (subscriptionStatus.activationEntitlement == null) {
                    "联系客服获取激活码后，可在此直接开通季度、年度或永久会员。"
                } else {
                    "当前已激活 ${subscriptionStatus.statusMessage}"
                },
                color = YueTheme.mutedText,
                fontSize = 13.sp,
                lineHeight = 19.sp
            )
            // On every tap, onContactSupportClicked fires before anything else, whether or not
            // opening then succeeds. When the URL opens, the message is left as it was.
            SupportCard(
                supportLabel = supportLabel,
                supportValue = supportValue,
                onClick = {
                    onContactSupportClicked()
                    val opened = openSupport(context, supportUrl)
                    if (!opened && supportValue.isNotBlank()) {
                        copyToClipboard(
                            context = context,
                            label = supportLabel.ifBlank { "客服" },
                            value = supportValue
                        )
                        messageSuccess = true
                        message = "客服信息已复制。"
                    } else if (!opened) {
                        messageSuccess = false
                        message = "请先配置客服链接或客服账号。"
                    }
                }
            )
            // Only the Pro tier shows statusMessage here; every other tier shows the fixed
            // inactive text, even if an activation entitlement exists.
            StatusCard(
                status = subscriptionStatus.membershipTier.let {
                    if (it == MembershipTier.Pro) subscriptionStatus.statusMessage else "未激活"
                }
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    "输入激活码",
                    color = YueTheme.text,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                // Input is upper-cased with Locale.ROOT so the device language cannot alter
                // letters; for example, a Turkish locale would turn "i" into a dotted capital. Any
                // edit also clears stale feedback.
                OutlinedTextField(
                    value = code,
                    onValueChange = {
                        code = it.uppercase(Locale.ROOT)
                        message = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("激活码") },
                    singleLine = true,
                )
                // The button is disabled while submitting is true, so a redemption in flight
                // cannot be started again from this button.
                PrimaryActionButton(
                    title = if (submitting) "正在验证" else "立即激活",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    enabled = !submitting,
                    onClick = {
                        scope.launch {
                            submitting = true
                            // The code goes to the callback exactly as typed, including an empty
                            // string; any validation is left to onRedeemCode.
                            val result = onRedeemCode(code)
                            message = result.message
                            messageSuccess = result.success
                            if (result.success) {
                                // The field is cleared only on success, so a rejected code stays
                                // in place for the user to correct.
                                code = ""
                            }
                            submitting = false
                        }
                    }
                )
            }
            message?.let {
                Text(
                    text = it,
                    color = if (messageSuccess) Color(0xFF0F766E) else Color(0xFFB42318),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .padding(bottom = 24.dp)
                        .align(Alignment.CenterHorizontally)
                )
            }
        }
    }
}

/**
 * The whole card is one click target. When supportValue is blank it shows a configure hint instead
 * of the "label：value" line.
 */
@Composable
private fun SupportCard(
    supportLabel: String,
    supportValue: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFFFF8EF))
            .border(1.dp, YueTheme.border, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                "联系客服",
                color = YueTheme.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                if (supportValue.isBlank()) "请先配置客服方式" else "$supportLabel：$supportValue",
                color = YueTheme.mutedText,
                fontSize = 12.sp,
                lineHeight = 17.sp
            )
        }
        // A 999.dp corner radius exceeds half the chip's height, so the corners clamp into a full
        // pill shape.
        Text(
            "联系",
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(Color.White)
                .border(1.dp, YueTheme.border, RoundedCornerShape(999.dp))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = YueTheme.primary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * A single row with a fixed heading and the status string passed in by the caller, padded 10.dp
 * from the heading.
 */
@Composable
private fun StatusCard(status: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFF8FAFC))
            .border(1.dp, YueTheme.border, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "会员状态",
            color = YueTheme.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            status,
            color = YueTheme.mutedText,
            fontSize = 13.sp,
            modifier = Modifier.padding(start = 10.dp)
        )
    }
}

/**
 * When disabled, the clickable modifier is left out entirely rather than ignoring clicks. The
 * button then has no ripple or click handling and shows a grey background.
 */
@Composable
private fun PrimaryActionButton(
    title: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (enabled) YueTheme.primary else Color(0xFF94A3B8))
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 32.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title,
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Black
        )
    }
}

/**
 * Returns true only if startActivity returned without throwing. A blank URL returns false at once,
 * so the caller falls back to copying.
 */
private fun openSupport(
    context: Context,
    supportUrl: String
): Boolean {
    if (supportUrl.isBlank()) return false
    // runCatching turns any launch failure into false, such as no app being able to handle the
    // URI.
    return runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that may not be an Activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(supportUrl))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }.isSuccess
}

/**
 * Replaces the system clipboard's primary clip with a plain-text clip under the given label.
 */
private fun copyToClipboard(
    context: Context,
    label: String,
    value: String
) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
}
