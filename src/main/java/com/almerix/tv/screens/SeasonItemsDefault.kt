package com.almerix.tv.screens

/**
 * Returns null for every season; the season is never read.
 */
internal object SeasonItemsDefault : (Int) -> Nothing? { override fun invoke(season: Int): Nothing? = null }
