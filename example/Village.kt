package example
fun village(args: List<String>) {}
