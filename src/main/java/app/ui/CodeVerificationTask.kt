package app.ui

import android.util.Log
import app.auth.ApiService
import app.auth.AuthService
import app.auth.DownloadException
import app.auth.JsonHelper
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.ralbenix.rutube.ui.AccountActivity

/**
 * The code step of the sign-in: exchanges the draft's verification id and the typed code for a
 * token, saves it, reads the profile and shows the signed-in state. On a failure the code step
 * stays, with the server's message.
 */
class CodeVerificationTask(val activity: AccountActivity, val code: String) :
        suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      val result = ApiService.sendPost(
              activity,
              "/api/accounts/login/code/",
              JSONObject()
                      .put("verification_id", AuthService.draftVerificationId)
                      .put("code", code),
      )
      val token = JsonHelper.optNonEmptyString(result, "token")
              ?: throw DownloadException(-1, "Сервер не выдал токен")
      AuthService.saveSession(activity, token, AuthService.draftEmail)
      AuthService.draftEmail = null
      AuthService.draftVerificationId = null
      AuthService.loadProfile(activity)
      activity.updateUi()
    } catch (e: Exception) {
      Log.w("RuTube/Auth", "Код не принят", e)
      AccountActivity.showError(activity, e)
    } finally {
      activity.setBusy(false)
    }
  }
}
