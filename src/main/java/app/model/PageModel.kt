/*
 * Paging state for a list: whether another page exists, and the offset it starts at.
 */
package app.model

data class PageModel(val hasNext: Boolean, val nextOffset: Int)
