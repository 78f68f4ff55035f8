/*
 * A single-method interface that converts F to T, so conversions can be written as lambdas.
 */
package app.catalog.json

fun interface Mapper<F, T> {
    fun convert(from: F): T
}
