/*
 * Tests the cloud rules without Android views: how email addresses are normalized, how signed
 * device leases are accepted, and how ParentExternalFlow holds callbacks until the PIN is entered.
 * Time comes from a MonotonicClock that reads the mutable field now, so a test moves time forward
 * by assigning to it. Leases come from TestPaidCloud, which signs with its own key and lets a test
 * replace any one claim to produce one specific refusal code. The refused helper requires a
 * CloudFailure with exactly that code.
 */
package bg.childcare.billing.cloud

import bg.childcare.billing.ParentExternalFlow
import com.google.crypto.tink.subtle.Ed25519Sign
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class CloudRulesTest {
    /**
     * The starting value matches the 1_000 passed to accept, so the lease period is counted from
     * the test's starting time.
     */
    private var now = 1_000L
    private val clock = object : MonotonicClock { override fun millis() = now }
    private val session = TestPaidCloud.session
    /**
     * A 32-character hex challenge id, the same form PaidTransport produces.
     */
    private val id = "0123456789abcdef0123456789abcdef"

    /**
     * fail() throws an AssertionError, which the catch below does not handle, so a call that is
     * accepted fails the test.
     */
    private fun refused(code: String, action: () -> Unit) {
        try {
            action()
            fail("accepted, $code expected")
        } catch (e: CloudFailure) {
            assertEquals(code, e.code)
        }
    }

    @Test fun emailAddressesAreNormalizedOrRefused() {
        // Surrounding spaces are trimmed and the domain is lowercased, while the case of the local
        // part is kept.
        assertEquals("Parent.Nom+ecole@sub.example.fr", ParentEmailInput.normalize(" Parent.Nom+ecole@Sub.Example.FR "))
        // Each address breaks one rule: no @, no dot in the domain, two @, a dot at the edge or
        // doubled, a space, a non-ASCII letter, a hyphen at the edge of a label, an empty label,
        // an underscore, or a local part of 65 characters.
        listOf(
            "", "parent", "parent@example", "a@b@example.fr", ".parent@example.fr", "parent.@example.fr",
            "pa..rent@example.fr", "pa rent@example.fr", "parént@example.fr", "parent@-example.fr",
            "parent@example-.fr", "parent@example..fr", "parent@exa_mple.fr", "${"p".repeat(65)}@example.fr",
        ).forEach { refused("INVALID_EMAIL_ADDRESS") { ParentEmailInput.normalize(it) } }
    }

    @Test fun signedLeaseGrantsEntitlementUntilItsEnd() {
        val leases = LeaseVerifier(TestPaidCloud.trustedKeys, clock)
        leases.accept(TestPaidCloud.entitlement(TestPaidCloud.lease(id)), session, id, 1_000)
        // The entitlement lasts 3_600_000 ms from 1_000. It still holds at 3_600_999 and has ended
        // at 3_601_000.
        now = 3_600_999
        assertTrue(leases.hasEntitlement())
        now = 3_601_000
        assertFalse(leases.hasEntitlement())
    }

    @Test fun leaseNotSignedOrBoundForThisDeviceIsRefused() {
        val other = Ed25519Sign.KeyPair.newKeyPair().privateKey
        // Each token differs from a valid lease in one respect: an untrusted signer, an unknown
        // kid, a changed binding claim, another challenge id, or a shorter exp.
        mapOf(
            TestPaidCloud.lease(id, signer = other) to "INVALID_SIGNATURE",
            TestPaidCloud.lease(id, kid = "other") to "UNKNOWN_SIGNING_KEY",
            TestPaidCloud.lease(id, claims = mapOf("aud" to "com.example.other")) to "LEASE_BINDING_MISMATCH",
            TestPaidCloud.lease(id, claims = mapOf("iss" to "other")) to "LEASE_BINDING_MISMATCH",
            TestPaidCloud.lease(id, claims = mapOf("sub" to "b".repeat(64))) to "LEASE_BINDING_MISMATCH",
            TestPaidCloud.lease(id, claims = mapOf("generation" to 2)) to "LEASE_BINDING_MISMATCH",
            TestPaidCloud.lease("f".repeat(32)) to "LEASE_BINDING_MISMATCH",
            TestPaidCloud.lease(id, claims = mapOf("exp" to 1_800_001_800L)) to "INVALID_DEVICE_LEASE",
        ).forEach { (token, code) ->
            refused(code) { LeaseVerifier(TestPaidCloud.trustedKeys, clock).accept(TestPaidCloud.entitlement(token), session, id, 1_000) }
        }
        // The app's own pinned key is the BuildConfig placeholder: no lease verifies against it.
        refused("INVALID_SIGNATURE") {
            LeaseVerifier(CloudConfig.fromBuildConfig().trustedKeys, clock)
                .accept(TestPaidCloud.entitlement(TestPaidCloud.lease(id, kid = "fr-device-v1")), session, id, 1_000)
        }
    }

    @Test fun lateOrReplayedLeaseIsRefused() {
        // Verifies the lease token directly with the lease issuer name and a limit of 86_400_000
        // ms.
        val jwt = PinnedJwtVerifier(TestPaidCloud.trustedKeys, clock, "childcare-device-lease-v1", 86_400_000)
        now = 3_601_000
        // At clock 3_601_000, a lease given 1_000 as its start is refused as late, while one given
        // 3_600_000 is accepted on the next line.
        refused("LEASE_EXPIRED_OR_DELAYED") { jwt.accept(TestPaidCloud.lease(id), session, id, 1_000, 3_600_000) }
        jwt.accept(TestPaidCloud.lease(id), session, id, 3_600_000, 3_600_000)
        // The same token a second time is refused as a replay.
        refused("LEASE_REPLAY_OR_INVALID") { jwt.accept(TestPaidCloud.lease(id), session, id, 3_600_000, 3_600_000) }
        // This token has another challenge id, but its iat is earlier than the lease already
        // accepted, and it is refused in the same way.
        val older = TestPaidCloud.lease("e".repeat(32), claims = mapOf("iat" to 1_799_999_000L, "exp" to 1_800_002_600L))
        refused("LEASE_REPLAY_OR_INVALID") { jwt.accept(older, session, "e".repeat(32), 3_600_000, 3_600_000) }
    }

    @Test fun externalCallbacksWaitForThePinAndExpire() {
        val flow = ParentExternalFlow { now }
        val ran = mutableListOf<String>()
        // A callback that arrives before begin() is dropped and never runs later.
        flow.receive(unlocked = true) { ran += "before begin" }
        flow.begin()
        // During a flow, a callback received while locked is held until resumeAfterPin runs it.
        flow.receive(unlocked = false) { ran += "purchase" }
        assertEquals(emptyList<String>(), ran)
        flow.resumeAfterPin()
        // Once the flow has resumed, a new callback is dropped even when unlocked.
        flow.receive(unlocked = true) { ran += "after flow" }
        assertEquals(listOf("purchase"), ran)
        flow.begin()
        flow.receive(unlocked = false) { ran += "cancelled" }
        // cancel() drops the held callback, so the resume after it runs nothing.
        flow.cancel()
        flow.resumeAfterPin()
        flow.begin()
        flow.receive(unlocked = false) { ran += "expired" }
        // After ten minutes the held callback has expired, so the list still holds only the
        // purchase.
        now += 10 * 60 * 1000L
        flow.resumeAfterPin()
        assertEquals(listOf("purchase"), ran)
    }
}
