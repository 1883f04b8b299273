/*
 * Decides whether a plugin id is enabled by asking a swappable filter, which accepts everything
 * until setStore installs another, and builds the error map returned when disabled.
 */
package app.relay

internal object PluginGate {

    @Volatile
    private var store: StringFilter = AcceptAllFilter

    fun setStore(store: StringFilter) {
        this.store = store
    }

    fun isPluginEnabled(pluginId: String): Boolean = store.accepts(pluginId)

    fun disabledPluginError(pluginId: String): Map<String, String> = mapOf(
        "error" to "Plugin not enabled",
        "plugin" to pluginId,
        "message" to "The '$pluginId' plugin must be enabled to use this endpoint. Enable it from the Plugin Manager.",
    )
}
