// Stand-in for the host's request error.
package rs.core

class RsError(message: String) : Exception(message)
