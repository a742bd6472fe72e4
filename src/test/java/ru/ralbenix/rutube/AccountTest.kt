/*
 * Walks the sign-in screen end to end against the test server: an email, going back, another
 * email, a wrong code, the right one, then signing out. Each step types into a field, presses the
 * action button and runs the looper until the button is enabled again and the step's own view
 * condition holds. Assertions read the first two shown texts, the saved token and the bell dot on
 * the main screen.
 */
package ru.ralbenix.rutube

import android.content.Context
import android.view.View
import app.auth.AuthService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import ru.ralbenix.rutube.ui.AccountActivity

class AccountTest : AppTest() {
    @Test
    fun emailCodeSignInAnotherEmailAndSignOut() {
        val main = startMain()
        main.findViewById<View>(R.id.header_account).performClick()
        val account = follow(main, AccountActivity::class.java)
        // Only the first two shown texts are compared: the heading and the line under it.
        val shown = { texts(account).take(2) }
        fun send(field: android.widget.EditText, text: String, done: () -> Boolean) {
            field.setText(text)
            account.actionButton.performClick()
            // The button being enabled again marks the request as answered; done tells which
            // screen state it ended in.
            waitUntil("the answer to \"$text\"") { account.actionButton.isEnabled && done() }
        }
        val emailStep = listOf("Войти", account.getString(R.string.account_hint_email))
        assertEquals(emailStep, shown())

        send(account.emailField, "first@example.ru") { account.codeField.isShown }
        assertEquals(listOf("Код из письма", "Код отправлен на first@example.ru"), shown())
        account.secondaryButton.performClick()
        assertEquals(emailStep, shown())

        val email = "account-flow@example.ru"
        send(account.emailField, email) { account.codeField.isShown }
        // A wrong code keeps the code step and shows the server's error in statusView.
        send(account.codeField, "000000") { account.statusView.isShown }
        assertEquals("HTTP 400: Неверный код.", account.statusView.text.toString())
        assertEquals(listOf("Код из письма", "Код отправлен на $email"), shown())

        // The code the server issued for this email finishes sign-in, which hides the code field.
        send(account.codeField, server.codeFor(email)!!) { !account.codeField.isShown }
        assertEquals(listOf("Вы вошли", "account-flow\n$email"), shown())
        assertEquals("Выйти", account.actionButton.text.toString())
        val prefs = context.getSharedPreferences("rutube_auth", Context.MODE_PRIVATE)
        assertEquals(server.user(email)!!.tokens.last(), prefs.getString("token", null))
        waitUntil("the bell dot on the main screen") { main.findViewById<View>(R.id.header_bell_dot).isShown }

        // In the signed-in state the same button signs out, clearing the saved token and hiding
        // the bell dot without any wait.
        account.actionButton.performClick()
        assertEquals(emailStep, shown())
        assertFalse(AuthService.hasToken())
        assertNull(prefs.getString("token", null))
        assertEquals(View.GONE, main.findViewById<View>(R.id.header_bell_dot).visibility)
    }
}
