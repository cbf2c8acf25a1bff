package net.welvito.cloudhundeschisstracker.data

object SyncConfig {
    /**
     * The trailing slash lets relative endpoint paths append rather than replace segments. The
     * system property hundeschiss.syncUrl points the app at another server, such as the stand-in
     * in stubs/.
     */
    val BASE_URL: String get() = System.getProperty("hundeschiss.syncUrl") ?: "https://sync.example/"
}
