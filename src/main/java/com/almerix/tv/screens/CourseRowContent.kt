/*
 * Fills a lazy row with one wide media card per course card in the message. Each card shows its
 * lesson count, and tapping it passes the card id to onOpenCourse. The items have no keys and a
 * null content type.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.example.data.AiMessage
import com.example.data.EduCourse
import com.almerix.tv.components.TvMediaCard

internal class CourseRowContent(
    private val msg: AiMessage,
    private val onOpenCourse: (String) -> Unit,
    private val allCourses: State<List<EduCourse>>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        val courseCards = msg.courseCards
        lazyRow.items(
            count = courseCards.size,
            key = null,
            contentType = CourseContentTypeFn(CourseNullType, courseCards),
            itemContent = { idx ->
                val card = courseCards[idx]
                // Fall back to the poster of a known course matching by id or title
                val existingCourse = allCourses.value.firstOrNull {
                    // Reading allCourses.value here ties each card to that state, so the card
                    // recomposes when the course list changes. The first course that matches by
                    // id, or by title ignoring case, supplies the fallback poster.
                    it.id == card.id || it.title.equals(card.title, ignoreCase = true)
                }
                TvMediaCard(
                    title = card.title,
                    subtitle = "${card.lessonsCount} Lessons",
                    imageUrl = card.posterUrl.ifBlank { existingCourse?.posterUrl ?: "" },
                    progressLabel = "COURSE",
                    isWide = true,
                    onClick = { onOpenCourse(card.id) }
                )
            }
        )
    }
}
