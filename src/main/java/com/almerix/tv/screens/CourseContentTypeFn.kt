/*
 * Turns a list index into a content type by applying the function to that item.
 */
package com.almerix.tv.screens

class CourseContentTypeFn(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        return contentType(items[idx])
    }
}
