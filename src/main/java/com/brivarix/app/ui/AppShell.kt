/*
 * Lays out the tabbed app screen: a Scaffold with a bottom navigation bar and a pull-to-refresh
 * area that renders the caller's selected tab. The caller owns the selected tab and the refreshing
 * flag; these composables only read them and report taps, back presses and pull gestures through
 * callbacks. TabIcon colours each icon to match its label's selected state.
 */
package com.brivarix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.brivarix.app.ui.components.ActivityIcon
import com.brivarix.app.ui.components.HomeIcon
import com.brivarix.app.ui.components.RestoreIcon
import com.brivarix.app.ui.components.SettingsIcon
import com.brivarix.app.ui.nav.BrivaRixTab
import com.brivarix.app.ui.theme.brivaRixAcid
import com.brivarix.app.ui.theme.brivaRixTextSecondary

@Composable
fun AppShell(
    selectedTab: BrivaRixTab,
    onTabSelected: (BrivaRixTab) -> Unit,
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    content: @Composable (BrivaRixTab) -> Unit,
) {
    // Back from any other tab returns to HOME; on HOME the handler is disabled so back passes to
    // whatever handles it next.
    BackHandler(enabled = selectedTab != BrivaRixTab.HOME) {
        onTabSelected(BrivaRixTab.HOME)
    }
    Scaffold(
        bottomBar = {
            BrivaRixBottomBar(
                selectedTab = selectedTab,
                onTabSelected = onTabSelected,
            )
        },
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .imePadding(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The content is inset by the scaffold padding, a fixed 16/12 dp margin and the
            // keyboard height. A pull only calls onRefresh, so the caller must set isRefreshing
            // and later clear it to hide the indicator.
            PullToRefreshBox(
                isRefreshing = isRefreshing,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                // The tab goes back to the caller's lambda, which picks the screen; the shell
                // itself never switches content.
                content(selectedTab)
            }
        }
    }
}

@Composable
fun BrivaRixBottomBar(
    selectedTab: BrivaRixTab,
    onTabSelected: (BrivaRixTab) -> Unit,
    enabled: Boolean = true,
) {
    NavigationBar(
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
    ) {
        // Items follow enum declaration order, and only the entry equal to selectedTab is marked
        // selected.
        BrivaRixTab.entries.forEach { item ->
            val selected = item == selectedTab
            // Only the selected item shows its label. Disabled colours equal the unselected ones,
            // so enabled = false blocks taps without changing the look.
            NavigationBarItem(
                selected = selected,
                onClick = { onTabSelected(item) },
                icon = {
                    TabIcon(tab = item, selected = selected)
                },
                enabled = enabled,
                label = {
                    Text(
                        text = stringResource(item.labelRes),
                        style = MaterialTheme.typography.labelMedium,
                    )
                },
                alwaysShowLabel = false,
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = brivaRixAcid,
                    selectedTextColor = brivaRixAcid,
                    indicatorColor = MaterialTheme.colorScheme.surfaceVariant,
                    unselectedIconColor = brivaRixTextSecondary,
                    unselectedTextColor = brivaRixTextSecondary,
                    disabledIconColor = brivaRixTextSecondary,
                    disabledTextColor = brivaRixTextSecondary,
                ),
            )
        }
    }
}

@Composable
private fun TabIcon(
    tab: BrivaRixTab,
    selected: Boolean,
) {
    val color = if (selected) brivaRixAcid else brivaRixTextSecondary
    // Every icon is drawn at 20 dp, and a new BrivaRixTab entry needs its own branch here.
    when (tab) {
        BrivaRixTab.HOME -> HomeIcon(color = color, iconSize = 20.dp)
        BrivaRixTab.ACTIVITY -> ActivityIcon(color = color, iconSize = 20.dp)
        BrivaRixTab.RESTORE -> RestoreIcon(color = color, iconSize = 20.dp)
        BrivaRixTab.SETTINGS -> SettingsIcon(color = color, iconSize = 20.dp)
    }
}
