/*
 * A shared lambda that returns null whatever item it receives.
 */
package com.almerix.tv.screens

internal object ItemsDefault : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
