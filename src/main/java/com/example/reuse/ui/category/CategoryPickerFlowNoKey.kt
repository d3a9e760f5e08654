/*
 * Returns null for any item, whatever argument is passed.
 */
package com.example.reuse.ui.category

@Suppress("NOTHING_TO_INLINE")
private inline fun CategoryPickerFlowNoKey(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
