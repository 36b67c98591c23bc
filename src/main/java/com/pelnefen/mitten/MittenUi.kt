/*
 * The shared pieces every screen is drawn with: the screen frame and its two headers, section
 * titles, the rounded feature card with its rows and slices, the display-only switch, the two
 * buttons and the Phosphor icon. Colours come from MittenHome.colors(), type from MittenType and
 * spacing from MittenLayout, so a theme change reaches every screen through LocalMittenDark.
 */
package com.pelnefen.mitten

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 카드 모서리 둥글기. */
private val CARD_RADIUS = 20.dp

/**
 * 화면 틀: 위에 [header], 아래에 [content]. [topOffset] 은 내용이 스크롤된 정도(px)로,
 * 헤더 아래 구분선이 그만큼 짙어진다. 내용은 가장자리 여백을 padding 으로 받는다.
 */
@Composable
fun MittenScreen(
    header: @Composable () -> Unit,
    topOffset: () -> Int,
    content: @Composable (PaddingValues) -> Unit,
) {
    val c = MittenHome.colors()
    Column(Modifier.fillMaxSize().background(c.bg)) {
        // The offset is read only while drawing, so scrolling redraws the line without
        // recomposing the header.
        Box(
            Modifier.fillMaxWidth().drawBehind {
                val fade = (topOffset() / 12.dp.toPx()).coerceIn(0f, 1f)
                if (fade > 0f) {
                    drawRect(
                        c.divider.copy(alpha = fade),
                        topLeft = Offset(0f, size.height - 1.dp.toPx()),
                        size = Size(size.width, 1.dp.toPx()),
                    )
                }
            },
        ) { header() }
        Box(Modifier.fillMaxWidth().weight(1f)) {
            content(PaddingValues(start = MittenLayout.gutter, end = MittenLayout.gutter, bottom = MittenLayout.gutter + 12.dp))
        }
    }
}

/** 뒤로 가기 단추와 제목이 있는 헤더. */
@Composable
fun MittenBackHeader(title: String, onBack: () -> Unit) {
    val c = MittenHome.colors()
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(start = 8.dp, end = MittenLayout.gutter),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(48.dp).clip(CircleShape).clickable(role = Role.Button, onClick = onBack),
            contentAlignment = Alignment.Center,
        ) { PhIcon(Ph.back, Ph.MEDIUM, c.ink, "뒤로") }
        Text(title, Modifier.weight(1f), color = c.ink, style = MittenType.title, maxLines = 1)
    }
}

/** 홈 헤더: 워드마크와 설정 단추. */
@Composable
fun MittenHeader(onSettings: () -> Unit) {
    val c = MittenHome.colors()
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(start = MittenLayout.gutter, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Mitten", Modifier.weight(1f), color = c.ink, style = MittenType.wordmark)
        Box(
            Modifier.size(48.dp).clip(CircleShape).clickable(role = Role.Button, onClick = onSettings),
            contentAlignment = Alignment.Center,
        ) { PhIcon(Ph.gear, Ph.MEDIUM, c.ink, "설정") }
    }
}

/** 카드 묶음 위의 작은 제목. */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier.padding(top = MittenLayout.gap + 8.dp, bottom = 8.dp)) {
    Text(text, modifier.padding(start = 4.dp), color = MittenHome.colors().sub, style = MittenType.smallTitle)
}

/** [Ph] 아이콘 하나. 색을 주지 않으면 홈 아이콘 색. */
@Composable
fun PhIcon(res: Int, size: Dp, tint: Color = MittenHome.colors().icon, contentDescription: String? = null) {
    Icon(painterResource(res), contentDescription, Modifier.size(size), tint)
}

/** 둥근 카드. 줄들은 [FeatureRow] 처럼 스스로 구분선을 긋는다. */
@Composable
fun FeatureCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(CARD_RADIUS)).background(MittenHome.colors().cardBg),
        content = content,
    )
}

/**
 * 여러 항목으로 나뉜 카드의 한 칸. 첫 칸은 위 모서리를, 마지막 칸은 아래 모서리를 둥글린다.
 */
fun Modifier.cardSlice(first: Boolean, last: Boolean): Modifier = composed {
    val r = CARD_RADIUS
    clip(
        RoundedCornerShape(
            topStart = if (first) r else 0.dp, topEnd = if (first) r else 0.dp,
            bottomStart = if (last) r else 0.dp, bottomEnd = if (last) r else 0.dp,
        ),
    ).background(MittenHome.colors().cardBg)
}

/**
 * 카드의 기능 한 줄. [onChange] 가 있으면 줄 전체가 스위치([badge] 가 켜짐 여부)이고,
 * [onClick] 만 있으면 누르는 줄(켜져 있으면 확인 표시, 아니면 화살표)이다.
 * [subtitle] 은 안내가 있을 때 [sub] 대신 보인다.
 */
@Composable
fun FeatureRow(
    icon: FeatureIcon,
    title: String,
    sub: String,
    last: Boolean = false,
    badge: Boolean = false,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    onChange: ((Boolean) -> Unit)? = null,
) {
    val c = MittenHome.colors()
    val action = when {
        onChange != null -> Modifier.toggleable(value = badge, role = Role.Switch, onValueChange = onChange)
        onClick != null -> Modifier.clickable(role = Role.Button, onClick = onClick)
        else -> Modifier
    }
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 64.dp).then(action).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Box(Modifier.size(40.dp).clip(CircleShape).background(c.chipBg), contentAlignment = Alignment.Center) {
                PhIcon(icon.res, Ph.SMALL, c.icon)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, color = c.text, style = MittenType.body)
                Text(subtitle ?: sub, color = if (subtitle != null) c.noticeSub else c.sub, style = MittenType.small)
            }
            when {
                onChange != null -> MittenSwitch(badge)
                onClick != null && badge -> PhIcon(Ph.check, Ph.SMALL, c.online)
                onClick != null -> PhIcon(Ph.chevron, Ph.SMALL, c.chevron)
            }
        }
        if (!last) HorizontalDivider(Modifier.padding(start = 70.dp), color = c.divider)
    }
}

/** 보이기만 하는 스위치. 누름은 줄이 받는다. */
@Composable
fun MittenSwitch(on: Boolean) {
    val c = MittenHome.colors()
    Switch(
        checked = on,
        onCheckedChange = null,
        colors = SwitchDefaults.colors(
            checkedTrackColor = c.switchOn, checkedThumbColor = c.thumb, checkedBorderColor = c.switchOn,
            uncheckedTrackColor = c.switchOff, uncheckedThumbColor = c.thumb, uncheckedBorderColor = c.switchOff,
        ),
    )
}

/** 화면의 주 단추: 폭을 채우는 산호색 단추. */
@Composable
fun MittenButton(text: String, onClick: () -> Unit) {
    val c = MittenHome.colors()
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = c.switchOn, contentColor = c.thumb),
    ) { Text(text, style = MittenType.button) }
}

/** 덜 앞세우는 글자 단추. */
@Composable
fun MittenTextButton(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
        Text(text, color = MittenHome.colors().icon, style = MittenType.button)
    }
}
