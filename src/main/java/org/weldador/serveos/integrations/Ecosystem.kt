/*
 * Holds the fixed list of companion services and the helpers that check whether each one can be
 * launched on this device and then launch it. availability and open both ask the package manager
 * for a launch intent for the service's pkg, so they agree as long as the installed apps don't
 * change between the two calls. When a service can't be opened, storeUrl builds a store listing
 * address from the service id, and openUrl hands any URL to the system as an ACTION_VIEW intent.
 * open and openUrl return false instead of throwing when a launch fails.
 */
package org.weldador.serveos.integrations

import android.content.Context
import android.content.Intent
import android.net.Uri
import org.weldador.serveos.R

object Ecosystem {
    /**
     * Arguments are positional: id, name, desc, glyph, pkg, url, color. Every entry here has a
     * non-null pkg and a null url, and pay and net leave logo null. Each id is also a key in
     * STORE_IDS.
     */
    val services: List<ServeService> = listOf(
        ServeService(
            "ai",
            "ServeAI",
            "AI assistant and search",
            "AI",
            "org.weldador.serveai",
            null,
            0xFF268BFF,
            logo = R.drawable.logo_ai,
        ),
        ServeService(
            "pay",
            "ServePay",
            "Plans and payments",
            "Pay",
            "org.weldador.servepay",
            null,
            0xFF22D3EE,
        ),
        ServeService(
            "mobile",
            "ServeMobile",
            "Calls, texts and communication",
            "Mob",
            "org.servemobile.app",
            null,
            0xFF76C5FF,
            logo = R.drawable.logo_mobile,
        ),
        ServeService(
            "net",
            "ServeNet",
            "Cloud, hosting and server status",
            "Net",
            "org.weldador.servenet",
            null,
            0xFF3B82F6,
        ),
        ServeService(
            "link",
            "ServeA.Link",
            "Digital identity and links",
            "Link",
            "org.weldador.servealink",
            null,
            0xFF8957FF,
            logo = R.drawable.logo_link,
        ),
        ServeService(
            "bible",
            "ServeBible",
            "Scripture and devotionals",
            "Bib",
            "org.weldador.servebible",
            null,
            0xFFE6B94F,
            logo = R.drawable.logo_bible,
        ),
        ServeService(
            "flix",
            "ServeFlix",
            "Streaming",
            "Flix",
            "org.weldador.serveflix",
            null,
            0xFFF472B6,
            logo = R.drawable.logo_flix,
        ),
        ServeService(
            "life",
            "ServeLife Simulator",
            "Life simulator",
            "Life",
            "org.weldador.servelife",
            null,
            0xFFA78BFA,
            logo = R.drawable.logo_life,
        ),
        ServeService(
            "circle",
            "ServeCircle",
            "Volunteer social network",
            "Cir",
            "org.weldador.servecircle",
            null,
            0xFF60A5FA,
            logo = R.drawable.logo_circle,
        ),
        ServeService(
            "studio",
            "ServeStudio",
            "Video editor",
            "Std",
            "org.weldador.servestudio",
            null,
            0xFFC084FC,
            logo = R.drawable.logo_studio,
        ),
        ServeService(
            "speedora",
            "Speedora",
            "Network speed and diagnostics",
            "Spd",
            "org.weldador.speedora",
            null,
            0xFF38BDF8,
            logo = R.drawable.logo_speedora,
        ),
        ServeService(
            "games",
            "Serve Games",
            "Games",
            "Gam",
            "org.weldador.servegames",
            null,
            0xFFFBBF24,
            logo = R.drawable.logo_games,
        ),
        ServeService(
            "boricua",
            "Boricua Colorado",
            "Puerto Rican community",
            "BC",
            "org.weldador.boricuacolorado",
            null,
            0xFFEF4444,
            logo = R.drawable.logo_boricua,
        ),
        ServeService(
            "havana",
            "On Havana",
            "Havana Street businesses",
            "OH",
            "org.weldador.onhavana",
            null,
            0xFFFFFFFF,
            logo = R.drawable.logo_havana,
        ),
        ServeService(
            "security",
            "Serve Security",
            "Safety and security services",
            "Sec",
            "org.weldador.servesecurity",
            null,
            0xFF34D399,
            logo = R.drawable.logo_security,
        ),
    )

    // Maps a service id to its App Store listing id; unknown ids are used as they are.
    private val STORE_IDS = mapOf(
        "ai" to "serveai",
        "pay" to "servepay",
        "mobile" to "servemobile",
        "net" to "servenet",
        "link" to "servelink",
        "bible" to "servebible",
        "flix" to "serveflix",
        "life" to "servelife",
        "circle" to "servecircle",
        "studio" to "servestudio",
        "speedora" to "speedora",
        "games" to "servegames",
        "boricua" to "boricua",
        "havana" to "onhavana",
        "security" to "security"
    )

    /**
     * NATIVE only when pkg is set and the package manager returns a launch intent, meaning the app
     * is installed and has a launchable entry; a null pkg always gives STORE.
     */
    fun availability(
        ctx: Context,
        s: ServeService,
    ): Availability =
        if (s.pkg != null && ctx.packageManager.getLaunchIntentForPackage(s.pkg) != null) Availability.NATIVE else Availability.STORE

    fun open(
        ctx: Context,
        s: ServeService,
    ): Boolean {
        try {
            if (s.pkg != null) {
                // Uses the same lookup as availability, so a service reported as NATIVE normally
                // opens here.
                val i = ctx.packageManager.getLaunchIntentForPackage(s.pkg)
                if (i != null) {
                    // NEW_TASK is needed because ctx may not be an Activity, and starting an
                    // activity from a non-Activity context without this flag throws.
                    ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    return true
                }
            }
            // Reached when pkg is null or no launch intent exists; nothing else is tried here, so
            // falling back to the store is left to the caller.
            return false
        } catch (e: Exception) {
            // Any failure while starting the activity is reported as false rather than passed up.
            return false
        }
    }

    /**
     * Example: "havana" maps to "onhavana", which becomes the path segment; an id missing from the
     * map, such as "foo", is used unchanged, giving a path ending in "foo/".
     */
    fun storeUrl(id: String): String {
        val packageId = STORE_IDS[id] ?: id
        return "https://appstore.example/appstore/$packageId/"
    }

    fun openUrl(
        ctx: Context,
        url: String,
    ): Boolean =
        try {
            // Uri.parse does not validate the string, so a bad URL is not rejected here; it fails
            // only when starting the activity fails.
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: Exception) {
            // Covers ActivityNotFoundException, thrown when no installed app handles the URI, and
            // any other launch failure.
            false
        }
}
