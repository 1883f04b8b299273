/*
 * Tests mock rules through the routes and the store. The cases cover create, update and delete on
 * /api/network-mocks, the three /api/process outcomes, and matching on method, url, host and
 * headers. They also check how groups, activation, picked rules, per-device registration and
 * renames steer which rule matches. match calls NetworkMockStore.matchMock with a GET on a page-1
 * items URL by default.
 */
package app.relay

import ge.devtool.app.MockGroupStore
import ge.devtool.app.MockUser
import ge.devtool.app.NetworkLogStore
import ge.devtool.app.NetworkMockStore
import ge.devtool.app.PickedMockRules
import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.MockSelection
import ge.devtool.app.model.NetworkMock
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NetworkMockRoutesTest {
    @BeforeTest
    fun reset() = resetStores()

    private fun mockJson(id: String, url: String, extra: String = "") = """{"id":"$id","url":"$url"$extra}"""

    private fun match(
        method: String = "GET",
        url: String = "https://api.example.com/items?page=1",
        host: String? = "api.example.com",
        headers: List<String> = emptyList(),
        strictMatch: Boolean = false,
        serial: String? = null,
    ) = NetworkMockStore.matchMock(method, url, host, headers, strictMatch, serial)

    @Test
    fun `mock rules are created, listed, updated and deleted`() = relayTest {
        // An update by id keeps the rule's place, so the list reads /orders and then /users.
        val created = client.postJson("/api/network-mocks", mockJson("m1", "/items"))
        assertEquals(HttpStatusCode.Created, created.status)
        client.postJson("/api/network-mocks", mockJson("m2", "/users"))
        val updated = client.put("/api/network-mocks/m1") {
            contentType(ContentType.Application.Json)
            setBody(mockJson("m1", "/orders"))
        }
        assertEquals(HttpStatusCode.OK, updated.status)
        val listed = AppJson.json().decodeFromString<List<NetworkMock>>(client.get("/api/network-mocks").bodyAsText())
        assertEquals(listOf("/orders", "/users"), listed.map { it.url })

        // Deleting by id removes one rule, and deleting the collection removes all of them.
        assertEquals(HttpStatusCode.NoContent, client.delete("/api/network-mocks/m1").status)
        assertEquals(listOf("m2"), NetworkMockStore.currentMocks.map { it.id })
        assertEquals(HttpStatusCode.NoContent, client.delete("/api/network-mocks").status)
        assertTrue(NetworkMockStore.currentMocks.isEmpty())

        // url is required, so this is rejected with 400 and an "Invalid payload: " message.
        val bad = client.postJson("/api/network-mocks", """{"id":"m3"}""")
        assertEquals(HttpStatusCode.BadRequest, bad.status)
        assertTrue(bad.bodyAsText().startsWith("Invalid payload: "))
    }

    @Test
    fun `process answers no match, the mock, then a logged pass-through past its times`() = relayTest {
        val request = """{"method":"GET","url":"https://api.example.com/items","host":"api.example.com"}"""
        fun decode(text: String) = AppJson.json().decodeFromString<MockResponse>(text)

        // With no rules yet, hasMocks is false and the summary list is empty.
        val none = decode(client.postJson("/api/process", request).bodyAsText())
        assertEquals(MockResponse(matched = false, hasMocks = false, mocks = emptyList()), none)

        // With times 1, the first match returns the mock with count 1.
        client.postJson("/api/network-mocks", mockJson("m1", "/items", ""","times":1,"responseBody":"mocked""""))
        val mocked = decode(client.postJson("/api/process", request).bodyAsText())
        assertEquals("mocked", mocked.mock?.responseBody)
        assertEquals(1, mocked.matchCount)
        assertEquals(listOf(MockSummary("m1", null, "/items")), mocked.mocks)

        // The second match brings the count to 2, past times 1. The mock is withheld, and a
        // transaction with mockId m1 is logged under the returned transactionId.
        val passed = decode(client.postJson("/api/process", request).bodyAsText())
        assertNull(passed.mock)
        assertEquals(2, passed.matchCount)
        val logged = NetworkLogStore.getTransactions().single()
        assertEquals(passed.transactionId, logged.id)
        assertEquals("m1", logged.mockId)

        // url must be a string and method is missing, so reading the body fails and the route
        // answers 400.
        val bad = client.postJson("/api/process", """{"url":1}""")
        assertEquals(HttpStatusCode.BadRequest, bad.status)
        assertTrue(bad.bodyAsText().startsWith("Invalid payload: "))
    }

    @Test
    fun `a rule matches on method, url, host and headers`() {
        NetworkMockStore.add(
            NetworkMock(id = "m1", method = "post", url = "/items", host = "api.example.com", headers = listOf("X-Test: 1")),
        )
        NetworkMockStore.add(NetworkMock(id = "exact", url = "https://api.example.com/exact"))
        val headers = listOf("X-Test: 1", "Accept: */*")
        // m1's method is lowercase yet matches POST, since method compares without case, and its
        // url /items is a substring of the default URL.
        assertEquals("m1", match(method = "POST", headers = headers)?.ruleId)
        assertNull(match(method = "GET", headers = headers))
        assertNull(match(method = "POST", host = "other.example.com", headers = headers))
        // Every header line of the rule must appear in the request, so dropping X-Test: 1 loses
        // the match.
        assertNull(match(method = "POST", headers = listOf("Accept: */*")))
        // Strict mode needs the whole URL to equal the rule's url, so /items no longer matches.
        assertNull(match(method = "POST", headers = headers, strictMatch = true))
        assertEquals("exact", match(url = "https://api.example.com/exact", strictMatch = true)?.ruleId)
        // A longer URL fails strict matching even though it contains the rule's url.
        assertNull(match(url = "https://api.example.com/exact/more", strictMatch = true))
    }

    @Test
    fun `a disabled group hides its mocks from matching and from hasMocks`() {
        NetworkMockStore.add(NetworkMock(id = "m1", url = "/items"))
        MockGroupStore.add(MockGroup(id = "g1", name = "Off", mockIds = setOf("m1"), enabled = false))
        // Disabled g1 holds m1, so m1 neither matches nor counts toward hasMocks or the summaries.
        assertNull(match())
        assertFalse(NetworkMockStore.hasMocks())
        assertTrue(NetworkMockStore.listSummaries().isEmpty())

        // A second, enabled group holding m1 brings it back, since one enabled group is enough.
        MockGroupStore.add(MockGroup(id = "g2", name = "On", mockIds = setOf("m1")))
        assertEquals("m1", match()?.ruleId)
    }

    @Test
    fun `activation narrows matching to its groups and a picked rule passes it`() {
        NetworkMockStore.add(NetworkMock(id = "inactive", url = "/items"))
        NetworkMockStore.add(NetworkMock(id = "active", url = "/items"))
        MockGroupStore.add(MockGroup(id = "g1", name = "One", mockIds = setOf("inactive")))
        MockGroupStore.add(MockGroup(id = "g2", name = "Two", mockIds = setOf("active")))
        // Without activation both rules are eligible, and list order picks inactive.
        assertEquals("inactive", match()?.ruleId)

        // Activating g2 limits eligibility to its rules, so active wins.
        GroupSelector.activate(setOf("g2"))
        try {
            assertEquals("active", match()?.ruleId)
            // A picked entry for inactive makes it eligible again, and being first in the list it
            // wins.
            PickedMockRules.refresh(listOf(MockUser("tester", false, setOf(MockSelection.ruleEntry("inactive")))), null)
            assertEquals("inactive", match()?.ruleId)
        } finally {
            GroupSelector.deactivate()
        }
    }

    @Test
    fun `a registered serial sees its groups and restarts its counts`() {
        NetworkMockStore.add(NetworkMock(id = "m1", url = "/items"))
        MockGroupStore.add(MockGroup(id = "g1", name = "One", mockIds = setOf("m1")))
        MockGroupStore.add(MockGroup(id = "g2", name = "Two", mockIds = emptySet()))

        // device-1 sees only g2, which is empty, so nothing matches. The serial lookup ignores
        // case, as DEVICE-1 shows, and another serial is unaffected.
        val unregister = GroupSelector.register("device-1", setOf("g2"))
        assertNull(match(serial = "DEVICE-1"))
        assertEquals("m1", match(serial = "device-2")?.ruleId)
        unregister()

        val again = GroupSelector.register("device-1", setOf("g1"))
        try {
            // Counts restart with each registration: the earlier match from device-2 is not
            // counted, giving 1 and then 2 here, and 1 again under the next registration.
            assertEquals(1, match(serial = "device-1")?.count)
            assertEquals(2, match(serial = "device-1")?.count)
        } finally {
            again()
        }
        val last = GroupSelector.register("device-1", setOf("g1"))
        try {
            assertEquals(1, match(serial = "device-1")?.count)
        } finally {
            last()
        }
    }

    @Test
    fun `a renamed group reaches the active selection`() {
        NetworkMockStore.add(NetworkMock(id = "m1", url = "/items"))
        MockGroupStore.add(MockGroup(id = "new", name = "Renamed", mockIds = setOf("m1")))
        // An activated id that names no group leaves nothing eligible until the rename maps old to
        // new.
        GroupSelector.activate(setOf("old"))
        try {
            assertNull(match())
            MockGroupStore.renamed(mapOf("old" to "new"))
            assertEquals("m1", match()?.ruleId)
        } finally {
            GroupSelector.deactivate()
        }
    }
}
