/*
 * The pieces BetaNameSection calls: loadBetaName reads the stored beta name (callers run it on the IO
 * dispatcher), and nameFieldDecoration draws the name field's box, styled like FilterScreen's
 * search field, with a placeholder while the text is empty.
 */
package com.pelnefen.mitten.stats

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.pelnefen.mitten.HomeColors
import com.pelnefen.mitten.MittenType

/** 저장된 베타 이름. 없으면 빈 문자열(= 익명). */
fun loadBetaName(ctx: Context): String = UsageStats.betaName(ctx)

/** 베타 이름 입력란의 테두리. 비어 있으면 익명이라는 안내를 보여 준다. */
fun nameFieldDecoration(colors: HomeColors, text: String): @Composable (@Composable () -> Unit) -> Unit =
    { field ->
        Box(
            Modifier.fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(colors.field)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            if (text.isEmpty()) Text("비워 두면 익명", color = colors.sub, style = MittenType.body)
            field()
        }
    }
