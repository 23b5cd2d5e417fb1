package com.almerix.tv.screens

/**
 * Returns null for every index; the index is never read.
 */
internal object SeasonItemsDefault : (Int) -> Nothing? { override fun invoke(index: Int): Nothing? = null }
