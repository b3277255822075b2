/*
 * Casts the op's JS arguments to T, else throws IllegalStateException.
 */
package io.quateren.jsengine.caps

internal inline fun <reified T: Any> ActivityOp.expectJsArgs(): T =
	(call.jsArgs as? T)
		?: error("expected to have ${T::class.simpleName} got ${call.jsArgs} for command ${call.methodName}")
