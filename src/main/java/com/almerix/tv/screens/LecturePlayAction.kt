/*
 * Zero-argument callback that clears the dialog's selected course, then plays the given lecture of
 * the given course.
 */
package com.almerix.tv.screens

import androidx.compose.runtime.MutableState
import com.example.data.EduCourse
import com.example.data.EduLecture

internal class LecturePlayAction(
    private val onLecturePlay: (EduCourse, EduLecture) -> Unit,
    private val course: EduCourse,
    private val lec: EduLecture,
    private val selectedCourseForDialog: MutableState<EduCourse?>,
) : () -> Unit {
    override fun invoke() {
        // The selection is already null when onLecturePlay runs.
        selectedCourseForDialog.value = null
        onLecturePlay(course, lec)
    }
}
