/*
 * Plain value holding a name, a chain flag and a turnsOn set.
 */
package ge.devtool.app

data class MockUser(
    val name: String,
    val isChain: Boolean,
    val turnsOn: Set<String>,
)
