/*
 * Resolves files under the data folder. The system property is read on every call, so setting it
 * affects the paths returned afterwards.
 */
package ge.devtool.app.storage

import java.io.File

object AppPaths {
    /**
     * The folder named by the system property devtool.dataDir, else .devtool in the user's home.
     */
    private fun dataDir(): File =
        System.getProperty("devtool.dataDir")?.let(::File) ?: File(System.getProperty("user.home"), ".devtool")

    fun networkLog(): File = File(dataDir(), "network-log.jsonl")
}
