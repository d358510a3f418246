/*
 * Renders a sign-in card where the login and password are kept in remembered local state until the
 * button passes them, through FrogAccess.login, to model.connect. The model drives the rest of the
 * screen: while model.busy is true the button label changes, and a non-blank model.message is
 * shown as error text under the form.
 */
package pl.calmeto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun FrogLogin(model: TvModel, initial: Source? = null) {
    // The login is prefilled from initial, and a null initial or a null username gives an empty
    // field. The remember call has no keys, so passing a different initial later does not reset
    // text that is already in the field.
    var username by remember { mutableStateOf(initial?.username.orEmpty()) }
    // The password is never prefilled and always starts empty and masked.
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    // The 16dp padding sits outside the background and border while the 20dp padding sits inside
    // them, so the card keeps a margin around it and its content keeps an inset from the border.
    Column(
        Modifier.widthIn(max = 560.dp)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .background(CinemaChrome, CinemaSquare)
            .border(1.dp, CinemaHairline, CinemaSquare)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        JankesBrand()
        Text(
            "Zaloguj się do Jankes TV",
            color = CinemaText,
            style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.ExtraBold)
        )
        Text(
            "Wpisz login i hasło otrzymane do testów. Katalog jest już skonfigurowany.",
            color = CinemaMuted
        )
        OutlinedTextField(
            username, { username = it },
            Modifier.fillMaxWidth().testTag("frog-login"),
            label = { Text("Login") },
            singleLine = true, shape = CinemaCardShape,
            colors = cinemaFieldColors()
        )
        OutlinedTextField(
            password, { password = it },
            Modifier.fillMaxWidth().testTag("source-password"),
            label = { Text("Hasło") },
            singleLine = true,
            visualTransformation = if (passwordVisible) VisualTransformation.None
            else PasswordVisualTransformation(),
            trailingIcon = {
                // Toggles whether the password is shown in plain text.
                TextButton({ passwordVisible = !passwordVisible }) {
                    Text(if (passwordVisible) "Ukryj" else "Pokaż")
                }
            },
            shape = CinemaCardShape, colors = cinemaFieldColors()
        )
        CinemaButton(
            {
                // Whitespace-only values such as "  " fail isNotBlank and are ignored, but
                // accepted values are passed untrimmed. A click while a connection is in progress
                // does nothing.
                if (!model.busy && username.isNotBlank() && password.isNotBlank()) {
                    model.connect(FrogAccess.login(username, password))
                }
            },
            Modifier.fillMaxWidth().heightIn(min = 48.dp).focusOutline().testTag("frog-sign-in"),
            // In TV mode the button always stays enabled; the click handler checks the input instead.
            enabled = LocalTvMode.current ||
                    (!model.busy && username.isNotBlank() && password.isNotBlank())
        ) { Text(if (model.busy) "Logowanie…" else "Zaloguj się") }
        // The message comes from the model and is only shown here, never cleared here, so it stays
        // visible until the model replaces it with a blank string.
        if (model.message.isNotBlank()) {
            Text(
                model.message,
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}
