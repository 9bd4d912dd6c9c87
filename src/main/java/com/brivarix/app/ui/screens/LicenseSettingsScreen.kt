/*
 * Renders the license and payment screen: one load pass fills Compose state, and the layout and
 * cards redraw from that state. LicenseSettingsScreen owns the state; a single effect asks the
 * coordinator for the device id, status, payment details and history, then clears the loading
 * flag. PaymentInfoCard and PaymentHistoryCard read that flag to tell "still loading" apart from
 * "loaded but empty". The private helpers map tones, status labels and payment states to colors
 * and localized text, and format money and dates with one shared pt-BR locale. LicenseSummaryCard
 * reuses the same status text for a compact card whose state comes from its caller.
 */
package com.brivarix.app.ui.screens

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.brivarix.app.AppGraph
import com.brivarix.app.R
import com.brivarix.app.license.LicenseConfig
import com.brivarix.app.license.LicenseCoordinatorFactory
import com.brivarix.app.license.LicenseDisplayInfo
import com.brivarix.app.license.LicenseDisplayTone
import com.brivarix.app.license.LicenseStatus
import com.brivarix.app.license.LicenseStatusLabel
import com.brivarix.app.license.PaymentHistoryItem
import com.brivarix.app.license.PaymentInfo
import com.brivarix.app.license.toDisplay
import com.brivarix.app.ui.components.BrivaRixCard
import com.brivarix.app.ui.components.ResponsiveTabContent
import com.brivarix.app.ui.components.ScreenHeader
import com.brivarix.app.ui.components.tabContentWidth
import com.brivarix.app.ui.theme.BrivaRixAmber
import com.brivarix.app.ui.theme.BrivaRixGreen
import com.brivarix.app.ui.theme.BrivaRixRed
import com.brivarix.app.ui.theme.BrivaRixTextSecondary
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One locale serves every money and date helper below, so amounts use a comma decimal separator
 * and dates use Portuguese month names and day-first order.
 */
private val ptBr = Locale.forLanguageTag("pt-BR")

/**
 * Loads nothing itself; the caller computes the LicenseDisplayInfo and decides what onOpen does,
 * usually opening LicenseSettingsScreen.
 */
@Composable
fun LicenseSummaryCard(
    display: LicenseDisplayInfo,
    onOpen: () -> Unit,
) {
    BrivaRixCard {
        Text(
            text = stringResource(R.string.license_settings_title),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = licenseStatusText(display),
            color = display.tone.toColor(),
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedButton(onClick = onOpen) {
            Text(stringResource(R.string.license_settings_open))
        }
    }
}

/**
 * The coordinator and payment URL sit in remember with no keys, so they are built once while the
 * screen stays in composition and are not rebuilt if graph or context changes. Every other piece
 * of state starts empty, with loading set to true, until the launch effect fills it.
 */
@Composable
fun LicenseSettingsScreen(
    graph: AppGraph,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val coordinator = remember { LicenseCoordinatorFactory.create(context, graph.licenseIdentityStore) }
    val paymentFormUrl = remember { LicenseConfig.fromBuildConfig().paymentFormUrl }
    var deviceId by remember { mutableStateOf<String?>(null) }
    var status by remember { mutableStateOf<LicenseStatus?>(null) }
    var showingCachedOffline by remember { mutableStateOf(false) }
    var paymentInfo by remember { mutableStateOf<PaymentInfo?>(null) }
    var payments by remember { mutableStateOf(emptyList<PaymentHistoryItem>()) }
    var loading by remember { mutableStateOf(true) }

    // Keyed on Unit, this runs once per entry into composition and is cancelled if the screen
    // leaves. The steps run in order, each suspending call finishing before the next.
    LaunchedEffect(Unit) {
        deviceId = coordinator.deviceId()
        // Show the cached status first, then replace it with a refreshed one.
        status = coordinator.cachedStatus()
        status = coordinator.refreshStatus()
        // This is read after refreshStatus has returned, so the offline flag is paired with the
        // refreshed status and not the cached one.
        showingCachedOffline = coordinator.isShowingCachedOffline()
        paymentInfo = coordinator.paymentInfo()
        payments = coordinator.payments()
        // This is set only after both payment calls have returned. Until then the two cards show
        // their loading text, not "unavailable" or "no payments".
        loading = false
    }

    // Back presses go to onClose instead of the default back handling, so the caller decides where
    // the user lands.
    BackHandler(onBack = { onClose() })

    ResponsiveTabContent {
        Column(
            modifier = Modifier
                .tabContentWidth()
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ScreenHeader(secondaryLabel = stringResource(R.string.tab_settings))
            // This is recomputed on every recomposition from the current time in whole seconds,
            // such as 1,700,000,000, so days remaining follow the clock at draw time. It also runs
            // while status is still null, before the first load.
            val display = status.toDisplay(System.currentTimeMillis() / 1000, showingCachedOffline)
            BrivaRixCard {
                Text(
                    text = stringResource(R.string.license_settings_title),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = licenseStatusText(display),
                    color = display.tone.toColor(),
                )
                // The expiry is a whole number of seconds; longDate turns it into a long pt-BR
                // date for the "valid until" line.
                display.expiresAtEpochSeconds?.let { exp ->
                    Text(
                        text = stringResource(R.string.license_valid_until, longDate(exp)),
                        color = BrivaRixTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The message comes straight from the raw status, not from display. Null, empty or
                // whitespace-only messages add no line.
                status?.message?.takeIf { it.isNotBlank() }?.let { msg ->
                    Text(
                        text = msg,
                        color = BrivaRixTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (display.isOffline) {
                    Text(
                        text = stringResource(R.string.license_offline_notice),
                        color = BrivaRixTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The device id is shown only after the effect has read it, so the user can quote
                // it when paying.
                deviceId?.let { id ->
                    Text(
                        text = stringResource(R.string.license_device_id, id),
                        color = BrivaRixTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            PaymentInfoCard(paymentInfo, loading)

            // These local copies are needed because a by-delegated var cannot be smart-cast.
            // Copying lets the null check below make baseUrl and id non-null inside the button.
            val baseUrl = paymentFormUrl
            val id = deviceId
            if (baseUrl != null && id != null) {
                Button(
                    onClick = {
                        runCatching {
                            val url = LicenseConfig.paymentFormUrlWithDeviceId(baseUrl, id)
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.license_payment_open))
                }
            }

            PaymentHistoryCard(payments, loading)
        }
    }
}

/**
 * Shows one of three states. The order of the when branches matters: a null info counts as
 * "loading" only while loading is true, and after that it means "unavailable".
 */
@Composable
private fun PaymentInfoCard(
    info: PaymentInfo?,
    loading: Boolean,
) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    BrivaRixCard {
        Text(
            text = stringResource(R.string.license_payment_title),
            style = MaterialTheme.typography.titleMedium,
        )
        when {
            info == null && loading -> {
                Text(
                    text = stringResource(R.string.license_payment_loading),
                    color = BrivaRixTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            info == null -> {
                Text(
                    text = stringResource(R.string.license_payment_unavailable),
                    color = BrivaRixTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            else -> {
                Text(
                    text = stringResource(
                        R.string.license_payment_amount,
                        moneyBrl(info.monthlyAmount),
                        info.subscriptionDaysPerMonth,
                    ),
                    color = BrivaRixGreen,
                )
                // Receiver, key and instructions each appear only when non-blank, so a partly
                // filled PaymentInfo still shows the fields it has.
                if (info.pixReceiver.isNotBlank()) {
                    Text(
                        text = stringResource(R.string.license_payment_receiver, info.pixReceiver),
                        color = BrivaRixTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (info.pixKey.isNotBlank()) {
                    Text(
                        text = stringResource(R.string.license_payment_pix_key, info.pixKey),
                    )
                    OutlinedButton(
                        onClick = {
                            clipboard.setText(AnnotatedString(info.pixKey))
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                Toast.makeText(
                                    context,
                                    R.string.license_payment_pix_copied,
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                        },
                    ) {
                        Text(stringResource(R.string.license_payment_pix_key_copy))
                    }
                }
                if (info.pixInstructions.isNotBlank()) {
                    Text(
                        text = info.pixInstructions,
                        color = BrivaRixTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * An empty list counts as "loading" while loading is true and as "no payments" once it is false. A
 * non-empty list is shown even while loading is still true.
 */
@Composable
private fun PaymentHistoryCard(
    list: List<PaymentHistoryItem>,
    loading: Boolean,
) {
    BrivaRixCard {
        Text(
            text = stringResource(R.string.license_payments_title),
            style = MaterialTheme.typography.titleMedium,
        )
        when {
            list.isEmpty() && loading -> {
                Text(
                    text = stringResource(R.string.license_payment_loading),
                    color = BrivaRixTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            list.isEmpty() -> {
                Text(
                    text = stringResource(R.string.license_payments_empty),
                    color = BrivaRixTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            else -> {
                list.forEachIndexed { index, item ->
                    if (index > 0) HorizontalDivider()
                    PaymentHistoryRow(item)
                }
            }
        }
    }
}

@Composable
private fun PaymentHistoryRow(item: PaymentHistoryItem) {
    // Only the three known status strings get localized labels and colors. Any other value is
    // shown as is, in the secondary color, so new server statuses stay readable.
    val statusText = when (item.status) {
        "confirmed" -> stringResource(R.string.license_payment_status_confirmed)
        "pending" -> stringResource(R.string.license_payment_status_pending)
        "rejected" -> stringResource(R.string.license_payment_status_rejected)
        else -> item.status
    }
    val statusColor = when (item.status) {
        "confirmed" -> BrivaRixGreen
        "pending" -> BrivaRixAmber
        "rejected" -> BrivaRixRed
        else -> BrivaRixTextSecondary
    }
    // A null amount shows the "unknown amount" label instead of a formatted value.
    val amount = item.amountBrl?.let { moneyBrl(it) }
        ?: stringResource(R.string.license_payment_amount_unknown)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(amount)
            Text(
                text = shortDate(item.createdAt),
                color = BrivaRixTextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            text = statusText,
            color = statusColor,
            style = MaterialTheme.typography.bodySmall,
        )
        item.reason?.let { reason ->
            Text(
                text = reason,
                color = BrivaRixTextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The when expression is exhaustive with no else branch, so adding a LicenseDisplayTone value
 * fails to compile until it is given a color here.
 */
private fun LicenseDisplayTone.toColor(): Color = when (this) {
    LicenseDisplayTone.SUCCESS -> BrivaRixGreen
    LicenseDisplayTone.WARNING -> BrivaRixAmber
    LicenseDisplayTone.ERROR -> BrivaRixRed
    LicenseDisplayTone.NEUTRAL -> BrivaRixTextSecondary
}

/**
 * This uses two fixed decimals with no thousands grouping. For example, 12.5 becomes "R$ 12,50"
 * and 1234.5 becomes "R$ 1234,50".
 */
private fun moneyBrl(amount: Double): String = "R$ ${String.format(ptBr, "%.2f", amount)}"

/**
 * Date takes milliseconds, so the seconds are multiplied by 1000; 1,700,000,000 seconds becomes
 * 1,700,000,000,000 ms.
 */
private fun longDate(epochSeconds: Long): String =
    DateFormat.getDateInstance(DateFormat.LONG, ptBr).format(Date(epochSeconds * 1000L))

/**
 * The pattern expects the year, month and day joined by dashes, then a space and a 24-hour time.
 * Text whose start does not match makes parse throw; runCatching turns that into null and the raw
 * string is shown instead.
 */
private fun shortDate(raw: String): String {
    val parsed = runCatching {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", ptBr).parse(raw)
    }.getOrNull()
    return if (parsed != null) {
        DateFormat.getDateInstance(DateFormat.SHORT, ptBr).format(parsed)
    } else {
        raw
    }
}

/**
 * The when is exhaustive over LicenseStatusLabel, so a new label must be given text here. A day
 * count is added only when it is positive.
 */
@Composable
private fun licenseStatusText(info: LicenseDisplayInfo): String {
    val base = when (info.statusKey) {
        LicenseStatusLabel.NO_SUBSCRIPTION -> stringResource(R.string.license_status_no_subscription)
        LicenseStatusLabel.TRIALING -> stringResource(R.string.license_status_trialing)
        LicenseStatusLabel.ACTIVE -> stringResource(R.string.license_status_active)
        LicenseStatusLabel.EXPIRED -> stringResource(R.string.license_status_expired)
        LicenseStatusLabel.BLOCKED -> stringResource(R.string.license_status_blocked)
        LicenseStatusLabel.UNAVAILABLE -> stringResource(R.string.license_status_error)
    }
    val days = info.daysRemaining
    // Null, zero or negative days give the bare label. Expired or unknown periods show no
    // countdown.
    if (days == null || days <= 0) return base
    // One day uses the singular string. Any other positive count, such as 5, uses the plural
    // format, giving "label — 5 …".
    val remaining = if (days == 1) {
        stringResource(R.string.license_days_remaining_one)
    } else {
        stringResource(R.string.license_days_remaining_other, days)
    }
    return "$base — $remaining"
}
