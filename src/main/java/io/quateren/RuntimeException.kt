package io.quateren

/**
 * Base class for exceptions that can serialize themselves to JSON.
 */
abstract class RuntimeException : Throwable() {
  /**
   * Within this package, RuntimeException names this class, not kotlin.RuntimeException.
   */
  abstract fun toJSON(): String
}
