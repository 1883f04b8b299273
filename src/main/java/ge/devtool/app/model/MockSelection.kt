/*
 * Encodes and decodes single-rule entries: rules(listOf("g1", "rule:m1")) gives ["m1"], with group
 * ids dropped.
 */
package ge.devtool.app.model

/**
 * A MockUser's turnsOn holds group ids and single-rule entries ("rule:" + mock id).
 */
object MockSelection {
    private const val RULE_PREFIX = "rule:"

    fun ruleEntry(mockId: String): String = RULE_PREFIX + mockId

    fun rules(turnsOn: Collection<String>): List<String> =
        turnsOn.filter { it.startsWith(RULE_PREFIX) }.map { it.removePrefix(RULE_PREFIX) }
}
