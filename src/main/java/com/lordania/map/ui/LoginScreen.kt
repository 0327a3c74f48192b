/*
 * Runs a two-step email-code sign-in. The first press sends the email to vm.api.sendEmailCode and
 * stores the returned challenge. Once a challenge is set, the email field locks and the code
 * field, the terms checkbox and a privacy link appear. The second press passes email, challenge,
 * code and acceptance to verifyEmailCode, hands the result to vm.signedIn, and only then calls
 * onSignedIn. busy disables the button while a request runs, and any exception's message is shown
 * as error.
 */
package com.lordania.map.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordania.map.ui.theme.Brand
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(vm: AppViewModel, onBack: () -> Unit, onSignedIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The form fields and the challenge use rememberSaveable, so they survive configuration
    // changes. busy and error use plain remember and reset instead.
    var email by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var challenge by rememberSaveable { mutableStateOf<String?>(null) }
    var accept by rememberSaveable { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().background(Color.White).statusBarsPadding().padding(16.dp)) {
        IconButton(onClick = onBack) { Text("←", fontSize = 18.sp) }
        Text("NORVELLA hesabı", color = Brand.primaryDark, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Text("Saytdakı hesabınızla daxil olun. Hesabınız yoxdursa, eyni addımla yaranır.", color = Brand.muted)
        Spacer(Modifier.height(20.dp))
        // Each edit is trimmed, so surrounding spaces never reach the API. The field is disabled
        // while a challenge exists, so step two verifies the same email the code was sent to.
        OutlinedTextField(email, { email = it.trim() }, label = { Text("Email") }, modifier = Modifier.fillMaxWidth(), enabled = challenge == null, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
        if (challenge != null) {
            Spacer(Modifier.height(10.dp))
            // Keeps only digits and at most eight of them. For example, typing "12a34567890"
            // leaves "12345678".
            OutlinedTextField(code, { code = it.filter(Char::isDigit).take(8) }, label = { Text("Kod") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(accept, { accept = it })
                Text("İstifadə qaydaları və Məxfilik siyasəti ilə razıyam", Modifier.weight(1f), fontSize = 13.sp)
            }
            // Opens privacy.html under vm.api.base with ACTION_VIEW, which hands the address to
            // whatever app handles it.
            TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${vm.api.base}/privacy.html"))) }) { Text("Qaydaları aç") }
        }
        error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = Brand.danger) }
        Spacer(Modifier.height(16.dp))
        Button({
            // Clears the previous error before each request so a stale message is not shown beside
            // a new attempt.
            busy = true; error = null
            scope.launch {
                try {
                    // While no challenge exists, the press only requests a code and stores the
                    // challenge the server returns.
                    if (challenge == null) challenge = vm.api.sendEmailCode(email)
                    else {
                        // The else branch runs only when challenge was non-null at the check
                        // above. onSignedIn is reached only if verification and signedIn both
                        // complete without throwing.
                        vm.signedIn(vm.api.verifyEmailCode(email, challenge!!, code, accept))
                        onSignedIn()
                    }
                } catch (e: Exception) {
                    error = e.message
                } finally {
                    // Runs on success and failure alike, so the button re-enables either way.
                    busy = false
                }
            }
        }, modifier = Modifier.fillMaxWidth().height(50.dp), enabled = !busy && email.contains('@') && (challenge == null || code.length >= 4)) {
            Text(if (challenge == null) "Kod göndər" else "Daxil ol", fontWeight = FontWeight.Bold)
        }
        // Dropping the challenge and code returns to step one and re-enables the email field.
        // accept is left unchanged.
        if (challenge != null) TextButton({ challenge = null; code = "" }) { Text("Emaili dəyiş") }
    }
}
