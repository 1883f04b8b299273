/*
 * A named set of mock ids that can be switched off as a whole.
 */
package ge.devtool.app.model

data class MockGroup(
    val id: String,
    val name: String,
    val mockIds: Set<String>,
    val enabled: Boolean = true,
)
