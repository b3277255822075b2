package io.quateren.jsengine.caps

// packs use the asset pack subfolder, otherwise the bundled-apps subfolder
internal fun getPath(fromPacks: Boolean, path: String): String {
	return if (fromPacks) {
		"bundled-app-packs${path.prefixSlash()}"
	} else {
		"bundled-apps${path.prefixSlash()}"
	}
}

/**
 * Empty stays empty, so getPath(false, "") yields "bundled-apps" with no trailing slash.
 */
fun String.prefixSlash() =
	if (startsWith("/")) {
		this
	} else if (isEmpty()) {
		""
	} else {
		"/$this"
	}
