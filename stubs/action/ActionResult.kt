// Stand-in for the engine's action result: how an action ended.
package action

class ActionResult(val success: Boolean = true)
