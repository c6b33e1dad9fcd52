// Stand-in for the host's device ids: one random id for this install.
package identity

import java.util.UUID

object DeviceIds {
    private val id = UUID.randomUUID().toString()

    fun get(): String = id
}
