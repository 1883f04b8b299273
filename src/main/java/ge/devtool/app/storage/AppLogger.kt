/*
 * The three levels share one formatter. When an error is given, its toString follows the message
 * after ": ", for example "W/tag: msg: " plus the exception text. Info lines never carry one.
 */
package ge.devtool.app.storage

/**
 * Writes one line per message to stderr, as "LEVEL/tag: message".
 */
object AppLogger {
    fun i(tag: String, msg: String) = log("I", tag, msg, null)

    fun w(tag: String, msg: String, error: Throwable) = log("W", tag, msg, error)

    fun e(tag: String, msg: String, error: Throwable) = log("E", tag, msg, error)

    private fun log(level: String, tag: String, msg: String, error: Throwable?) {
        System.err.println(if (error == null) "$level/$tag: $msg" else "$level/$tag: $msg: $error")
    }
}
