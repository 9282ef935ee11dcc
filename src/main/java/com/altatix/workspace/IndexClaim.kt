package com.altatix.workspace

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties
import kotlin.io.path.deleteIfExists
import kotlin.io.path.inputStream
import kotlin.io.path.moveTo
import kotlin.io.path.outputStream

/** Content of one claim file (see [IndexClaim.FILE]): the claiming process, its release and its token. */
internal data class IndexClaim(val pid: Long, val started: Long?, val release: String?, val token: String) {

    /**
     * True only if a process with [pid] is alive and its start time matches the recorded [started]; a
     * claim without a recorded start time is never considered live.
     */
    fun live(): Boolean {
        val handle = ProcessHandle.of(pid).orElse(null) ?: return false
        if (started != null) {
            val now = handle.info().startInstant().map { it.toEpochMilli() }.orElse(null)
            // Matching the start time rejects a different process that reused the same pid.
            if (now != null && now == started) return true
        }
        return false
    }

    /**
     * Records this claim in [dir] as [FILE], atomically, via a temp file that is moved into place.
     */
    fun write(dir: Path) {
        val properties = Properties().apply {
            setProperty(PID, pid.toString())
            started?.let { setProperty(STARTED, it.toString()) }
            setProperty(TOKEN, token)
            release?.let { setProperty(RELEASE, it) }
        }
        // The temp file is created in the target directory so the move stays on one filesystem,
        // which ATOMIC_MOVE requires.
        val temp = Files.createTempFile(dir, ".holder", ".tmp")
        try {
            // Best-effort: confinement to the owner on filesystems that can express it, no-op where POSIX
            // permissions do not exist.
            runCatching { Files.setPosixFilePermissions(temp, OWNER_ONLY) }
            temp.outputStream().use { properties.store(it, null) }
            // Readers see either the previous claim file or this complete one, never a partially
            // written file.
            temp.moveTo(dir.resolve(FILE), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move the temp path is gone and this does nothing; after a failure
            // it removes the leftover.
            temp.deleteIfExists()
        }
    }

    companion object {
        const val FILE: String = "holder.properties"

        private const val PID = "pid"
        private const val STARTED = "started"
        private const val TOKEN = "token"
        private const val RELEASE = "release"
        private val OWNER_ONLY = PosixFilePermissions.fromString("rw-------")

        /**
         * Snapshots the current runtime (pid and start time) as a claim with the given [release] and
         * [token].
         */
        fun create(release: String?, token: String): IndexClaim {
            val handle = ProcessHandle.current()
            // Start time is null where the platform cannot report it, and such a claim never
            // counts as live.
            return IndexClaim(handle.pid(), handle.info().startInstant().map { it.toEpochMilli() }.orElse(null), release, token)
        }

        /**
         * Reads the claim [FILE] in [dir]. Returns null when it cannot be read or has no usable pid.
         */
        fun read(dir: Path): IndexClaim? {
            return runCatching {
                val properties = Properties().apply {
                    dir.resolve(FILE).inputStream().use { load(it) }
                }
                // A missing pid makes this non-null assignment throw, and a malformed one fails
                // toLong; runCatching turns both into null.
                val pidValue: String = properties.getProperty(PID)
                IndexClaim(
                    pid = pidValue.toLong(),
                    started = properties.getProperty(STARTED)?.toLongOrNull(),
                    release = properties.getProperty(RELEASE)?.takeIf { it.isNotBlank() },
                    token = properties.getProperty(TOKEN).orEmpty(),
                )
            }.getOrNull()
        }

        /**
         * Deletes the claim in [dir] only when it carries [token], so a claim written under another
         * token survives. Best-effort: a failed delete is ignored.
         */
        fun release(dir: Path, token: String) {
            val current = read(dir)
            if (current?.token == token) {
                runCatching { dir.resolve(FILE).deleteIfExists() }
            }
        }
    }
}
