package app.ui

import android.util.Log
import app.auth.ApiService
import app.auth.AuthService
import app.auth.JsonHelper
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.ralbenix.rutube.ui.AccountActivity

/**
 * The email step of the sign-in: asks the server to mail a code, then keeps the email and the
 * verification id as the draft and shows the code step.
 */
class EmailLoginTask(val activity: AccountActivity, val email: String) :
        suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      val result = ApiService.sendPost(
              activity,
              "/api/accounts/login/email/",
              JSONObject().put("email", email),
      )
      AuthService.draftVerificationId = JsonHelper.optString(result, "verification_id", null)
      AuthService.draftEmail = email
      Log.d("RuTube/Auth", "Код отправлен на $email")
      activity.updateUi()
    } catch (e: Exception) {
      Log.w("RuTube/Auth", "Код не отправлен", e)
      AccountActivity.showError(activity, e)
    } finally {
      activity.setBusy(false)
    }
  }
}
