/*
 * Renders an email-and-password gate with a sign-in page and a create-account page over one video
 * background. Email, password and the page flag live in rememberSaveable holders in
 * AuthGateScreen, so both pages edit the same values and the values survive recreation. The flag
 * picks the page inside AnimatedContent, and system back or the top-left arrow clear it. AuthPage
 * supplies a centered, scrollable column. The internal masthead, field, error and button helpers
 * are the building blocks the two pages draw with.
 */
package com.jalletia.android.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.togetherWith
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.jalletia.android.ui.bhClick
import com.jalletia.android.ui.theme.Paper

/** Sign-in and create-account pages that slide horizontally over a shared video background.
 * System back and the top-left arrow return from create account to sign-in. Email + password only. */
@Composable
fun AuthGateScreen(vm: AccountViewModel = hiltViewModel()) {
    // Kept as a State and handed to the pages without being read here. Collection pauses while the
    // lifecycle is below STARTED.
    val uiState = vm.state.collectAsStateWithLifecycle()
    // These are MutableState holders rather than delegated values, so the same holder can go to
    // both pages. Text typed on one page is still there after switching to the other.
    val emailState = rememberSaveable { mutableStateOf("") }
    val passwordState = rememberSaveable { mutableStateOf("") }
    // The holder itself is passed to SignInPage so that page can set the flag. The local `by`
    // delegate lets this function read and clear it.
    val showSignUpState = rememberSaveable { mutableStateOf(false) }
    var showSignUp by showSignUpState

    // Enabled only on the create-account page. On the sign-in page, back goes to the next handler,
    // such as the activity default.
    BackHandler(enabled = showSignUp) { showSignUp = false }

    Box(Modifier.fillMaxSize()) {
        AuthVideoBackground(modifier = Modifier.fillMaxSize())

        AnimatedContent(
            targetState = showSignUp,
            transitionSpec = {
                if (targetState) {
                    // Going to create account, the new page enters from a full width to the right
                    // while sign-in drifts left by a quarter width. On a 400px screen, sign-in
                    // ends at -100px.
                    slideInHorizontally { fullWidth -> fullWidth } togetherWith
                        slideOutHorizontally { fullWidth -> -fullWidth / 4 }
                } else {
                    // The reverse pairing: sign-in comes back from the quarter-width offset and
                    // create account leaves fully to the right.
                    slideInHorizontally { fullWidth -> -fullWidth / 4 } togetherWith
                        slideOutHorizontally { fullWidth -> fullWidth }
                }
            },
            label = "auth-page",
        ) { creating ->
            // The pages themselves are CreateAccountPage and SignInPage, writing into the same
            // holders as above.
            AuthPage {
                // `creating` is this content's own target value, not the live flag, so during a
                // transition the outgoing page keeps rendering as itself.
                if (creating) {
                    // The page call returns a ColumnScope lambda, which is invoked at once with
                    // AuthPage's column as receiver. SignInPage gets the same treatment below.
                    CreateAccountPage(emailState, passwordState, vm, uiState)(this)
                } else {
                    SignInPage(emailState, passwordState, vm, showSignUpState, uiState)(this)
                }
            }
        }

        // Declared after AnimatedContent in the same Box, so the arrow is drawn above both sliding
        // pages.
        if (showSignUp) {
            // Safe-drawing insets keep the button clear of the status bar and cutouts, and the
            // padding adds a small gap on top of that.
            IconButton(
                onClick = bhClick { showSignUp = false },
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(start = 8.dp, top = 4.dp),
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back to sign in",
                    tint = Color.White,
                )
            }
        }
    }
}

@Composable
private fun AuthPage(content: @Composable ColumnScope.() -> Unit) {
    // Insets are applied before verticalScroll, so scrolled content stays inside the safe area.
    // Center alignment centers the column whenever it is shorter than the viewport.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn comes before fillMaxWidth, so the column fills the width only up to 420dp. On a
        // 600dp screen it is 420dp wide and centered.
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .padding(horizontal = 28.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { content() }
    }
}

@Composable
internal fun AuthMasthead(headline: String) {
    // Large centered white headline that a page places at its top.
    Text(
        text = headline,
        color = Color.White,
        fontSize = 34.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}

@Composable
internal fun AuthCredentialsFields(
    email: String,
    onEmailChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first, then the two fields are stacked 12dp apart.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // No keyboardActions are passed, so the IME Next key uses the default behavior of moving
        // focus onward.
        AuthField(
            value = email,
            onValueChange = onEmailChange,
            placeholder = "Email",
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next,
                autoCorrect = false,
                capitalization = KeyboardCapitalization.None,
            ),
        )
        // The Go key calls onSubmit, so submitting from the keyboard takes the same path as the
        // caller's submit action.
        AuthField(
            value = password,
            onValueChange = onPasswordChange,
            placeholder = "Password",
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Go,
                autoCorrect = false,
                capitalization = KeyboardCapitalization.None,
            ),
            visualTransformation = PasswordVisualTransformation(),
            keyboardActions = KeyboardActions(onGo = { onSubmit() }),
        )
    }
}

@Composable
private fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardOptions: KeyboardOptions,
    modifier: Modifier = Modifier,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // One shape serves both background and border so their corners line up.
    val shape = RoundedCornerShape(14.dp)
    // Background and border are applied before the padding, so they cover the full padded field
    // while the text sits 16dp and 15dp inside.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.16f), shape)
            .border(1.dp, Color.White.copy(alpha = 0.18f), shape)
            .padding(horizontal = 16.dp, vertical = 15.dp),
        textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        visualTransformation = visualTransformation,
        cursorBrush = SolidColor(Paper.sproutGreen),
        decorationBox = { inner ->
            Box(modifier = Modifier.fillMaxWidth()) {
                // The placeholder shows only while the value is empty and sits under inner() in
                // the same Box, so the cursor draws over it.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        color = Color.White.copy(alpha = 0.65f),
                        fontSize = 17.sp,
                    )
                }
                // The field's text and cursor render only through this call, so it must run for
                // the field to be visible and editable.
                inner()
            }
        },
    )
}

@Composable
internal fun AuthErrorText(message: String?) {
    // With no message, a transparent single space still takes up one line. The layout then does
    // not shift when an error appears.
    Text(
        text = message ?: " ",
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        color = if (message != null) Color(0xFFFF7369) else Color.Transparent,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
}

@Composable
internal fun AuthPrimaryButton(
    label: String,
    busy: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's onClick is passed through bhClick, and the result is what Button receives.
    val click = bhClick(onClick = onClick)
    // A disabled button gets a faint 1dp white border and a dimmer green fill. An enabled one has
    // no border.
    Button(
        onClick = click,
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Paper.sproutGreen,
            contentColor = Color.White,
            disabledContainerColor = Paper.sproutGreen.copy(alpha = 0.45f),
            disabledContentColor = Color.White.copy(alpha = 0.8f),
        ),
        border = if (enabled) null else BorderStroke(1.dp, Color.White.copy(alpha = 0.22f)),
    ) {
        // Busy swaps the label for a spinner but does not change enabled; only enabled controls
        // that.
        if (busy) {
            // The 20dp spinner fits inside the fixed 52dp height, so the button keeps its size
            // while busy.
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
        } else {
            Text(label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
internal fun AuthSecondaryButton(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val click = bhClick(onClick = onClick)
    // The caller's onClick also goes through bhClick here. The button is a full-width 44dp text
    // button.
    TextButton(
        onClick = click,
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp),
    ) {
        // Slightly translucent white so it reads as secondary next to the green primary button.
        Text(label, color = Color.White.copy(alpha = 0.90f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
