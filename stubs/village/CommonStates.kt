// Stand-in for the engine's common actor states: the classes that say an actor is idle or waiting.
package village

object CommonStates {
    class Idle
    class Waiting
}
