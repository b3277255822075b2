package io.quateren.jsengine.ops

import io.quateren.RuntimeException

class FsException(val excCode: String) : RuntimeException() {
    /**
     * The path field is always empty; only excCode varies.
     */
    override fun toJSON(): String {
        return """{ "runtimeException": true, "type": "file", "code": "$excCode", "path": "" }"""
    }
}
