package com.belbenix.lpvision

import java.io.ByteArrayOutputStream
import java.io.InputStream

object VpnResponse {
    // A profile reply carries a config of up to 1 MiB; twice that leaves room for JSON escaping.
    private const val LIMIT = 2 * 1_048_576

    /** Reads the whole body, throwing IllegalStateException once it passes the limit. */
    fun read(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read == -1) return output.toByteArray()
            check(output.size() + read <= LIMIT)
            output.write(buffer, 0, read)
        }
    }
}
