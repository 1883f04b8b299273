/*
 * Replaces a text file's contents in one step through a sibling temp file.
 */
package app.relay

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object TextFileWriter {
    /**
     * Writes a temp file beside the target, then moves it over the target, so readers never see
     * a half-written file.
     */
    fun write(file: File, text: String) {
        // The temp file sits in the target's folder, so the move stays on one file system; a
        // leftover .tmp is overwritten.
        val temp = File(file.parentFile, file.name + ".tmp")
        temp.writeText(text)
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
