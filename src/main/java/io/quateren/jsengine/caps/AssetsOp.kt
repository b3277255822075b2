/*
 * Base injected sync handler holding an AssetManager for subclasses.
 */
package io.quateren.jsengine.caps

import android.content.res.AssetManager
import io.quateren.jsengine.InjectedSyncHandler

/**
 * [AssetsOp] allows access to app assets
 */
abstract class AssetsOp(
	injectName: String,
	private val assetManager: AssetManager,
) : InjectedSyncHandler(injectName) {

	/**
	 * Exposes the private constructor manager to subclasses, read-only.
	 */
	protected val assets: AssetManager
		get() = assetManager
}
