// A plain stand-in for the OIDC sign-in provider the app uses, for tests and manual runs only.
// It serves HTTPS on 127.0.0.1 with a self-signed certificate made at run time, answers the
// discovery document, authorizes the seeded account at once (302 back to the redirect URI),
// exchanges codes for tokens with a PKCE S256 check, and keeps the tokens it issued so the
// replacement backend (E15/E16) can check them.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Security
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class OidcStandIn(port: Int = 0) {
    private val requestedPort = port

    class Account(val sub: String, val email: String, val name: String, val preferredUsername: String)

    private class AuthCode(
        val account: Account, val clientId: String, val redirectUri: String,
        val nonce: String?, val codeChallenge: String, val expiresAt: Long,
    )

    companion object {
        const val CLIENT_ID = "xfanmanga-android"
        const val REDIRECT_URI = "com.obnetor.xfanmanga:/oauth2redirect"
        const val SEEDED_SUB = "oidc-0001"
        private const val STORE_PASSWORD = "stand-in"

        /** Made once per JVM with the JDK's keytool: EC P-256 key, CN and SAN IP 127.0.0.1 (EC keeps it under a second). */
        private val keyStore: KeyStore by lazy {
            val dir = File(System.getProperty("java.io.tmpdir"))
            val file = File.createTempFile("oidc-stand-in", ".p12", dir).also { it.delete(); it.deleteOnExit() }
            val javaHome = System.getProperty("java.home")
            val keytool = File(javaHome, "bin/keytool").takeIf { it.canExecute() }?.path ?: "keytool"
            val proc = ProcessBuilder(
                keytool, "-J-XX:TieredStopAtLevel=1", "-genkeypair", "-noprompt", "-alias", "oidc", "-keyalg", "EC", "-groupname", "secp256r1",
                "-validity", "365", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-keystore", file.path, "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD,
            ).redirectErrorStream(true).start()
            val out = proc.inputStream.readBytes().toString(Charsets.UTF_8)
            check(proc.waitFor() == 0) { "keytool failed: $out" }
            KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, STORE_PASSWORD.toCharArray()) } }
                .also { file.delete() }
        }

        /** The stand-in's self-signed certificate; trust it to talk to the stand-in. */
        val certificate: X509Certificate get() = keyStore.getCertificate("oidc") as X509Certificate

        /** A trust store holding only [certificate]. */
        val trustStore: KeyStore by lazy {
            KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null); setCertificateEntry("oidc-stand-in", certificate) }
        }

        /** Trusts [certificate] (and nothing else). */
        val trustManager: X509TrustManager by lazy {
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trustStore) }
                .trustManagers.filterIsInstance<X509TrustManager>().first()
        }

        /** Client-side context, e.g. `HttpsURLConnection.setDefaultSSLSocketFactory(clientSslContext.socketFactory)`. */
        val clientSslContext: SSLContext by lazy {
            SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }
        }

        /**
         * The server side keeps to the JDK's own TLS provider, even where a test framework put another one first.
         * The JDK's TLS sets up its key-exchange groups once per JVM, asking the first provider for EC parameters,
         * which Robolectric's Conscrypt refuses for some curves: so the first engine is made with the JDK's own
         * providers in front.
         */
        private val serverSslContext: SSLContext by lazy {
            val ahead = Security.getProviders().takeWhile { it.name != "SUN" }
            ahead.forEach { Security.removeProvider(it.name) }
            try {
                SSLContext.getInstance("TLS").apply { init(null, null, null) }.createSSLEngine()
            } finally {
                ahead.forEachIndexed { i, p -> Security.insertProviderAt(p, i + 1) }
            }
            val kmf = runCatching { KeyManagerFactory.getInstance("SunX509", "SunJSSE") }
                .getOrElse { KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()) }
                .apply { init(keyStore, STORE_PASSWORD.toCharArray()) }
            runCatching { SSLContext.getInstance("TLS", "SunJSSE") }.getOrElse { SSLContext.getInstance("TLS") }
                .apply { init(kmf.keyManagers, null, null) }
        }

        private fun strings(vararg s: String) = JsonArray(s.map { JsonPrimitive(it) })

        private fun b64url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /** Accounts the provider knows, by subject. The seeded one matches backend user `sky`. */
    val accounts = ConcurrentHashMap<String, Account>().apply {
        put(SEEDED_SUB, Account(SEEDED_SUB, "sky@example.test", "云游客", "sky"))
    }

    /** Whom the authorize endpoint signs in (unless `login_hint` names another account). */
    @Volatile var signInAs: String = SEEDED_SUB

    /** When true, the next authorization is refused with `error=access_denied` (the user cancelled). */
    @Volatile var denyNext: Boolean = false

    /** Access tokens issued, mapped to their account. */
    val accessTokens = ConcurrentHashMap<String, Account>()
    private val codes = ConcurrentHashMap<String, AuthCode>()
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val random = SecureRandom()

    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null

    val port: Int get() = server?.address?.port ?: error("not started")
    val issuer: String get() = "https://127.0.0.1:$port/oidc"

    fun start(): OidcStandIn {
        val s = HttpsServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
        s.httpsConfigurator = HttpsConfigurator(serverSslContext)
        executor = Executors.newFixedThreadPool(4).also { s.executor = it }
        s.createContext("/oidc") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                runCatching { json(ex, 500, buildJsonObject { put("error", "server_error"); put("error_description", e.toString()) }) }
            } finally {
                ex.close()
            }
        }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    /** The account behind an id_token this stand-in issued (signature, iss, aud and exp checked), else null. */
    fun verifyIdToken(jwt: String): Account? {
        val parts = jwt.split('.')
        if (parts.size != 3) return null
        val expected = b64url(hmac("${parts[0]}.${parts[1]}".toByteArray()))
        if (!MessageDigest.isEqual(expected.toByteArray(), parts[2].toByteArray())) return null
        val claims = runCatching { Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject }.getOrNull() ?: return null
        fun str(k: String) = claims[k]?.jsonPrimitive?.content
        if (str("iss") != issuer || str("aud") != CLIENT_ID) return null
        val exp = claims["exp"]?.jsonPrimitive?.longOrNull ?: return null
        if (exp * 1000 < System.currentTimeMillis()) return null
        val sub = str("sub") ?: return null
        return accounts[sub] ?: Account(sub, str("email") ?: "$sub@example.test", str("name") ?: sub, str("preferred_username") ?: sub)
    }

    fun accountForAccessToken(token: String): Account? = accessTokens[token]

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/oidc")
        val q = Query(ex.requestURI.rawQuery)
        when {
            path == "/.well-known/openid-configuration" -> json(ex, 200, discovery())
            path == "/auth" -> authorize(ex, q)
            path == "/token" && ex.requestMethod == "POST" -> token(ex)
            path == "/userinfo" -> userinfo(ex)
            // A real provider publishes its signing keys here. This one always answers an empty
            // key set, while its HS256 tokens are signed with the random per-instance secret. So
            // only verifyIdToken on the same instance can check them.
            path == "/jwks" -> json(ex, 200, buildJsonObject { put("keys", buildJsonArray {}) })
            else -> json(ex, 404, buildJsonObject { put("error", "not_found") })
        }
    }

    private fun discovery() = buildJsonObject {
        put("issuer", issuer)
        put("authorization_endpoint", "$issuer/auth")
        put("token_endpoint", "$issuer/token")
        put("userinfo_endpoint", "$issuer/userinfo")
        put("jwks_uri", "$issuer/jwks")
        put("response_types_supported", strings("code"))
        put("subject_types_supported", strings("public"))
        put("id_token_signing_alg_values_supported", strings("HS256"))
        put("code_challenge_methods_supported", strings("S256"))
        put("grant_types_supported", strings("authorization_code"))
        put("token_endpoint_auth_methods_supported", strings("none"))
        put("scopes_supported", strings("openid", "profile", "email"))
    }

    private fun authorize(ex: HttpExchange, q: Query) {
        val clientId = q["client_id"]
        val redirectUri = q["redirect_uri"]
        if (clientId != CLIENT_ID || redirectUri != REDIRECT_URI) {
            text(ex, 400, "unknown client_id or redirect_uri")
            return
        }
        fun back(params: List<Pair<String, String?>>) {
            val query = params.filter { it.second != null }
                .joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, Charsets.UTF_8)}" }
            ex.responseHeaders.add("Location", redirectUri + (if ('?' in redirectUri) "&" else "?") + query)
            ex.responseHeaders.add("Cache-Control", "no-store")
            ex.sendResponseHeaders(302, -1)
        }
        val state = q["state"]
        val challenge = q["code_challenge"]
        when {
            denyNext -> { denyNext = false; back(listOf("error" to "access_denied", "state" to state)) }
            q["response_type"] != "code" -> back(listOf("error" to "unsupported_response_type", "state" to state))
            challenge.isNullOrEmpty() || q["code_challenge_method"] != "S256" ->
                back(listOf("error" to "invalid_request", "error_description" to "PKCE S256 required", "state" to state))
            else -> {
                val hint = q["login_hint"]
                val account = accounts.values.firstOrNull { hint != null && (it.preferredUsername == hint || it.email == hint) }
                    ?: accounts.getValue(signInAs)
                val code = newToken()
                codes[code] = AuthCode(account, clientId, redirectUri, q["nonce"], challenge, System.currentTimeMillis() + 600_000)
                back(listOf("code" to code, "state" to state))
            }
        }
    }

    private fun token(ex: HttpExchange) {
        val form = Query(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val basicClient = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Basic ") }?.let {
            String(Base64.getDecoder().decode(it.removePrefix("Basic ").trim())).substringBefore(':')
        }
        val clientId = form["client_id"] ?: basicClient
        fun fail(error: String, desc: String) = json(ex, 400, buildJsonObject { put("error", error); put("error_description", desc) })
        if (form["grant_type"] != "authorization_code") return fail("unsupported_grant_type", "only authorization_code")
        val code = form["code"]?.let { codes.remove(it) } ?: return fail("invalid_grant", "unknown or used code")
        if (code.expiresAt < System.currentTimeMillis()) return fail("invalid_grant", "code expired")
        if (clientId != code.clientId) return fail("invalid_client", "client_id mismatch")
        if (form["redirect_uri"] != code.redirectUri) return fail("invalid_grant", "redirect_uri mismatch")
        val verifier = form["code_verifier"] ?: return fail("invalid_request", "code_verifier missing")
        val computed = b64url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        if (computed != code.codeChallenge) return fail("invalid_grant", "PKCE verification failed")

        val access = newToken()
        accessTokens[access] = code.account
        ex.responseHeaders.add("Cache-Control", "no-store")
        json(ex, 200, buildJsonObject {
            put("access_token", access)
            put("id_token", idToken(code.account, code.nonce))
            put("token_type", "Bearer")
            put("expires_in", 3600)
            put("scope", "openid profile email")
        })
    }

    private fun userinfo(ex: HttpExchange) {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        // Nothing here removes or ages entries in accessTokens, so a token is accepted however old
        // it is, although the token response says expires_in 3600. A real provider rejects access
        // tokens after they expire.
        val account = token?.let { accessTokens[it] }
        if (account == null) {
            ex.responseHeaders.add("WWW-Authenticate", "Bearer error=\"invalid_token\"")
            json(ex, 401, buildJsonObject { put("error", "invalid_token") })
            return
        }
        json(ex, 200, buildJsonObject {
            put("sub", account.sub); put("email", account.email); put("name", account.name)
            put("preferred_username", account.preferredUsername)
        })
    }

    private fun idToken(a: Account, nonce: String?): String {
        val now = System.currentTimeMillis() / 1000
        val header = b64url("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64url(buildJsonObject {
            put("iss", issuer); put("sub", a.sub); put("aud", CLIENT_ID)
            put("exp", now + 3600); put("iat", now); put("auth_time", now)
            if (nonce != null) put("nonce", nonce)
            put("email", a.email); put("name", a.name); put("preferred_username", a.preferredUsername)
        }.toString().toByteArray(Charsets.UTF_8))
        return "$header.$payload.${b64url(hmac("$header.$payload".toByteArray()))}"
    }

    private fun hmac(data: ByteArray): ByteArray = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data)

    private fun newToken(): String = ByteArray(24).also { random.nextBytes(it) }.let(::b64url)

    private fun json(ex: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun text(ex: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
