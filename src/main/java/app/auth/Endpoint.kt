/*
 * Declares an empty class, with no members, in the auth package.
 */
package app.auth

class Endpoint
