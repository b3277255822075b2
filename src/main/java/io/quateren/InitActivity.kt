package io.quateren

/**
 * Top-level and mutable, so reassigning it changes the sequence for every caller.
 */
var nextRequestCode = makeSequentialIntegerIdGenerator()

/**
 * Android's runtime permission name for posting notifications, visible only in this file.
 */
private const val notifPermission = "android.permission.POST_NOTIFICATIONS"
