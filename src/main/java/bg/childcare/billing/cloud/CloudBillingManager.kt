/*
 * Keeps a parent sign-in session and a signed device binding with a cloud service, and holds an
 * entitlement lease for that device. Parent sign-in (email code, reviewer credential or identity
 * token) fills the parent fields under authLock, and every parent operation captures parentEpoch,
 * then commits results through commitParent only if the epoch is unchanged, so a sign-out or new
 * sign-in cancels work in flight. activateDevice proves the signer key through a server challenge,
 * saves the DeviceSession and calls renew, which fetches a lease checked by LeaseVerifier. start
 * schedules tick to renew with backoff, and failures become status codes, some also dropping the
 * device binding.
 */
package bg.childcare.billing.cloud

import bg.childcare.billing.SubscriptionContract
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import org.json.JSONObject

/**
 * Server error codes are copied into status only if they match this: an uppercase letter, then up
 * to 63 uppercase letters, digits or underscores, so at most 64 characters; any other code becomes
 * the generic failure status.
 */
private val cloudCodePattern = Regex("[A-Z][A-Z0-9_]{0,63}")

/**
 * Parent sign-in, device activation and renewal send requests through reviewerTransport instead of
 * transport when the session is a review session; it defaults to the same transport.
 */
class CloudBillingManager(
    private val config: CloudConfig,
    private val transport: CloudTransport,
    private val signer: InstallationSigner,
    private val store: SessionStore,
    private val clock: MonotonicClock,
    private val reviewerTransport: CloudTransport = transport,
) {
    // Written under authLock or from synchronized methods, but read from any thread, hence
    // volatile.
    @Volatile var status: String =
        if (config.configured) "PARENT_SIGN_IN_REQUIRED" else "NOT_CONFIGURED"
        private set
    // Bearer credential for parent requests; null means no parent is signed in. signOutParent and
    // a parent-scoped 401 in operation both clear it.
    @Volatile private var parentToken: String? = null
    @Volatile var accountId: String? = null
        private set
    @Volatile private var parentGeneration: Long? = null
    @Volatile var parentReviewAccess: Boolean = false
        private set
    // Bumped by every signOutParent and by a parent-scoped 401; an operation whose captured epoch
    // no longer matches fails with PARENT_OPERATION_CANCELLED at its next commitParent.
    @Volatile private var parentEpoch: Long = 0
    // A failing store.load is treated the same as having no saved device.
    @Volatile private var device: DeviceSession? = if (config.configured) {
        runCatching { store.load() }.getOrNull()
    } else null

    private val leases = LeaseVerifier(config.trustedKeys, clock)
    private val started = AtomicBoolean(false)
    // Guards the parent fields, pendingEmail and device swaps; it is a different monitor from the
    // one taken by @Synchronized methods, so signOutParent does not wait for a synchronized
    // method's network call to finish.
    private val authLock = Any()
    // Monotonic start and end of the parent session window; both are zero while signed out.
    private var parentStarted = 0L
    private var parentExpiresAt = 0L
    private var pendingEmail: PendingEmail? = null
    // -1 means renewal has never been attempted, which lets the first tick go straight to renew.
    private var lastEntitlementAttempt = -1L
    private var renewalFailures = 0

    // Snapshot of the parent fields taken in one lock hold, so a request uses a token, owner and
    // generation that belong together.
    private data class ParentCredential(
        val token: String, val owner: String, val generation: Long,
        val epoch: Long, val reviewer: Boolean,
    )

    // The epoch ties a later verification to this request, so any sign-out in between cancels it;
    // started drives the 60-second resend limit and the 10-minute code expiry.
    private data class PendingEmail(
        val email: String, val id: String, val epoch: Long, val started: Long,
    )

    init {
        if (config.configured && device != null) {
            runCatching {
                // A saved lease is only reused within the same boot and while the
                // monotonic and wall clocks still agree about the elapsed time.
                val saved = store.loadLease()
                val boot = clock.bootId()
                if (saved == null || boot == null || saved.boot != boot) {
                    store.clearLease()
                    return@runCatching
                }

                val elapsed = clock.millis() - saved.started
                val wallElapsed = clock.wallMillis() - saved.wall
                // Example: the lease was started at monotonic 1_000_000; at 1_300_000 elapsed is
                // 300_000, and a wall elapsed of 330_000 differs by 30_000, so the lease is
                // accepted, while 400_000 differs by 100_000 and clears it. An exception from
                // accept or the store is swallowed, leaving no entitlement.
                if (elapsed >= 0 && wallElapsed >= 0 && abs(wallElapsed - elapsed) <= 60_000) {
                    leases.accept(
                        JSONObject(saved.response), checkNotNull(device),
                        saved.challengeId, saved.started,
                    )
                } else store.clearLease()
            }
        }
    }

    val configured: Boolean get() = config.configured
    val parentConnected: Boolean
        get() {
            // Reading this property can itself sign the parent out when the session window has
            // passed.
            expireParent()
            return parentToken != null && accountId != null
        }
    fun hasEntitlement(): Boolean = configured && device != null && leases.hasEntitlement()

    private fun expireParent() {
        synchronized(authLock) {
            val now = clock.millis()
            // A clock reading earlier than the session start is treated as expired, just like
            // reaching the end; the status written by signOutParent is then replaced with
            // PARENT_SESSION_EXPIRED.
            if (parentToken != null && (now < parentStarted || now >= parentExpiresAt)) {
                signOutParent()
                status = "PARENT_SESSION_EXPIRED"
            }
        }
    }

    fun start() {
        // compareAndSet lets only the first call create the executor; tick runs at once, then 15
        // seconds after each run finishes.
        if (!config.configured || !started.compareAndSet(false, true)) return
        Executors.newSingleThreadScheduledExecutor {
            Thread(it, "Childcare device renewal").apply { isDaemon = true }
        }.scheduleWithFixedDelay({ tick() }, 0, 15, TimeUnit.SECONDS)
    }

    /** Retries renewal with an exponential backoff capped at one hour. */
    @Synchronized internal fun tick() {
        // Nothing to do without a device binding or while a valid lease is held.
        if (device == null || hasEntitlement()) return
        val now = clock.millis()
        // Example: 0 failures wait 30_000 ms, 3 failures wait 240_000 ms, and 7 or more give
        // 3_840_000 ms, capped at 3_600_000. Capping the shift at 7 keeps it small; the real retry
        // is rounded up to the next 15-second tick.
        val delay = (30_000L * (1L shl renewalFailures.coerceAtMost(7))).coerceAtMost(60L * 60_000)
        // If the clock reads earlier than the last attempt, the wait is skipped and renewal is
        // tried.
        if (lastEntitlementAttempt >= 0 &&
            now >= lastEntitlementAttempt && now - lastEntitlementAttempt < delay
        ) return

        lastEntitlementAttempt = now
        // renew sets status itself and may clear the device binding, after which later ticks
        // return early.
        if (runCatching { renew() }.isSuccess) renewalFailures = 0 else renewalFailures++
    }

    private fun requireConfiguration() {
        if (!config.configured) throw CloudFailure("NOT_CONFIGURED")
    }

    private fun transportFor(reviewer: Boolean): CloudTransport =
        if (reviewer) reviewerTransport else transport

    // expireParent runs first, so an expired session fails here as sign-in required.
    private fun parent(): ParentCredential = synchronized(authLock) {
        expireParent()
        requireConfiguration()
        val token = parentToken ?: throw CloudFailure("PARENT_SIGN_IN_REQUIRED")
        val owner = accountId ?: throw CloudFailure("PARENT_SIGN_IN_REQUIRED")
        val generation = parentGeneration ?: throw CloudFailure("PARENT_SIGN_IN_REQUIRED")
        ParentCredential(token, owner, generation, parentEpoch, parentReviewAccess)
    }

    // Runs commit under authLock only while the epoch still matches; the empty commits used
    // elsewhere act as checkpoints that abort between network steps.
    private fun <T> commitParent(epoch: Long, commit: () -> T): T = synchronized(authLock) {
        if (parentEpoch != epoch) throw CloudFailure("PARENT_OPERATION_CANCELLED")
        commit()
    }

    private fun runtime(): DeviceSession {
        requireConfiguration()
        return device ?: throw CloudFailure("DEVICE_ACTIVATION_REQUIRED")
    }

    private fun keyHash(publicKey: String): String =
        MessageDigest.getInstance("SHA-256").digest(publicKey.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    // The default epoch is read when operation is called, before action runs. Parent-scoped
    // failures update status only while that epoch is current; otherwise commitParent throws
    // PARENT_OPERATION_CANCELLED in place of the original error. Runtime-scoped calls are not tied
    // to any epoch.
    private fun <T> operation(
        runtimeScope: Boolean = false,
        epoch: Long? = if (runtimeScope) null else parentEpoch,
        action: () -> T,
    ): T =
        try { action() }
        catch (e: CloudFailure) {
            if (runtimeScope || epoch == null) {
                status = e.code.takeIf { it.matches(cloudCodePattern) } ?: "CLOUD_OPERATION_FAILED"
            } else commitParent(epoch) {
                status = e.code.takeIf { it.matches(cloudCodePattern) } ?: "CLOUD_OPERATION_FAILED"
                // A 401 on a parent request ends the parent session but leaves the device binding
                // in place.
                if (e.httpStatus == 401) {
                    parentEpoch += 1
                    parentToken = null; accountId = null; parentGeneration = null; parentReviewAccess = false
                }
            }
            // Only runtime-scoped calls drop the device binding: a 401 or one of these codes
            // clears the lease, the in-memory device and the stored session.
            if (runtimeScope && (e.httpStatus == 401 || e.code in setOf(
                    "NO_ACTIVE_SUBSCRIPTION", "DEVICE_REPLACED_OR_NOT_ACTIVE",
                    "LOCAL_KEY_UNAVAILABLE", "DEVICE_KEY_CHANGED", "REVIEW_ACCESS_REVOKED",
                ))) clearDeviceBinding()
            throw e
        }
        catch (_: Exception) {
            // Any other exception, such as a JSON or signing error, is reported as a local
            // security or response error.
            if (runtimeScope || epoch == null) status = "LOCAL_SECURITY_OR_RESPONSE_ERROR"
            else commitParent(epoch) { status = "LOCAL_SECURITY_OR_RESPONSE_ERROR" }
            throw CloudFailure("LOCAL_SECURITY_OR_RESPONSE_ERROR")
        }

    // Starting sign-in signs out any current parent and returns the new epoch, cancelling parent
    // operations still running.
    private fun beginParentAuth(): Long = synchronized(authLock) {
        signOutParent()
        status = "PARENT_SIGN_IN_REQUIRED"
        parentEpoch
    }

    // Non-CloudFailure errors, such as a missing JSON field, become INVALID_AUTH_RESPONSE; status
    // changes only while the epoch is current.
    private fun <T> authInput(epoch: Long, action: () -> T): T = try {
        action()
    } catch (e: CloudFailure) {
        commitParent(epoch) { status = e.code }; throw e
    } catch (_: Exception) {
        commitParent(epoch) { status = "INVALID_AUTH_RESPONSE" }
        throw CloudFailure("INVALID_AUTH_RESPONSE")
    }

    // The server must answer with a 32-hex challenge id and a retry delay of exactly 60 seconds;
    // anything else is refused.
    fun requestEmailCode(email: String) {
        requireConfiguration()
        val normalized = ParentEmailInput.normalize(email)
        val now = clock.millis()
        synchronized(authLock) {
            val pending = pendingEmail
            // Example: a request for the same normalized address started at 100_000 blocks a
            // repeat at 150_000 (50_000 < 60_000) but allows one at 160_000. A different address
            // is not limited.
            if (pending != null && pending.email == normalized &&
                now >= pending.started && now - pending.started < 60_000
            ) {
                throw CloudFailure("EMAIL_RATE_LIMITED")
            }
        }
        val epoch = beginParentAuth()
        authInput(epoch) {
            val response = transport.request(
                "POST", "/v1/auth/email/request", "", JSONObject().put("email", normalized),
            )
            val challenge = response.getString("challengeId")
            if (!challenge.matches(Regex("[0-9a-f]{32}")) ||
                response.strictLong("retryAfterSeconds") != 60L
            ) {
                throw CloudFailure("INVALID_AUTH_RESPONSE")
            }
            // Recorded only if no sign-out or new sign-in happened during the request.
            commitParent(epoch) {
                pendingEmail = PendingEmail(normalized, challenge, epoch, now)
                status = "EMAIL_CODE_SENT"
            }
        }
    }

    fun pendingEmailAddress(): String? = synchronized(authLock) { pendingEmail?.email }

    fun verifyEmailCode(email: String, rawCode: String) {
        requireConfiguration()
        // Both whitespace and Unicode space characters are removed, so "123 456" becomes "123456".
        val code = rawCode.filterNot { it.isWhitespace() || Character.isSpaceChar(it) }
        val normalized = ParentEmailInput.normalize(email)
        val now = clock.millis()
        // A 32-digit code takes the reviewer path, which needs no pending email challenge and
        // starts a new epoch.
        val reviewer = code.matches(Regex("[0-9]{32}"))
        val pending = synchronized(authLock) { pendingEmail }
        if (!reviewer && pending == null) throw CloudFailure("EMAIL_CODE_REQUEST_REQUIRED")
        if (!reviewer && pending!!.email != normalized) throw CloudFailure("EMAIL_ADDRESS_CHANGED")
        if (!reviewer && !code.matches(Regex("[0-9]{6}"))) throw CloudFailure("INVALID_EMAIL_CODE")
        // Codes are accepted for 600_000 ms (10 minutes) from the request; a clock reading before
        // the request counts as expired.
        if (!reviewer && (now < pending!!.started || now - pending.started >= 600_000)) {
            throw CloudFailure("EMAIL_CODE_EXPIRED")
        }

        // The email path reuses the epoch recorded when the code was requested.
        val epoch = if (reviewer) beginParentAuth() else pending!!.epoch
        authInput(epoch) {
            // Aborts before the network call if the parent state changed since the epoch was
            // taken.
            commitParent(epoch) {}
            val path = if (reviewer) "/v1/auth/reviewer/login" else "/v1/auth/email/verify"
            val body = if (reviewer) {
                JSONObject().put("email", normalized).put("credential", code)
            } else {
                JSONObject().put("challengeId", pending!!.id).put("code", code)
            }
            val activeTransport = transportFor(reviewer)
            val response = activeTransport.request("POST", path, "", body)
            val sessionToken = response.getString("sessionToken")
            val seconds = response.strictLong("expiresInSeconds")
            // Token must be 43 characters from the URL-safe base64 alphabet; lifetime must be 1 to
            // 3600 seconds, converted to milliseconds below.
            if (!sessionToken.matches(Regex("[A-Za-z0-9_-]{43}")) || seconds !in 1..3_600) {
                throw CloudFailure("INVALID_AUTH_RESPONSE")
            }
            try {
                connectParentAtEpoch(
                    sessionToken, epoch, now, seconds * 1_000, activeTransport, reviewer,
                )
            } catch (e: CloudFailure) {
                // The newly issued session never became the signed-in parent, so it is
                // revoked right away instead of being left live on the server.
                runCatching { activeTransport.request("POST", "/v1/auth/logout", sessionToken, null) }
                throw e
            }
        }
    }

    // Gives the identity token a one-hour window; null accepts either a parent or a review
    // account.
    internal fun connectParent(idToken: String) {
        requireConfiguration()
        connectParentAtEpoch(idToken, beginParentAuth(), clock.millis(), 3_600_000, transport, null)
    }

    // The window starts at the time passed in, taken before the network calls, so request time
    // counts against the session lifetime.
    private fun connectParentAtEpoch(
        idToken: String, epoch: Long, started: Long, durationMillis: Long,
        authTransport: CloudTransport, requireReviewer: Boolean?,
    ) = operation(epoch = epoch) {
        commitParent(epoch) {}
        if (idToken.length !in 1..16_384 || idToken.any { it.isWhitespace() || it.isISOControl() }) {
            throw CloudFailure("INVALID_PARENT_IDENTITY")
        }
        val account = authTransport.request("GET", "/v1/account", idToken, null)
        val ownerId = account.getString("obfuscatedAccountId")
        // A missing accessKind counts as a parent account.
        val accessKind = account.optString("accessKind", "PARENT")
        // true requires a REVIEW account, false a PARENT account, null allows either.
        if (accessKind !in setOf("PARENT", "REVIEW") ||
            (requireReviewer != null && requireReviewer != (accessKind == "REVIEW"))
        ) throw CloudFailure("INVALID_ACCOUNT_RESPONSE")
        if (!ownerId.matches(Regex("[0-9a-f]{64}"))) {
            throw CloudFailure("INVALID_ACCOUNT_RESPONSE")
        }
        commitParent(epoch) {}

        val generation = authTransport
            .request("GET", "/v1/device", idToken, null)
            .strictLong("generation")
        if (generation < 0) throw CloudFailure("INVALID_DEVICE_RESPONSE")
        val clearedOtherOwner = commitParent(epoch) {
            val now = clock.millis()
            // Checked again at commit: a session already past its window is refused instead of
            // stored.
            if (now < started || clock.millis() - started >= durationMillis) {
                throw CloudFailure("PARENT_SESSION_EXPIRED")
            }
            // A stored device of another owner is dropped from memory inside the lock; the
            // persisted store is cleared after the commit returns, outside authLock.
            val changedOwner = device.let { it != null && it.owner != ownerId }
            if (changedOwner) clearDeviceRam()
            parentToken = idToken; accountId = ownerId
            parentGeneration = generation; parentStarted = started
            parentExpiresAt = started + durationMillis; parentReviewAccess = accessKind == "REVIEW"
            pendingEmail = null; status = "PARENT_CONNECTED"
            changedOwner
        }
        if (clearedOtherOwner) store.clear()
    }

    // Token must be 1 to 8192 characters without whitespace or control characters, and the product
    // must pass SubscriptionContract.isExpectedProduct.
    private fun purchaseBody(purchaseToken: String, productId: String): JSONObject =
        if (purchaseToken.length !in 1..8192 ||
            purchaseToken.any { it.isWhitespace() || it.isISOControl() } ||
            !SubscriptionContract.isExpectedProduct(listOf(productId))
        ) throw CloudFailure("INVALID_PURCHASE")
        else JSONObject().put("purchaseToken", purchaseToken)
            .put("productId", productId)
            .put("packageName", "fr.encore5minutes.maman.website")

    @Synchronized fun verifyPurchase(
        purchaseToken: String, productId: String, basePlanId: String,
    ) = operation {
        val credential = parent()
        if (credential.reviewer) throw CloudFailure("REVIEW_PURCHASE_NOT_REQUIRED")
        // Any product other than the monthly one uses the annual prefix, so the monthly product
        // allows only "monthly-autorenew" or "monthly-prepaid".
        val prefix = if (productId == SubscriptionContract.MONTHLY_PRODUCT_ID) "monthly" else "annual"
        if (basePlanId !in setOf("$prefix-autorenew", "$prefix-prepaid")) {
            throw CloudFailure("INVALID_PURCHASE")
        }
        transport.request(
            "POST", "/v1/billing/google-play/verify", credential.token,
            purchaseBody(purchaseToken, productId).put("basePlanId", basePlanId),
        )
        // A verified purchase does not activate the device; activateDevice is still needed.
        commitParent(credential.epoch) { status = "PURCHASE_VERIFIED_DEVICE_REQUIRED" }
    }

    @Synchronized fun restorePurchase(purchaseToken: String, productId: String) = operation {
        val credential = parent()
        if (credential.reviewer) throw CloudFailure("REVIEW_PURCHASE_NOT_REQUIRED")
        transport.request(
            "POST", "/v1/billing/google-play/restore", credential.token,
            purchaseBody(purchaseToken, productId),
        )
        commitParent(credential.epoch) { status = "PURCHASE_RESTORED_DEVICE_REQUIRED" }
    }

    // Checks that the current signer key still hashes to the bound hash, asks for a challenge,
    // verifies every field of the server's signed message against the expected owner, key, purpose
    // and generation, then signs that exact message text.
    private fun proof(
        transport: CloudTransport,
        credential: String,
        path: String,
        purpose: String,
        owner: String,
        hash: String,
        generation: Long,
        started: Long,
    ): JSONObject {
        val publicKey = signer.publicKey()
        if (keyHash(publicKey) != hash) throw CloudFailure("DEVICE_KEY_CHANGED")
        val challenge = transport.request(
            "POST", path, credential,
            JSONObject().put("publicKey", publicKey).put("purpose", purpose),
        )
        val challengeId = challenge.getString("challengeId")
        val message = challenge.getString("message")
        val signed = JSONObject(message)
        val validFor = challenge.strictLong("validForMillis")
        val now = clock.millis()
        // The validity window runs from started, taken before the challenge request. Example:
        // started 5_000, validFor 30_000, now 40_000 gives 35_000 >= 30_000, so the challenge is
        // refused.
        if (!challengeId.matches(Regex("[0-9a-f]{32}")) || message.length > 4_096 ||
            validFor !in 1..60_000 || now < started || now - started >= validFor ||
            signed.getString("challengeId") != challengeId || signed.getString("owner") != owner ||
            signed.getString("keyHash") != hash || signed.getString("purpose") != purpose ||
            signed.getString("issuer") != "childcare-device-lease-v1" ||
            signed.strictLong("v") != 1L ||
            signed.strictLong("generation") != generation ||
            signed.getString("nonce").length !in 32..128
        ) throw CloudFailure("INVALID_DEVICE_CHALLENGE")
        return JSONObject().put("challengeId", challengeId).put("signature", signer.sign(message))
    }

    /**
     * Activates the current server binding for this device. Replacing another
     * device is refused: a true [replace] flag always fails.
     */
    @Synchronized fun activateDevice(replace: Boolean = false) = operation {
        if (replace) throw CloudFailure("DEVICE_CHANGE_CONTACT_SUPPORT")
        val credential = parent()
        val owner = credential.owner
        val activeTransport = transportFor(credential.reviewer)
        val currentGeneration = activeTransport
            .request("GET", "/v1/device", credential.token, null)
            .strictLong("generation")
        if (currentGeneration < 0) throw CloudFailure("INVALID_DEVICE_RESPONSE")
        // The parent's generation follows the server's current value before the proof is built.
        commitParent(credential.epoch) { parentGeneration = currentGeneration }
        val hash = keyHash(signer.publicKey())
        val challengeStart = clock.millis()
        // Checkpoints around the challenge make a sign-out abort activation before the next
        // request.
        commitParent(credential.epoch) {}
        val proof = proof(
            activeTransport, credential.token, "/v1/device/challenge", "activate", owner,
            hash, currentGeneration, challengeStart,
        )
        commitParent(credential.epoch) {}
        val response = activeTransport.request(
            "POST", "/v1/device/activate", credential.token, proof,
        )
        val session = DeviceSession(
            token = response.getString("deviceSession"),
            owner = owner,
            keyHash = response.getString("activeDeviceKeyHash"),
            generation = response.strictLong("generation"),
            reviewer = credential.reviewer,
        )
        // The server may keep the generation or raise it by one, and must report the same key hash
        // computed locally.
        if (session.keyHash != hash || session.generation < 1 ||
            session.generation !in setOf(currentGeneration, currentGeneration + 1)
        ) throw CloudFailure("INVALID_DEVICE_ACTIVATION")
        if (!session.token.matches(Regex("[A-Za-z0-9_-]{32,128}"))) {
            throw CloudFailure("INVALID_DEVICE_ACTIVATION")
        }
        commitParent(credential.epoch) {}
        // Saved before the in-memory switch; if the epoch has changed by then, the saved session
        // is removed again.
        store.save(session)
        try {
            commitParent(credential.epoch) {
                // Any lease from the previous session is dropped so it cannot count for the new
                // binding.
                leases.clear(); store.clearLease(); device = session; parentGeneration = session.generation
            }
        } catch (error: CloudFailure) {
            runCatching { store.clear() }; throw error
        }
        // A renewal failure propagates out of activateDevice, leaving the device bound but without
        // a lease.
        renew()
        commitParent(credential.epoch) { status = "SIGNED_DEVICE_ACTIVE" }
    }

    // Runtime-scoped, so renewal needs no signed-in parent. The monotonic and wall start times
    // feed both the proof timing and the saved lease checked at startup.
    @Synchronized fun renew() = operation(runtimeScope = true) {
        val active = runtime()
        val started = clock.millis()
        val wallStarted = clock.wallMillis()
        val activeTransport = transportFor(active.reviewer)
        val proof = proof(
            activeTransport, active.token, "/v1/device/runtime/challenge", "entitlement",
            active.owner, active.keyHash, active.generation, started,
        )
        val response = activeTransport.request(
            "POST", "/v1/device/runtime/entitlement", active.token, proof,
        )
        synchronized(authLock) {
            // If the device was cleared or replaced during the requests, the lease is discarded.
            if (device != active) throw CloudFailure("DEVICE_OPERATION_CANCELLED")
            val challengeId = proof.getString("challengeId")
            leases.accept(response, active, challengeId, started)
            // Without a boot id the lease stays in memory only and is not persisted.
            clock.bootId()?.let { bootId ->
                store.saveLease(
                    SavedLease(response.toString(), challengeId, started, wallStarted, bootId),
                )
            }
            status = "SIGNED_DEVICE_ACTIVE"
        }
    }

    // Returns true or throws CloudFailure when no valid parent session exists; status changes only
    // through expireParent.
    @Synchronized fun checkMonthlyCheckoutAllowed(): Boolean {
        parent()
        return true
    }

    @Synchronized fun exportAccount(): String = operation {
        val credential = parent()
        val response = transport.request("GET", "/v1/account/export", credential.token, null)
        // Returns the response as JSON indented by two spaces, and only while the epoch is
        // current.
        commitParent(credential.epoch) { response.toString(2) }
    }

    @Synchronized fun deleteAccount() = operation {
        val credential = parent()
        // The server must explicitly confirm the deletion of this account.
        if (transportFor(credential.reviewer)
                .request(
                    "DELETE", "/v1/account", credential.token,
                    JSONObject().put("confirmation", "DELETE"),
                )
                .get("deleted") != true
        ) {
            // A "deleted" value other than Boolean true is refused; a missing field makes get
            // throw, which operation reports as a local response error.
            throw CloudFailure("ACCOUNT_DELETE_UNCONFIRMED")
        }
        // Only a binding owned by the deleted account is removed locally.
        if (device?.owner == credential.owner) {
            // After server confirmation, a failed local cleanup is reported on its own
            // rather than as a failed deletion.
            val bindingCleared = clearDeviceBinding()
            val keyForgotten = runCatching { signer.forget() }.isSuccess
            if (!bindingCleared || !keyForgotten) {
                throw CloudFailure("LOCAL_DEVICE_FORGET_INCOMPLETE")
            }
        }
        commitParent(credential.epoch) {
            // Deletion confirms removal of the Childcare server account. The
            // separate Google Play purchase must be cancelled in Google Play.
            signOutParent(); status = "ACCOUNT_DELETED_PLAY_CANCEL_SEPARATE"
        }
    }

    // Purely local: the server session is not contacted, and the epoch bump cancels every parent
    // operation in progress.
    fun signOutParent() {
        synchronized(authLock) {
            parentEpoch += 1
            parentToken = null; accountId = null; parentGeneration = null; parentReviewAccess = false
            pendingEmail = null; parentStarted = 0; parentExpiresAt = 0
            status = "PARENT_SIGNED_OUT"
        }
    }

    /** Atomically revokes the local parent session and returns the network notice. */
    fun prepareLogout(): () -> Unit {
        val token: String?
        val activeTransport: CloudTransport
        // Token and transport are read in the same lock hold as the sign-out, so the notice goes
        // out for the session that was actually cleared.
        synchronized(authLock) {
            token = parentToken
            activeTransport = transportFor(parentReviewAccess)
            signOutParent()
        }
        // The network call runs later, outside the lock, and its failure is ignored.
        return {
            if (token != null) {
                runCatching { activeTransport.request("POST", "/v1/auth/logout", token, null) }
            }
        }
    }

    // Both steps run on the calling thread.
    fun logoutParent() = prepareLogout().invoke()

    // Callers hold authLock; a failing clearLease is ignored so the in-memory state is always
    // cleared.
    private fun clearDeviceRam() {
        leases.clear(); runCatching { store.clearLease() }; device = null
    }

    // Returns whether the persisted session was cleared; memory is cleared regardless.
    private fun clearDeviceBinding(): Boolean {
        synchronized(authLock) { clearDeviceRam() }
        return runCatching { store.clear() }.isSuccess
    }

    @Synchronized fun forgetDevice() {
        // signOutParent returns Unit, so let reads the epoch after its bump, in the same lock
        // hold.
        val logoutEpoch = synchronized(authLock) { signOutParent().let { parentEpoch } }
        val clearedStore = clearDeviceBinding()
        val clearedKey = runCatching { signer.forget() }.isSuccess
        synchronized(authLock) {
            // A later successful sign-in is a newer lifecycle and must not be
            // reported as a local-forget failure that belonged to this request.
            if (parentEpoch == logoutEpoch) {
                status = if (clearedStore && clearedKey) "DEVICE_FORGOTTEN"
                    else "LOCAL_DEVICE_FORGET_INCOMPLETE"
            }
        }
        // Throws on incomplete cleanup even if a newer sign-in kept the status from being updated.
        if (!clearedStore || !clearedKey) throw CloudFailure("LOCAL_DEVICE_FORGET_INCOMPLETE")
    }
}
