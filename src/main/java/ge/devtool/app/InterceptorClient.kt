/*
 * Turns a "platform/version" string into a client value, lowercasing the platform name.
 */
package ge.devtool.app

data class InterceptorClient(
    val platform: String,
    val version: String,
) {
    companion object {
        // Matches a "platform/version" token, e.g. "android/1.2.3".
        private val productPattern =
            "^\\s*([A-Za-z][A-Za-z0-9_-]{0,19})/([0-9][0-9A-Za-z.+-]{0,39})\\s*$".toRegex()

        fun parse(s: String?): InterceptorClient? {
            // Null or any mismatch yields null; outer whitespace is allowed, so " iOS/17.0 " gives
            // platform "ios", version "17.0".
            val m = s?.let(productPattern::matchEntire) ?: return null
            return InterceptorClient(m.groupValues[1].lowercase(), m.groupValues[2])
        }
    }
}
