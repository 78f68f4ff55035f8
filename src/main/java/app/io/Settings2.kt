/*
 * Declares the class Settings2, which has no members.
 */
package app.io

class Settings2
