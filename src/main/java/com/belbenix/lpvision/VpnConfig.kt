/*
 * Checks a config text and its credentials and returns an EmbeddedVpnConfig. When both username
 * and password are empty, the text passes through unchanged but must not mention auth-user-pass.
 * Otherwise each credential is validated, every auth-user-pass line or inline block is stripped,
 * and the credentials travel beside the text. Any violation throws IllegalArgumentException.
 */
package com.belbenix.lpvision

internal object VpnConfig {
    fun prepare(config: String, username: String, password: String): EmbeddedVpnConfig {
        val size = config.toByteArray(Charsets.UTF_8).size
        // The size is counted in UTF-8 bytes, so the 1 MiB limit applies to the encoded form. An
        // empty config fails this check.
        require(size in 1..1_048_576 && '\u0000' !in config)
        if (username.isEmpty() && password.isEmpty()) {
            require(!config.contains("auth-user-pass", ignoreCase = true))
            return EmbeddedVpnConfig(config, "", "")
        }
        credential(username)
        credential(password)
        // Drop any embedded credential block or auth-user-pass directive, then append a bare directive.
        val lines = mutableListOf<String>()
        var inAuth = false
        // Line endings are normalized first so that CRLF and lone-CR files split into the same
        // lines.
        for (line in config.replace("\r\n", "\n").replace('\r', '\n').lines()) {
            val trimmed = line.trim()
            when {
                // Comments outside a block are kept. Inside a block they are dropped with the rest
                // of its lines.
                !inAuth && (trimmed.startsWith("#") || trimmed.startsWith(";")) -> lines.add(line)
                trimmed.equals("<auth-user-pass>", ignoreCase = true) -> { require(!inAuth); inAuth = true }
                trimmed.equals("</auth-user-pass>", ignoreCase = true) -> { require(inAuth); inAuth = false }
                // Any other line mentioning auth-user-pass must be the directive itself,
                // optionally prefixed with -- and followed by arguments. That line is dropped,
                // while "foo auth-user-pass" throws.
                !inAuth && trimmed.contains("auth-user-pass", ignoreCase = true) ->
                    require(Regex("^(?:--)?auth-user-pass(?:\\s+.*)?$", RegexOption.IGNORE_CASE).matches(trimmed))
                !inAuth -> lines.add(line)
            }
        }
        require(!inAuth)
        // The bare directive is appended even if the input had none.
        return EmbeddedVpnConfig(lines.joinToString("\n") + "\nauth-user-pass\n", username, password)
    }

    private fun credential(value: String) {
        // Each value must be 1 to 1024 characters and contain no control characters, angle
        // brackets or Unicode line or paragraph separators.
        require(value.isNotEmpty() && value.length <= 1024)
        require(value.none { it.isISOControl() || it == '<' || it == '>' || it == '\u2028' || it == '\u2029' })
    }
}
