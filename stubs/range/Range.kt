// Stand-in for the engine's integer range with both ends included.
package range

class Range(val min: Int, val max: Int)
