/*
 * Lists the apps whose notifications can be sent and lets the user switch each one on or off, in
 * three groups: apps already on, apps that recently posted, and every other installed app, with a
 * name search across all of them. FilterScreen reads NotifPrefs and RecentApps once, observes
 * AppCatalog's app list and loading flag, and refreshes the catalog on entry and on every package
 * broadcast while the screen is shown. Each row is an AppToggleRow, which loads its label and icon
 * off the main thread. A toggle writes through NotifPrefs.setApp and then rereads the settings, so
 * every row shows the stored value.
 */
package com.pelnefen.mitten.notif

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.pelnefen.mitten.MittenBackHeader
import com.pelnefen.mitten.MittenHome
import com.pelnefen.mitten.MittenLayout
import com.pelnefen.mitten.MittenScreen
import com.pelnefen.mitten.MittenSwitch
import com.pelnefen.mitten.MittenType
import com.pelnefen.mitten.Ph
import com.pelnefen.mitten.PhIcon
import com.pelnefen.mitten.SectionTitle
import com.pelnefen.mitten.cardSlice
import com.pelnefen.mitten.protocol.NotifApps
import java.text.Collator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 알림을 보낼 앱 고르기. 켜 둔 앱과 최근 알림을 올린 앱을 먼저 보여 주고,
 * '그 밖의 앱'은 설치 목록을 읽은 뒤에 붙입니다.
 */
@Composable
fun FilterScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val c = MittenHome.colors()
    // This is a snapshot that changes only when toggle rereads the settings, so changes made
    // elsewhere while the screen is composed are not picked up.
    var prefs by remember { mutableStateOf(NotifPrefs.settings(ctx)) }
    var query by rememberSaveable { mutableStateOf("") }

    // 패키지가 설치·제거·갱신되면 앱 목록을 다시 읽습니다.
    val catalogApps by AppCatalog.apps.collectAsState()
    val catalogLoading by AppCatalog.loading.collectAsState()
    // Runs once per entry into composition; later refreshes come only from the receiver below.
    LaunchedEffect(Unit) { AppCatalog.refresh(ctx) }
    // The receiver exists only while this composable is composed, and onDispose unregisters that
    // same instance.
    DisposableEffect(Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                AppCatalog.refresh(context)
            }
        }
        // Package broadcasts carry a package: data URI, so without addDataScheme("package") the
        // filter would match none of them.
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addDataScheme("package")
        }
        ctx.registerReceiver(
            receiver,
            filter,
            Context.RECEIVER_NOT_EXPORTED,
        )
        onDispose { ctx.unregisterReceiver(receiver) }
    }

    // 켜 둔 앱: 직접 켠 앱, 기본으로 켜진 앱, 최근 알림을 올린 앱 가운데
    // 현재 켜져 있고 설치되어 있는 것만 남깁니다.
    val enabled = remember {
        // Computed once, with no key, so switching an app off here leaves its row in this group
        // until the screen is composed anew. Set.plus returns a Set, so a package that is both
        // overridden on and recent appears only once.
        val settings = NotifPrefs.settings(ctx)
        (settings.overrides.filterValues { it }.keys +
                NotifApps.DEFAULT_ON +
                RecentApps.all(ctx).keys)
            .filter { it != "com.pelnefen.mitten" }
            .filter { settings.appEnabled(it) }
            .filter { installed(ctx, it) }
    }
    // Recent apps already counted as on are dropped; the rest are ordered by their stored value,
    // highest first (values 30, 10, 20 give 30, 20, 10).
    val recent = remember {
        RecentApps.all(ctx).entries
            .filter { it.key != "com.pelnefen.mitten" && it.key !in enabled }
            .sortedByDescending { it.value }
            .map { it.key }
    }
    // 카탈로그를 처음 받으면 라벨이 채워지므로 그때 한 번 더 정렬합니다.
    val orderedEnabled = remember(catalogApps != null) {
        val labelCollator = Collator.getInstance()
        enabled
            .sortedWith { a, b -> labelCollator.compare(AppLabels.cached(a) ?: a, AppLabels.cached(b) ?: b) }
    }
    // Maps package to version for the icon cache. It is empty while the catalog is null, and a
    // repeated package keeps its last entry.
    val catalogVersions = remember(catalogApps) {
        catalogApps.orEmpty().associateBy({ it.pkg }, { it.version })
    }
    val visible = remember(recent, orderedEnabled) { (orderedEnabled + recent).toSet() }
    // Stays null until the catalog first loads. The null is what shows the spinner below, while an
    // empty list shows nothing.
    val others = remember(catalogApps, visible) {
        catalogApps?.filter { it.pkg !in visible }?.map { it.pkg }
    }
    val toggle: (String, Boolean) -> Unit = { pkg, value ->
        NotifPrefs.setApp(ctx, pkg, value)
        prefs = NotifPrefs.settings(ctx)
    }
    // The version is null when the catalog has not loaded or lacks the package; AppToggleRow
    // passes it on to AppCatalog's icon calls.
    val appRow: @Composable (String, Boolean, Boolean) -> Unit =
        { pkg, first, last ->
            AppToggleRow(
                pkg,
                catalogVersions[pkg],
                prefs.appEnabled(pkg),
                first,
                last,
            ) { toggle(pkg, it) }
        }
    // The header gets a lambda instead of a value, so it reads the scroll state itself. Once the
    // first item has scrolled away, the exact offset no longer matters and MAX_VALUE stands in as
    // fully scrolled.
    val list = rememberLazyListState()
    // 헤더에 넘기는 스크롤 위치. 첫 항목을 지나면 정확한 값 대신 최대값을 씁니다.
    val topOffset = remember(list) {
        { if (list.firstVisibleItemIndex > 0) Int.MAX_VALUE else list.firstVisibleItemScrollOffset }
    }
    MittenScreen(
        { MittenBackHeader("맥에서 보기", onBack) },
        topOffset,
        { pad ->
            LazyColumn(Modifier.fillMaxSize(), state = list, contentPadding = pad) {
                item("header") { SearchField(query) { query = it } }
                // Trimming means a query of "  map " matches a label containing "Map", and a query
                // of only spaces shows the normal groups.
                val q = query.trim()
                // False both before the first catalog and during any later refresh, since the
                // search may then be missing apps.
                val othersReady = others != null && !catalogLoading
                if (q.isNotEmpty()) {
                    // Only cached labels are searched. A package whose label is not cached yet
                    // compares as an empty string and cannot match a non-empty query.
                    val matches = (orderedEnabled + recent + others.orEmpty())
                        .distinct()
                        .filter { (AppLabels.cached(it) ?: "").contains(q, ignoreCase = true) }
                    appGroup(null, matches, appRow)
                    // The reading notice shows whenever the catalog is not ready, even if some
                    // matches already exist. The "no match" hint waits until every app has been
                    // searched.
                    if (!othersReady) item("more") { Reading("앱 이름으로 찾기") }
                    else if (matches.isEmpty()) item("none") { Hint("일치하는 앱이 없습니다") }
                } else {
                    appGroup("켜 둔 앱", orderedEnabled, appRow)
                    appGroup("최근 알림을 올린 앱", recent, appRow)
                    if (others == null) {
                        // This key equals the title key that appGroup builds for "그 밖의 앱", so the
                        // title item keeps its identity when the spinner gives way to the list.
                        item("title-그 밖의 앱") { SectionTitle("그 밖의 앱") }
                        item("loading") {
                            Box(
                                Modifier.padding(vertical = 8.dp).fillMaxWidth(),
                                contentAlignment = Alignment.Center,
                            ) { CircularProgressIndicator(Modifier.size(28.dp), MittenHome.colors().icon, 4.dp) }
                        }
                    } else {
                        appGroup("그 밖의 앱", others, appRow)
                    }
                }
            }
        },
    )
}

/** 제목과 함께 앱 목록 그룹을 추가합니다. 목록이 비어 있으면 아무것도 넣지 않습니다. */
private fun LazyListScope.appGroup(
    title: String?,
    pkgs: List<String>,
    row: @Composable (String, Boolean, Boolean) -> Unit,
) {
    // An empty group adds neither a title nor rows.
    if (pkgs.isEmpty()) return
    // A null title means search results and gets a spacer in place of a heading; the key
    // "title-search" keeps it apart from the named groups.
    item("title-${title ?: "search"}") {
        if (title != null) {
            SectionTitle(title, Modifier.padding(top = MittenLayout.gap + 8.dp, bottom = 8.dp))
        } else {
            Spacer(Modifier.height(MittenLayout.gap))
        }
    }
    // Keys are prefixed with the group name so they stay unique within the LazyColumn. The first
    // and last flags let each row round the matching corners of the card.
    itemsIndexed(pkgs, key = { _, pkg -> "${title ?: "search"}-$pkg" }) { i, pkg ->
        row(pkg, i == 0, i == pkgs.lastIndex)
    }
}

/**
 * getApplicationInfo throws for a package that is not installed; runCatching turns that, or any
 * other failure, into false.
 */
private fun installed(ctx: Context, pkg: String): Boolean =
    runCatching { ctx.packageManager.getApplicationInfo(pkg, 0); true }.getOrDefault(false)

/**
 * Used both as the drawn size in dp and, multiplied by density, as the pixel size of the loaded
 * icon.
 */
private const val APP_ICON_DP = 32

/**
 * Shows a small spinner beside a line of text, for results that are still loading.
 */
@Composable
private fun Reading(s: String) {
    val c = MittenHome.colors()
    Row(
        Modifier.padding(start = 4.dp, top = MittenLayout.gap),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = c.icon,
            strokeWidth = 2.dp,
        )
        Text(s, color = c.sub, style = MittenType.body)
    }
}

@Composable
private fun Hint(s: String) {
    val c = MittenHome.colors()
    Text(s, Modifier.padding(start = 4.dp, top = MittenLayout.gap, bottom = 0.dp), color = c.sub, style = MittenType.body)
}

/** 앱 이름 검색 입력란. 검색 키를 누르면 키보드를 닫고 포커스를 해제합니다. */
@Composable
private fun SearchField(query: String, onChange: (String) -> Unit) {
    val c = MittenHome.colors()
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    BasicTextField(
        value = query, onValueChange = onChange, singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        textStyle = MittenType.body.copy(color = c.text),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = {
            keyboard?.hide()
            focus.clearFocus()
        }),
        cursorBrush = SolidColor(c.icon),
    ) { field ->
        Row(
            Modifier.fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(c.field)
                .padding(start = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            PhIcon(Ph.search, Ph.SMALL)
            Box(
                Modifier.weight(1f).padding(vertical = 12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                if (query.isEmpty()) Text("앱 이름으로 찾기", color = c.sub, style = MittenType.body)
                field()
            }
            if (query.isNotEmpty()) {
                Box(
                    Modifier.size(48.dp).clip(CircleShape).clickable(role = Role.Button) { onChange("") },
                    contentAlignment = Alignment.Center,
                ) { PhIcon(Ph.clear, Ph.SMALL, c.sub, "검색어 지우기") }
            } else {
                // Keeps the row as tall as it is when the 48 dp clear button is shown, so the
                // field does not change height as text is typed.
                Spacer(Modifier.size(4.dp, 48.dp))
            }
        }
    }
}

/** 카드의 한 칸에 앱 아이콘, 이름, 스위치를 보여 주는 줄입니다. */
@Composable
private fun AppToggleRow(
    pkg: String,
    version: Long?,
    on: Boolean,
    first: Boolean,
    last: Boolean,
    onValueChange: (Boolean) -> Unit,
) {
    val c = MittenHome.colors()
    val ctx = LocalContext.current
    // The result is truncated: a density of 2.75 gives 2.75 × 32 = 88 px.
    val iconSizePx = (ctx.resources.displayMetrics.density * APP_ICON_DP).toInt()
    // Starts from the label cache and reads the label on the IO dispatcher only on a cache miss.
    // It restarts when pkg changes.
    val label by produceState<String?>(AppLabels.cached(pkg), pkg) {
        if (value == null) value = withContext(Dispatchers.IO) { AppLabels.label(ctx, pkg) }
    }
    // Keyed on package, version and pixel size. On a cache miss it loads on IO only when
    // AppCatalog.iconKnown does not report the key; otherwise the icon stays null and the box
    // stays empty.
    val icon by produceState<ImageBitmap?>(AppCatalog.cachedIcon(pkg, version, iconSizePx), pkg, version, iconSizePx) {
        if (value == null && !AppCatalog.iconKnown(pkg, version, iconSizePx)) {
            value = withContext(Dispatchers.IO) { AppCatalog.loadIcon(ctx, pkg, version, iconSizePx) }
        }
    }
    Column(
        Modifier.fillMaxWidth().cardSlice(first, last),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The whole row is the toggle target with the switch role, so a tap anywhere flips the
        // value; MittenSwitch only shows it.
        Row(
            Modifier.fillMaxWidth()
                .heightIn(min = 56.dp)
                .toggleable(value = on, role = Role.Switch, onValueChange = onValueChange)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The fixed-size box keeps names aligned whether or not an icon has loaded.
            Box(Modifier.size(APP_ICON_DP.dp), contentAlignment = Alignment.TopStart) {
                icon?.let {
                    Image(
                        it,
                        contentDescription = null,
                        modifier = Modifier.size(APP_ICON_DP.dp).clip(RoundedCornerShape(8.dp)),
                    )
                }
            }
            // While the label loads, a grey bar holds its place and carries a content description
            // for screen readers.
            if (label != null) Text(label!!, Modifier.weight(1f), color = c.text, style = MittenType.body)
            else Box(Modifier.weight(1f)) {
                Box(
                    modifier = Modifier
                        .size(96.dp, 14.dp)
                        .clip(RoundedCornerShape(7.dp))
                        .background(c.divider)
                        .semantics { contentDescription = "앱 이름을 읽는 중" },
                )
            }
            MittenSwitch(on)
        }
        // Dividers separate the slices of a card, so none goes under the last row.
        if (!last) HorizontalDivider(color = c.divider)
    }
}
