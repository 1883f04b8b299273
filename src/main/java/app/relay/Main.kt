/*
 * Parses ports and serves until stopped; "9000 9001" means 9000 plus 9001, and a non-number
 * throws.
 */
package app.relay

/**
 * Starts the relay on 127.0.0.1: the first argument is the port (8080 when none), the rest are
 * extra ports.
 */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8080
    ServerLauncher.createServer(port, args.drop(1).map(String::toInt)).start(wait = true)
}
