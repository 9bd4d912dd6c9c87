/*
 * Compose screens for the app lock. They cover a settings flow that turns a PIN on, changes it or
 * turns it off through AppLockController, and a gate that unlocks with biometrics or the PIN.
 * There is also a blank placeholder screen and a summary card. The settings screen is a small
 * state machine driven by SettingsMode: IDLE branches into ENABLE_CREATE, into DISABLE, or into
 * CHANGE_PIN_CURRENT, which moves to CHANGE_PIN_NEW once the current PIN verifies. Controller
 * calls run in a coroutine scope tied to the composition, and each outcome is mapped to a
 * localized message held in state. PinInput is shared by both screens: it keeps only digits, caps
 * them at APP_LOCK_PIN_LENGTH and draws one box per digit.
 */
package com.brivarix.app.ui.screens

import android.app.Activity
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity

import com.brivarix.app.R
import com.brivarix.app.security.APP_LOCK_PIN_LENGTH
import com.brivarix.app.security.AppLockController
import com.brivarix.app.security.AppLockSettings
import com.brivarix.app.security.BiometricAvailability
import com.brivarix.app.security.BiometricSupport
import com.brivarix.app.ui.components.BrivaRixCard
import com.brivarix.app.ui.components.ResponsiveTabContent
import com.brivarix.app.ui.components.ScreenHeader
import com.brivarix.app.ui.components.tabContentWidth
import com.brivarix.app.ui.theme.BrivaRixAcid
import com.brivarix.app.ui.theme.BrivaRixGreen
import com.brivarix.app.ui.theme.BrivaRixRed
import com.brivarix.app.ui.theme.BrivaRixTextSecondary

import kotlinx.coroutines.launch

/**
 * Settings flow for the lock. Mode picks which card is shown, pinError holds the red message for
 * the current step, and statusMessage holds the green message shown after a finished action.
 * onProtectionDisabled is called only after a successful disable, and onClose is called only from
 * the system back gesture.
 */
@Composable
fun AppLockSettingsScreen(
    controller: AppLockController,
    onClose: () -> Unit,
    onProtectionDisabled: () -> Unit,
) {
    // Until the controller's settings flow emits, the screen renders from a default-constructed
    // AppLockSettings.
    val settings by controller.settings.collectAsState(initial = AppLockSettings())
    val scope = rememberCoroutineScope()

    // These strings are resolved during composition because the coroutine callbacks below cannot
    // call the composable stringResource.
    val pinMismatch = stringResource(R.string.applock_pin_mismatch)
    val pinInvalid = stringResource(R.string.applock_pin_invalid)
    val protectionEnabledConfirmation = stringResource(R.string.applock_protection_enabled_confirmation)
    val pinChanged = stringResource(R.string.applock_pin_changed)
    val protectionDisabledConfirmation = stringResource(R.string.applock_protection_disabled_confirmation)
    val currentPinIncorrect = stringResource(R.string.applock_current_pin_incorrect)
    val securityUnavailable = stringResource(R.string.applock_security_unavailable)

    // These are plain remember state, so they reset when the screen leaves composition and are not
    // saved across configuration changes. pinError is shared by every PIN step, and each step
    // clears it when the user types or cancels.
    var mode by remember { mutableStateOf(SettingsMode.IDLE) }
    var statusMessage by remember { mutableStateOf<String?>(null) }
    var pinError by remember { mutableStateOf<String?>(null) }

    // Back always leaves the whole screen, even in the middle of a create, change or disable step.
    BackHandler { onClose() }

    ResponsiveTabContent {
        Column(
            modifier = Modifier.tabContentWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ScreenHeader(stringResource(R.string.tab_settings))
            when (mode) {
                SettingsMode.IDLE -> {
                    BrivaRixCard {
                        Text(
                            stringResource(R.string.applock_settings_title),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            stringResource(if (settings.enabled) R.string.applock_status_enabled else R.string.applock_status_disabled),
                            color = if (settings.enabled) BrivaRixGreen else BrivaRixTextSecondary,
                        )
                        // statusMessage is set only after a successful action and cleared whenever
                        // any of the action buttons below is pressed.
                        statusMessage?.let {
                            Text(it, color = BrivaRixGreen, style = MaterialTheme.typography.bodySmall)
                        }
                        if (settings.enabled) {
                            Button(
                                onClick = { mode = SettingsMode.CHANGE_PIN_CURRENT; statusMessage = null },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(stringResource(R.string.applock_action_change_pin), maxLines = 1) }
                            OutlinedButton(
                                onClick = { mode = SettingsMode.DISABLE; statusMessage = null },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(stringResource(R.string.applock_action_disable), maxLines = 1) }
                        } else {
                            Button(
                                onClick = { mode = SettingsMode.ENABLE_CREATE; statusMessage = null },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(stringResource(R.string.applock_action_enable), maxLines = 1) }
                        }
                    }
                }
                // Creating the first PIN and choosing a new PIN after verification use the same
                // two-entry flow. Only the success message differs between them.
                SettingsMode.ENABLE_CREATE, SettingsMode.CHANGE_PIN_NEW -> {
                    // These values are keyed on mode, and leaving this branch also drops them, so
                    // each visit starts with both entries empty and in the first step.
                    var firstPin by remember(mode) { mutableStateOf("") }
                    var secondPin by remember(mode) { mutableStateOf("") }
                    var confirming by remember(mode) { mutableStateOf(false) }
                    BrivaRixCard {
                        Text(
                            stringResource(if (confirming) R.string.applock_confirm_pin_title else R.string.applock_create_pin_title),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        if (!confirming) {
                            Text(
                                stringResource(R.string.applock_create_pin_body),
                                color = BrivaRixTextSecondary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        pinError?.let {
                            Text(it, color = BrivaRixRed, style = MaterialTheme.typography.bodySmall)
                        }
                        // current is the entry that the boxes, typing and the Continue button's
                        // enabled check all refer to. It switches from firstPin to secondPin once
                        // confirming is true.
                        val current = if (confirming) secondPin else firstPin
                        PinInput(
                            value = current,
                            onPinChange = {
                                if (confirming) secondPin = it else firstPin = it
                                pinError = null
                            },
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // In the confirm step, Cancel steps back to the first entry and clears
                            // only the second PIN, so firstPin is kept. In the first step it
                            // returns to IDLE.
                            OutlinedButton(
                                onClick = {
                                    if (confirming) {
                                        confirming = false
                                        secondPin = ""
                                    } else {
                                        mode = SettingsMode.IDLE
                                    }
                                    pinError = null
                                },
                                modifier = Modifier.weight(1f),
                            ) { Text(stringResource(R.string.applock_action_cancel), maxLines = 1) }
                            // The first press only switches to the confirm step. The second press
                            // passes both PINs to confirmAndEnable, which does the comparing and
                            // validation. The button is enabled only while the visible entry has
                            // exactly APP_LOCK_PIN_LENGTH digits. Any outcome other than success
                            // keeps the user on the confirm step with an error.
                            Button(
                                onClick = {
                                    if (!confirming) {
                                        confirming = true
                                    } else {
                                        scope.launch {
                                            when (val outcome = controller.confirmAndEnable(firstPin, secondPin)) {
                                                AppLockController.ConfirmOutcome.Success -> {
                                                    // Mode is read before it is reset, so the change-PIN
                                                    // path shows pinChanged and the enable path shows
                                                    // the enabled confirmation.
                                                    statusMessage = if (mode == SettingsMode.CHANGE_PIN_NEW) pinChanged else protectionEnabledConfirmation
                                                    mode = SettingsMode.IDLE
                                                }
                                                AppLockController.ConfirmOutcome.PinMismatch -> pinError = pinMismatch
                                                AppLockController.ConfirmOutcome.PinInvalid -> pinError = pinInvalid
                                                AppLockController.ConfirmOutcome.SecurityUnavailable -> pinError = securityUnavailable
                                                is AppLockController.ConfirmOutcome.Failed -> pinError = outcome.message
                                            }
                                        }
                                    }
                                },
                                enabled = current.length == APP_LOCK_PIN_LENGTH,
                                modifier = Modifier.weight(1f),
                            ) { Text(stringResource(R.string.applock_action_continue), maxLines = 1) }
                        }
                    }
                }
                // Changing the PIN and disabling protection both start by asking for the current
                // PIN. They share this card and differ only in what happens after a correct
                // verify.
                SettingsMode.CHANGE_PIN_CURRENT, SettingsMode.DISABLE -> {
                    var entered by remember(mode) { mutableStateOf("") }
                    BrivaRixCard {
                        Text(
                            stringResource(R.string.applock_current_pin_title),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        pinError?.let {
                            Text(it, color = BrivaRixRed, style = MaterialTheme.typography.bodySmall)
                        }
                        PinInput(
                            value = entered,
                            onPinChange = { entered = it; pinError = null },
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top,
                        ) {
                            OutlinedButton(
                                onClick = { mode = SettingsMode.IDLE; pinError = null },
                                modifier = Modifier.weight(1f),
                            ) { Text(stringResource(R.string.applock_action_cancel), maxLines = 1) }
                            Button(
                                onClick = {
                                    scope.launch {
                                        // Every VerifyResult other than Correct and Incorrect
                                        // falls to the else branch and shows the
                                        // security-unavailable text. A blocked attempt here
                                        // therefore does not show the remaining wait time, unlike
                                        // on the gate.
                                        when (controller.verify(entered)) {
                                            AppLockController.VerifyResult.Correct -> {
                                                if (mode == SettingsMode.DISABLE) {
                                                    // Disabling is a second controller call that reuses
                                                    // the PIN just verified. A false result is reported
                                                    // as an incorrect PIN.
                                                    val ok = controller.disable(entered)
                                                    if (ok) {
                                                        // The caller is notified before the mode resets,
                                                        // while this screen is still showing the disable
                                                        // card.
                                                        onProtectionDisabled()
                                                        mode = SettingsMode.IDLE
                                                        statusMessage = protectionDisabledConfirmation
                                                    } else {
                                                        pinError = currentPinIncorrect
                                                    }
                                                } else {
                                                    // A correct PIN moves the flow to the new-PIN step.
                                                    // The verified PIN is not passed along, so
                                                    // confirmAndEnable later receives only the new pair.
                                                    mode = SettingsMode.CHANGE_PIN_NEW
                                                    pinError = null
                                                }
                                            }
                                            AppLockController.VerifyResult.Incorrect -> pinError = currentPinIncorrect
                                            else -> pinError = securityUnavailable
                                        }
                                    }
                                },
                                enabled = entered.length == APP_LOCK_PIN_LENGTH,
                                modifier = Modifier.weight(1f),
                            ) { Text(stringResource(R.string.applock_action_continue), maxLines = 1) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fills the screen with the theme background and draws nothing else.
 */
@Composable
fun AppLockLoadingScreen() {
    Box(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
    )
}

/**
 * Full-screen gate shown until onUnlocked is called. It offers biometrics when available and a PIN
 * entry that verifies itself once the last digit is typed.
 */
@Composable
fun AppLockGateScreen(
    controller: AppLockController,
    biometricSupport: BiometricSupport,
    onUnlocked: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var pinError by remember { mutableStateOf<String?>(null) }
    var showPinEntry by remember { mutableStateOf(false) }
    // Availability is queried once, when the gate first composes, and is not checked again while
    // it stays on screen.
    val availability = remember { biometricSupport.availability() }

    // Back sends the whole task to the background instead of leaving the gate. If the context is
    // not an Activity, back does nothing.
    BackHandler {
        (context as? Activity)?.moveTaskToBack(true)
    }

    // Keyed on the remembered availability, so this runs once per appearance of the gate. When
    // biometrics are not available, PIN entry is shown straight away.
    LaunchedEffect(availability) {
        if (availability == BiometricAvailability.AVAILABLE) {
            // Fire once when the gate first appears. A failed/dismissed
            // biometric prompt simply reveals the PIN entry.
            tryBiometric(context, biometricSupport, onUnlocked) { showPinEntry = true }
        } else {
            showPinEntry = true
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.tabContentWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Image(
                painter = painterResource(R.drawable.brivarix_header_logo),
                contentDescription = stringResource(R.string.home_brand),
                modifier = Modifier.width(160.dp),
                contentScale = ContentScale.Fit,
            )
            Text(
                stringResource(R.string.applock_unlock_title),
                style = MaterialTheme.typography.titleLarge,
            )
            // The gate shows either the PIN entry or a single button that reveals it. The second
            // case happens while a biometric prompt is pending.
            if (showPinEntry) {
                pinError?.let {
                    Text(it, color = BrivaRixRed, style = MaterialTheme.typography.bodySmall)
                }
                // There is no submit button. Verification starts as soon as the entry reaches
                // APP_LOCK_PIN_LENGTH digits, and the coroutine reads pin, which by then holds the
                // full entry.
                PinInput(
                    value = pin,
                    onPinChange = {
                        pin = it
                        pinError = null
                        if (it.length == APP_LOCK_PIN_LENGTH) {
                            scope.launch {
                                // Messages come from context.getString because this code runs in a
                                // coroutine. Incorrect, Blocked and SecurityUnavailable clear the
                                // entry so the user types again from scratch. NotConfigured leaves
                                // the digits in place.
                                when (val outcome = controller.verify(pin)) {
                                    AppLockController.VerifyResult.Correct -> onUnlocked()
                                    AppLockController.VerifyResult.Incorrect -> {
                                        pinError = context.getString(R.string.applock_current_pin_incorrect)
                                        pin = ""
                                    }
                                    is AppLockController.VerifyResult.Blocked -> {
                                        // Rounded up, e.g. 2500 ms gives 3 seconds and 999 ms gives 1.
                                        val seconds = ((outcome.remainingMs + 999) / 1000).toInt()
                                        pinError = context.getString(R.string.applock_attempt_blocked, seconds)
                                        pin = ""
                                    }
                                    AppLockController.VerifyResult.NotConfigured ->
                                        pinError = context.getString(R.string.applock_not_configured)
                                    AppLockController.VerifyResult.SecurityUnavailable -> {
                                        pinError = context.getString(R.string.applock_security_unavailable)
                                        pin = ""
                                    }
                                }
                            }
                        }
                    },
                )
                // Retrying biometrics hides the PIN entry while the prompt is open. The failure
                // callback reveals it again.
                if (availability == BiometricAvailability.AVAILABLE) {
                    TextButton(onClick = {
                        showPinEntry = false
                        tryBiometric(context, biometricSupport, onUnlocked) { showPinEntry = true }
                    }) { Text(stringResource(R.string.applock_use_biometrics)) }
                }
            } else {
                TextButton(onClick = { showPinEntry = true }) {
                    Text(stringResource(R.string.applock_unlock_use_pin))
                }
            }
        }
    }
}

/**
 * Starts the platform biometric prompt through BiometricSupport. It passes the prompt title and
 * the "use PIN" label as the two strings. If the context is not a FragmentActivity, it returns
 * without calling either callback. In that case showPinEntry stays false and the user gets the
 * "use PIN" button instead.
 */
private fun tryBiometric(
    context: Context,
    support: BiometricSupport,
    onUnlocked: () -> Unit,
    showPinEntry: () -> Unit,
) {
    val activity = context as? FragmentActivity ?: return
    support.authenticate(
        activity,
        context.getString(R.string.applock_biometric_prompt_title),
        context.getString(R.string.applock_unlock_use_pin),
        onUnlocked,
        showPinEntry,
    )
}

/**
 * Digit-only PIN field whose visible form is a row of boxes. The caller owns the value, and every
 * accepted change is reported through onPinChange.
 */
@Composable
private fun PinInput(
    value: String,
    onPinChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This requester lets the LaunchedEffect at the end focus the field on first composition, so
    // the number keyboard can open without a tap.
    val focusRequester = remember { FocusRequester() }
    // Each change is stripped to digits. It is then dropped whole if the result is longer than
    // APP_LOCK_PIN_LENGTH. If the length were 4, pasting "12a45" would give "1245", which is
    // accepted, while typing a fifth digit after "1234" would leave the value unchanged. The
    // decoration box ignores the inner text field and draws only the boxes.
    BasicTextField(
        value = value,
        onValueChange = {
            val digits = it.filter { c -> c in '0'..'9' }
            if (digits.length <= APP_LOCK_PIN_LENGTH) onPinChange(digits)
        },
        // Hide the typed text and the cursor; the boxes show the entered digits.
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color.Transparent),
        cursorBrush = SolidColor(Color.Transparent),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
        ),
        modifier = modifier.focusRequester(focusRequester),
        singleLine = false,
    ) { _ ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One box per PIN position. A box counts as filled when its index is below the value's
            // length, so the value "12" fills boxes 0 and 1 with a dot.
            repeat(APP_LOCK_PIN_LENGTH) { index ->
                val filled = index < value.length
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .border(
                            width = 1.dp,
                            color = BrivaRixAcid.copy(alpha = 0.6f),
                            shape = RoundedCornerShape(8.dp),
                        )
                        .background(
                            color = BrivaRixAcid.copy(alpha = if (filled) 0.18f else 0.05f),
                            shape = RoundedCornerShape(8.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    if (filled) {
                        Text("•", style = MaterialTheme.typography.headlineSmall)
                    }
                }
            }
        }
    }
    // Keyed on Unit, so focus is requested only once each time the field enters composition.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}

/**
 * Compact status card. The button reads "manage" when protection is on and "enable" when it is
 * off, and both call onOpen.
 */
@Composable
fun AppLockSummaryCard(settings: AppLockSettings, onOpen: () -> Unit) {
    BrivaRixCard {
        Text(stringResource(R.string.applock_settings_title), style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(if (settings.enabled) R.string.applock_status_enabled else R.string.applock_status_disabled),
            color = if (settings.enabled) BrivaRixGreen else BrivaRixTextSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedButton(onClick = onOpen) {
            Text(stringResource(if (settings.enabled) R.string.applock_action_manage else R.string.applock_action_enable), softWrap = false, maxLines = 1)
        }
    }
}

/**
 * Steps of the settings screen. CHANGE_PIN_NEW is reached only from CHANGE_PIN_CURRENT after a
 * correct verify. The other non-IDLE steps are entered only from IDLE.
 */
internal enum class SettingsMode { IDLE, ENABLE_CREATE, CHANGE_PIN_CURRENT, CHANGE_PIN_NEW, DISABLE }
