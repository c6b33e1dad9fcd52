// Stand-in for the engine's action factory: makes an action of a registered class.
package action

import npc.action.SpineAction
import kotlin.reflect.KClass

class ActionFactory {
    private val makers = HashMap<KClass<*>, (Array<Any?>) -> SpineAction>()

    fun register(kind: KClass<*>, make: (Array<Any?>) -> SpineAction) {
        makers[kind] = make
    }

    fun create(kind: KClass<*>, vararg args: Any?): SpineAction =
        (makers[kind] ?: throw IllegalArgumentException("no action registered for $kind"))(arrayOf(*args))
}
