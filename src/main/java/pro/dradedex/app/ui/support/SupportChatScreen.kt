/*
 * Shows a support chat screen that hosts a web chat widget in a WebView and pushes the current
 * user's identity into it. SupportChatScreen draws a top bar with a back button and a progress
 * bar, and embeds SupportChatWebView only while enabled. The WebView reports load completion or a
 * main-frame failure through a callback that clears the screen's shared loading flag. After each
 * page finishes, and on later recompositions, injectIdentity builds JSON events and sends them to
 * the page with window.postMessage, first making sure a ReactNativeWebView stub exists.
 */
package pro.dradedex.app.ui.support

import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import io.sentry.android.core.SentryLogcatAdapter
import org.json.JSONObject
import io.nekohasekai.sfa.BuildConfig

private const val TAG = "DradeDex.SupportChat"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SupportChatScreen(
  onBack: () -> Unit,
  user: SupportChatUser = SupportChatUser(),
  enabled: Boolean = true,
) {
  // Starts true and is only ever cleared by the WebView callbacks, so while disabled the progress
  // bar stays visible.
  var loading by remember { mutableStateOf(true) }
  // System back goes to the same onBack as the toolbar icon, so both leave the screen the same
  // way.
  BackHandler(onBack = onBack)

  Scaffold(
    topBar = {
      TopAppBar(
        title = {},
        navigationIcon = {
          IconButton(onClick = onBack) {
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
          }
        },
      )
    },
  ) { padding ->
    Column(
      modifier = Modifier
        .fillMaxSize()
        .padding(padding),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // Progress bar while the chat is disabled or the page is still loading.
      // Once WebView fires onPageFinished the bar is hidden.
      if (!enabled || loading) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
      }

      Box(
        modifier = Modifier
          .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
      ) {
        // No disabled notice here; the WebView is shown only when enabled.
        if (enabled) {
          // The callback writes into loading, which removes the progress bar above on the next
          // recomposition.
          SupportChatWebView(user = user, onLoadingChanged = { loading = it })
        }
      }
    }
  }
}

@Composable
private fun SupportChatWebView(
  user: SupportChatUser,
  onLoadingChanged: (Boolean) -> Unit,
) {
  // Remembered so the widget URL is computed once for as long as this composable stays in the
  // composition.
  val url = remember { SupportChatConfig.widgetUrl() }

  AndroidView(
    modifier = Modifier.fillMaxSize(),
    factory = { context ->
      WebView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // A zero ARGB value makes the WebView background fully transparent.
        setBackgroundColor(0x00000000)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        webViewClient = object : WebViewClient() {
          // Define the ReactNativeWebView stub as early as possible, before page scripts run.
          override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
            injectReactNativeWebViewStub(view)
          }

          // Clears loading before injecting, so the bar hides even if a later script fails.
          override fun onPageFinished(view: WebView?, finishedUrl: String?) {
            onLoadingChanged(false)
            injectReactNativeWebViewStub(view)
            injectIdentity(view, user)
            // The same events are repeated at 400 ms and 1200 ms so that widget code which
            // registers its message listener after load still receives them.
            view?.postDelayed({ injectIdentity(view, user) }, 400L)
            view?.postDelayed({ injectIdentity(view, user) }, 1200L)
          }

          override fun onReceivedError(
            view: WebView?,
            request: android.webkit.WebResourceRequest?,
            error: android.webkit.WebResourceError?,
          ) {
            // Subresource failures are ignored; only a main-frame failure is logged and ends the
            // loading state.
            if (request?.isForMainFrame == true) {
              SentryLogcatAdapter.w(
                TAG,
                "WebView error ${error?.errorCode}: ${error?.description} url=${request.url}",
              )
              onLoadingChanged(false)
            }
          }
        }
        // Loading starts only after the client is installed, so the first onPageStarted already
        // injects the stub.
        loadUrl(url)
      }
    },
    update = { webView ->
      injectIdentity(webView, user)
      webView.postDelayed({ injectIdentity(webView, user) }, 400L)
    },
  )
}

/**
 * Defines `window.ReactNativeWebView.postMessage(...)` as a no-op if it isn't defined yet.
 * Idempotent.
 */
private fun injectReactNativeWebViewStub(view: WebView?) {
  view ?: return
  val script = """
    (function(){
      if (window.ReactNativeWebView) return;
      window.ReactNativeWebView = {
        postMessage: function() { /* host ignores; we use window.postMessage */ }
      };
    })();
  """.trimIndent()
  // The null callback discards the script's result.
  view.evaluateJavascript(script, null)
}

/**
 * Sends `set-user` + `set-custom-attributes` to the running Chatwoot widget so the support
 * agent sees the session identity without the user having to type anything.
 */
private fun injectIdentity(view: WebView?, user: SupportChatUser) {
  view ?: return
  injectReactNativeWebViewStub(view)

  // Caller attributes go in first, platform is added only if absent, and app_version is always
  // overwritten; for example, {"platform":"ios","app_version":"x"} keeps platform as ios but
  // replaces app_version with the build's version name.
  val mergedAttrs = JSONObject().apply {
    user.customAttributes.forEach { (k, v) -> put(k, v) }
    if (!has("platform")) put("platform", "android")
    put("app_version", BuildConfig.VERSION_NAME)
  }

  val sb = StringBuilder()
  // Wrapping in an immediately invoked function with an empty catch keeps a failing postMessage
  // from throwing into the page.
  sb.append("(function(){ try {")

  // The set-user event is sent only for a non-blank identifier, while the custom-attributes event
  // is always sent.
  if (!user.identifier.isNullOrBlank()) {
    val userObj = JSONObject().apply {
      put("identifier", user.identifier)
      if (!user.email.isNullOrBlank()) put("email", user.email)
      if (!user.name.isNullOrBlank()) put("name", user.name)
      if (!user.identifierHash.isNullOrBlank()) put("identifier_hash", user.identifierHash)
    }
    // identifier_hash is placed both inside the user object and at the top level of the event.
    val payload = JSONObject().apply {
      put("event", "set-user")
      put("identifier", user.identifier)
      put("user", userObj)
      if (!user.identifierHash.isNullOrBlank()) {
        put("identifier_hash", user.identifierHash)
      }
    }
    sb.append(postMessageCall(payload))
  }

  val attrsPayload = JSONObject().apply {
    put("event", "set-custom-attributes")
    put("customAttributes", mergedAttrs)
  }
  sb.append(postMessageCall(attrsPayload))

  sb.append("} catch (e) {} })();")
  view.evaluateJavascript(sb.toString(), null)
}

private fun postMessageCall(payload: JSONObject): String {
  // The payload is prefixed and then quoted into a JavaScript string literal; for example,
  // {"event":"x"} becomes window.postMessage("chatwoot-widget:{\"event\":\"x\"}");
  val body = JSONObject.quote("chatwoot-widget:" + payload.toString())
  return "window.postMessage(" + body + ");"
}
