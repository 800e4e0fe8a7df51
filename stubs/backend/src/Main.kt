/*
 * Stand-in replacement backend for local runs and tests: the command-line entry point. It starts
 * the server on 127.0.0.1, on port 54321 (the app's default SUPABASE_URL), or on the port given
 * as the first argument or as the system property stub.backend.port (under `mvn exec:java` a
 * -Dexec.args value would also reach the build's other exec step, so the property is the way to
 * pick a port there), and runs until the process is stopped.
 */
package stubs.backend

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("stub.backend.port")?.toIntOrNull() ?: 54321
    val server = BackendServer(port).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("[stub-backend] ready on ${server.baseUrl}; one-time sign-in codes are printed here. Stop with Ctrl+C.")
    Thread.currentThread().join()
}
