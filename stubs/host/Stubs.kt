// Host-side entry for the stand-ins in stubs/host (backend and routing replacements, keystore stand-in):
// the app's outside servers and Android Keystore are not available on this machine, so tests and the
// start call Stubs.start() first; it points the app's BuildConfig at the local servers through the system
// properties lordania.api.base and lordania.routing.base.
package stubs

import java.net.InetAddress
import java.security.Security

object Stubs {
    private const val HOLDER = "lordania.stubs.backend"
    private const val ROUTING = "lordania.stubs.routing"

    /** Starts both servers once per JVM (even across Robolectric's class loaders) and registers the keystore stand-in. */
    fun start() { synchronized(System.getProperties()) {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        if (System.getProperty("lordania.api.base") != null) return
        val host = "http://" + InetAddress.getLoopbackAddress().hostName + ":"
        val backend = Backend().start()
        System.getProperties()[HOLDER] = backend
        val routing = Routing().start()
        System.getProperties()[ROUTING] = routing
        System.setProperty("lordania.routing.base", host + routing.port)
        System.setProperty("lordania.api.base", host + backend.port)
    } }

    /** The running backend, called by name because it may belong to another class loader. */
    private fun call(name: String, vararg args: Any?): Any? {
        val b = System.getProperties()[HOLDER]!!
        return b.javaClass.methods.first { it.name == name }.invoke(b, *args)
    }

    /** The last sign-in or account-deletion code the backend sent to [email] (also printed to stdout). */
    fun lastCode(email: String) = call("lastCode", email) as String?

    /** Visit pings recorded by the backend, oldest first: p, r, v, a, c, userAgent, at. */
    @Suppress("UNCHECKED_CAST")
    fun visits() = call("visits") as List<Map<String, Any?>>

    /** The versionCode served in /download/talamap.json (the app offers an update above 6). */
    var latestVersion: Int
        get() = call("getLatestVersion") as Int
        set(value) { call("setLatestVersion", value) }

    /** The property writes into a booking's chat. */
    fun propertyReply(bookingId: String, text: String) { call("propertyReply", bookingId, text) }

    /** Support staff answer a ticket. */
    fun staffReply(ticketId: String, text: String) { call("staffReply", ticketId, text) }
}
