/*
 * A StringFilter whose accepts check returns true for every value.
 */
package app.relay

object AcceptAllFilter : StringFilter {
    override fun accepts(value: String) = true
}
