// Stand-in for androidx.javascriptengine (no WebView JS sandbox here); JavaScript is evaluated with Mozilla Rhino.
package androidx.javascriptengine

/** Thrown (as the failure of an evaluation future) when the JavaScript code throws or does not parse. */
class EvaluationFailedException(message: String) : Exception(message)
