/*
 * An abstract class with no members in the fileio package.
 */
package app.fileio

abstract class BaseFileWriter
