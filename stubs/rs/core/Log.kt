// Stand-in for the host's log: it prints each message.
package rs.core

fun log(message: String) {
    println(message)
}
