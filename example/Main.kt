/*
 * Picks the command by the first argument and passes the remaining ones to it. A missing or
 * unknown command prints the list of every command with its flags.
 */
package example

fun main(args: Array<String>) {
    // Gives an empty list when no arguments follow the command.
    val rest = args.drop(1)
    when (args.getOrNull(0)) {
        "core" -> core(rest)
        "search" -> search(rest)
        "domain" -> domain(rest)
        "village" -> village(rest)
        "dog" -> dog(rest)
        "creature" -> creature(rest)
        else -> println(
            "commands: core [--os android|ios|web] [--beta] [--debug] [--store NAME] [--auth-key KEY] [--beta-server NAME] [--tv] [--fallback DOMAIN] [--link URL] | search QUERY [LANG] | domain ok|fail|offline... | dog MODE ... | creature ... | village [METHOD ARG...] [--at SECONDS] [--season S] [--temperature C] [--feels-like C] [--hour H] [--minutes M] [--rain-at SECONDS] [--records IDS] [--holiday] [--energy E] [--west] [--season-override NAME]"
        )
    }
}
