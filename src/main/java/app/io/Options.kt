/*
 * An empty class with no members in the io package.
 */
package app.io

class Options
