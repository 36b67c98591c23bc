/*
 * Shows a beta-name card that opens an edit dialog when tapped, and only when
 * UsageStats.betaNameEnabled is set. BetaNameSection loads the stored name once on the IO
 * dispatcher and keeps it in local state for the subtitle. It hands that value to BetaNameDialog
 * as the starting text. The dialog validates the input through UsageQuery.cleanName and returns
 * the cleaned value through onSave. The section then stores it with UsageStats.setBetaName and
 * updates its own copy, so the card changes without reloading.
 */
package com.pelnefen.mitten.stats

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.pelnefen.mitten.FeatureCard
import com.pelnefen.mitten.MittenHome
import com.pelnefen.mitten.MittenType
import com.pelnefen.mitten.Ph
import com.pelnefen.mitten.PhIcon
import com.pelnefen.mitten.SectionTitle
import com.pelnefen.mitten.protocol.UsageQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 베타 참가자 이름 설정 카드. 비우면 익명.
 * [UsageStats.betaNameEnabled] 일 때만 보인다.
 */
@Composable
fun BetaNameSection() {
    // When the flag is off, nothing is composed at all, not even the section title.
    if (!UsageStats.betaNameEnabled) return
    val ctx = LocalContext.current
    var name by remember { mutableStateOf("") }
    // The effect is keyed on Unit, so it runs once each time the section enters composition. Until
    // the load finishes, name is empty and the subtitle shows the anonymous placeholder.
    LaunchedEffect(Unit) { name = withContext(Dispatchers.IO) { loadBetaName(ctx) } }
    var editing by remember { mutableStateOf(false) }
    val colors = MittenHome.colors()
    SectionTitle("베타")
    FeatureCard {
        // The whole row is the click target, with at least 48dp of height, so tapping anywhere on
        // it opens the dialog.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(role = Role.Button) { editing = true }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // weight(1f) gives the text column all the leftover width, which keeps the chevron
            // pinned to the end.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    "베타 참가자 이름",
                    style = MittenType.body,
                    color = colors.text,
                )
                Text(
                    if (name.isEmpty()) "선택 · 비워 두면 익명" else name,
                    style = MittenType.small,
                    color = colors.sub,
                )
            }
            PhIcon(Ph.chevron, Ph.SMALL, colors.chevron)
        }
    }
    if (editing) {
        // The dialog starts from whatever name holds when it opens, so opening it before the load
        // finishes starts it empty.
        BetaNameDialog(
            initial = name,
            onSave = {
                UsageStats.setBetaName(ctx, it)
                name = it
                editing = false
            },
            onDismiss = { editing = false },
        )
    }
}

/**
 * 베타 이름 편집 대화상자. 빈 값 = 익명.
 *
 * 40자(코드 포인트)를 넘는 입력은 받지 않고, [UsageQuery.cleanName] 이 거부한 이름은
 * 저장하지 않고 이유를 알린다.
 */
@Composable
private fun BetaNameDialog(initial: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    val colors = MittenHome.colors()
    // The value is saveable, so typed text survives configuration changes. initial is read only
    // when this state is first created.
    var text by rememberSaveable { mutableStateOf(initial) }
    var rejected by rememberSaveable { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val keep = UsageQuery.cleanName(text)
                // 공백만 있는 값은 거부가 아니라 익명으로 저장된다.
                if (text.isNotBlank() && keep == null) {
                    // The dialog stays open and nothing is saved. The user has to edit the text or
                    // cancel.
                    rejected = true
                } else {
                    // For blank input such as "   ", this saves cleanName's result, or "" when
                    // that result is null, which means the name is anonymous.
                    onSave(keep.orEmpty())
                }
            }) { Text("저장") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("취소") } },
        title = { Text("베타 참가자 이름") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("적으면 앱이 업데이트를 확인할 때 이 이름이 함께 가요(누가 베타를 쓰고 있는지 알려고). 비워 두면 이름 없이 익명으로만 세요.")
                val style = MittenType.body.copy(color = colors.text)
                // An edit that would go past 40 code points is dropped whole, and the text before
                // it stays. For example, pasting 41 characters changes nothing. An emoji outside
                // the BMP has length 2 but counts as one code point.
                BasicTextField(
                    value = text,
                    onValueChange = {
                        if (it.codePointCount(0, it.length) <= 40) {
                            // Any accepted edit clears the rejection message.
                            text = it; rejected = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = style,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    singleLine = true,
                    cursorBrush = SolidColor(colors.icon),
                    decorationBox = nameFieldDecoration(colors, text),
                )
                // The message stays visible until the next accepted edit, because only
                // onValueChange resets rejected.
                if (rejected) {
                    Text(
                        "이모지·특수 문자가 든 이름은 보낼 수 없어요. 글자와 숫자로 적어 주세요.",
                        style = MittenType.small,
                        color = colors.error,
                    )
                }
            }
        },
    )
}
