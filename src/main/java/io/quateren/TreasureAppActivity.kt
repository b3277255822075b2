/*
 * Declares an activity that takes all of its behaviour from GenericAppActivity and adds none.
 */
package io.quateren

class TreasureAppActivity : GenericAppActivity()
