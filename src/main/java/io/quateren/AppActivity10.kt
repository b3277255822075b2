/*
 * Declares no members, so it behaves exactly like GenericAppActivity.
 */
package io.quateren

class AppActivity10 : GenericAppActivity()
