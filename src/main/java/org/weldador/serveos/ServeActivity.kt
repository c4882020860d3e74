package org.weldador.serveos

import android.app.Activity
import android.os.Bundle
import org.weldador.serveos.integrations.Ecosystem

/**
 * Opens one ecosystem service, given by id in [EXTRA_SVC]: its app when it is installed, else its
 * store page. An unknown id opens nothing.
 */
class ServeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ecosystem.services.firstOrNull { it.id == intent.getStringExtra(EXTRA_SVC) }?.let { s ->
            if (!Ecosystem.open(this, s)) Ecosystem.openUrl(this, Ecosystem.storeUrl(s.id))
        }
        finish()
    }

    companion object {
        const val EXTRA_SVC = "org.weldador.serveos.EXTRA_SVC"
    }
}
