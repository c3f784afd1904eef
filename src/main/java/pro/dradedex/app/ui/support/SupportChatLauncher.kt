package pro.dradedex.app.ui.support

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import io.nekohasekai.sfa.BuildConfig

/**
 * Opens the support chat when the feature is enabled, otherwise falls
 * back to a mailto: intent pre-filled with the support address.
 *
 * Single source of truth so adding a new entry point doesn't require
 * touching the gating logic.
 */
object SupportChatLauncher {
    /**
     * Launch the support chat or the mailto fallback.
     *
     * @param context Activity or Application context to use.
     * @param onOpenInlineChat Callback fired when chat is enabled; the
     *   caller passes a navigator so this helper stays UI-free.
     * @param subjectSuffix String appended to the mailto: subject —
     *   "VPN Mesh Android -- <suffix>".
     */
    fun open(
        context: Context,
        onOpenInlineChat: (() -> Unit)? = null,
        subjectSuffix: String = BuildConfig.VERSION_NAME,
    ) {
        // Both conditions are required; an enabled chat with no navigator still falls through to
        // email.
        if (SupportChatConfig.enabled && onOpenInlineChat != null) {
            onOpenInlineChat()
            return
        }
        openMailto(context, subjectSuffix)
    }

    /**
     * Mailto: fallback — used when chat is disabled or no navigator
     * was supplied.
     */
    fun openMailto(context: Context, subjectSuffix: String = BuildConfig.VERSION_NAME) {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:support@helpdesk.example")
            // With the default suffix the subject reads "VPN Mesh Android -- " followed by the
            // version name.
            putExtra(Intent.EXTRA_SUBJECT, "VPN Mesh Android -- $subjectSuffix")
        }
        // The chooser lets the user pick a mail app; if no activity handles the intent,
        // startActivity throws.
        val chooser = Intent.createChooser(intent, "Contact Support")
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
