/*
 * The two license kinds: free and paid.
 */
package app.core

enum class LicenseType {
    FREE, PAID
}
