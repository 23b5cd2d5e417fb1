/*
 * One EPG schedule entry, with the live flag defaulting to false and progress to 0f.
 */
package com.almerix.tv.screens

data class EpgScheduleItem(val time: String, val title: String, val isLive: Boolean = false, val progress: Float = 0f)
