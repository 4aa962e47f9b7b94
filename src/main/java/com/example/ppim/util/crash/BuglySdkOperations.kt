/*
 * Start and shutdown hooks that report success as Boolean.
 */
package com.example.ppim.util.crash

interface BuglySdkOperations {
    fun initialize(appId: String, debug: Boolean): Boolean
    fun disable(): Boolean
}
