/*
 * Declares an activity class that adds nothing to GenericAppActivity.
 */
package io.quateren

class AppActivity13: GenericAppActivity()
