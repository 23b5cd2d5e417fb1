/*
 * Shows the view model's course catalog, with duplicate ids removed, as rows of course cards under
 * a chip row that narrows them by category. Choosing a course calls onCourseSelected and then
 * opens a lecture dialog over the list. The chosen category and the course shown in the dialog are
 * plain MutableState objects owned by this screen and handed to TvLearnCategoryItem and
 * TvCourseLecturesDialog. Setting the dialog state to null is the only way it closes. Changing the
 * category after the first composition calls scrollLearnToSecondItem on the list state.
 */
package com.almerix.tv.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.EduCourse
import com.example.data.EduLecture
import com.example.data.StreamingViewModel
import com.almerix.tv.components.TvButton
import com.almerix.tv.components.TvMediaCard
import com.almerix.tv.focus.TvTokens

/**
 * Learn: category chips over the courses; a course opens a dialog that lists its lectures, and a
 * lecture plays.
 */
@Composable
fun TvLearnScreen(
    viewModel: StreamingViewModel,
    onCourseSelected: (EduCourse) -> Unit,
    onLectureSelected: (EduCourse, EduLecture) -> Unit,
    modifier: Modifier = Modifier
) {
    val rawCourses by viewModel.eduCourses.collectAsState()
    // distinctBy keeps the first course seen for each id, so a course the source repeats yields
    // one card and is counted once in the chip totals.
    val courses = remember(rawCourses) { rawCourses.distinctBy { it.id } }
    val categories = remember(courses) {
        // The "All" chip always comes first and counts every course, including those with a blank
        // category. The other chips follow in order of first appearance, and blank categories get
        // no chip. For example, categories ["Math", "", "Math", "Art"] give All (4 courses), Math
        // (2 courses) and Art with a count of 1.
        listOf(CourseCategory("All", "${courses.size} courses", Icons.Default.School)) +
            courses.map { it.category }.filter { it.isNotBlank() }.distinct().map { cat ->
                CourseCategory(cat, "${courses.count { it.category == cat }} courses", Icons.Default.Book)
            }
    }
    // This state is not keyed on the catalog, so a refresh keeps the current choice. If a refresh
    // drops that category, the filter matches nothing and the empty message shows until another
    // chip is picked.
    val selectedCategory = remember { mutableStateOf("All") }
    // Reading selectedCategory.value in the key makes the filter recompute whenever a chip changes
    // the selection.
    val filteredCourses = remember(courses, selectedCategory.value) {
        if (selectedCategory.value == "All") courses else courses.filter { it.category == selectedCategory.value }
    }
    val selectedCourseForDialog = remember { mutableStateOf<EduCourse?>(null) }
    // The holder is rebuilt only when the chip list changes. It gets the state object itself, so
    // chip clicks reach the filter without rebuilding it.
    val categoryChip = remember(categories) { TvLearnCategoryItem(categories, selectedCategory) }
    val learnScrollState = rememberLazyListState()

    // Choosing a category brings its courses into view; the first pass (the initial "All") stays put.
    var isFirstCategoryPass by remember { mutableStateOf(true) }
    // The effect restarts on every category change and also runs once at first composition with
    // "All". That first run only clears the flag.
    LaunchedEffect(selectedCategory.value) {
        // filteredCourses here was already recomputed for the new category in the composition that
        // launched this effect. An empty result skips the scroll.
        if (isFirstCategoryPass) isFirstCategoryPass = false
        else if (filteredCourses.isNotEmpty()) scrollLearnToSecondItem(learnScrollState)
    }

    Box(modifier = modifier.fillMaxSize().background(TvTokens.background)) {
        LazyColumn(
            state = learnScrollState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = TvTokens.SafeMarginHorizontal, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The header and chip row form item 0, so course content starts at index 1.
            item {
                Column {
                    Text(text = "Learn", color = TvTokens.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Text(text = "Courses and lectures from the shared catalog", color = TvTokens.textMuted, fontSize = 13.sp)
                    Spacer(modifier = Modifier.height(14.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        items(
                            count = categories.size,
                            key = ItemsKeyFn({ (it as CourseCategory).name }, categories),
                            contentType = ItemsContentTypeFn(ItemsNullType, categories)
                        ) { index -> categoryChip(this, index) }
                    }
                }
            }
            // With no courses the message takes the place of the rows, since chunking an empty
            // list yields no rows.
            if (filteredCourses.isEmpty()) {
                item {
                    Text(text = "No courses to show yet", color = TvTokens.textMuted, fontSize = 14.sp)
                }
            }
            // Four course cards per row.
            val rows = filteredCourses.chunked(4)
            // chunked(4) splits 10 courses into rows of 4, 4 and 2. The last, shorter row is
            // left-aligned. Rows have no keys, so they are tracked by position.
            items(count = rows.size) { rowIndex ->
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    rows[rowIndex].forEach { course ->
                        val item = TvCourseItem(
                            id = course.id,
                            title = course.title,
                            instructor = course.instructorName,
                            rating = course.rating,
                            durationText = "${course.lectures.size} Lectures",
                            imageUrl = course.posterUrl
                        )
                        // The click reports the course first and then opens its dialog. Clicking a
                        // second course while a dialog is shown replaces the course in the dialog.
                        TvMediaCard(
                            title = item.title,
                            subtitle = "${item.instructor} • ${item.durationText}",
                            imageUrl = item.imageUrl,
                            rating = item.rating,
                            modifier = Modifier.width(240.dp),
                            progressLabel = if (course.isEnrolled) "Enrolled" else null,
                            isWide = true,
                            onClick = {
                                onCourseSelected(course)
                                selectedCourseForDialog.value = course
                            }
                        )
                    }
                }
            }
        }

        // The dialog is composed after the LazyColumn inside the same Box, so it draws over the
        // list for as long as the state holds a course.
        selectedCourseForDialog.value?.let { course ->
            TvCourseLecturesDialog(course, onLectureSelected, selectedCourseForDialog)
        }
    }
}

/**
 * The course dialog: the course's lectures, each playing through LecturePlayAction, which closes
 * the dialog first.
 */
@Composable
private fun TvCourseLecturesDialog(
    course: EduCourse,
    onLectureSelected: (EduCourse, EduLecture) -> Unit,
    selectedCourseForDialog: MutableState<EduCourse?>
) {
    // The handler is active only while the dialog is composed. It takes the back press, so back
    // closes the dialog instead of leaving the screen.
    BackHandler { selectedCourseForDialog.value = null }
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f)),
        contentAlignment = Alignment.Center
    ) {
        // widthIn caps fillMaxWidth, so the panel is as wide as the screen up to 720 dp.
        Column(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxWidth()
                .background(Color(0xFF141722), RoundedCornerShape(TvTokens.RadiusCard))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(text = course.title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(text = "${course.instructorName} • ${course.lectures.size} lectures", color = TvTokens.textMuted, fontSize = 13.sp)
            if (course.lectures.isEmpty()) {
                Text(text = "No lectures yet", color = TvTokens.textMuted, fontSize = 13.sp)
            }
            // A weight with fill = false lets the list shrink to its content but never grow past
            // the space left in the panel, which keeps the Close button on screen with long
            // lecture lists.
            LazyColumn(modifier = Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(count = course.lectures.size) { index ->
                    val lecture = course.lectures[index]
                    // Lectures are numbered from 1. A lecture titled Intro with duration 12:00 at
                    // index 2 reads "3. Intro • 12:00", and a blank duration drops the bullet
                    // part.
                    TvButton(
                        text = "${index + 1}. ${lecture.title}" + if (lecture.duration.isNotBlank()) " • ${lecture.duration}" else "",
                        onClick = LecturePlayAction(onLectureSelected, course, lecture, selectedCourseForDialog),
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Default.PlayArrow
                    )
                }
            }
            // Close clears the same state as the back handler, which removes the whole dialog.
            TvButton(text = "Close", onClick = { selectedCourseForDialog.value = null })
        }
    }
}
