package net.welvito.cloudhundeschisstracker.data

object SyncConfig {
    /**
     * The trailing slash lets relative endpoint paths append rather than replace segments.
     */
    const val BASE_URL = "https://sync.example/"
}
