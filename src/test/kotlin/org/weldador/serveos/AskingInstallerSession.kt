package org.weldador.serveos

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * Android's package installer as the user meets it: a committed session asks the user to confirm
 * (STATUS_PENDING_USER_ACTION), and [answer] gives the user's answer. Robolectric's own session
 * reports success at once, without the status that Android sends.
 */
@Implements(PackageInstaller.Session::class)
class AskingInstallerSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        receiver = statusReceiver
        send(Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent(CONFIRM)))
    }

    companion object {
        const val CONFIRM = "android.content.pm.action.CONFIRM_INSTALL"
        private var receiver: IntentSender? = null

        private fun send(status: Intent) = receiver!!.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null)

        /** The user's answer: installed, or not with the installer's message. */
        fun answer(installed: Boolean) = send(
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, if (installed) PackageInstaller.STATUS_SUCCESS else PackageInstaller.STATUS_FAILURE_ABORTED)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, if (installed) "INSTALL_SUCCEEDED" else "The user declined")
        )

        @Resetter @JvmStatic fun reset() {
            receiver = null
        }
    }
}
