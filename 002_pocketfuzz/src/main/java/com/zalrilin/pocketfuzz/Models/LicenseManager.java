/*
 * Decides whether the app runs in premium or free mode from a signed license key kept through
 * AppConfig. A key is a format tag, a base64url payload and a base64url signature joined by
 * colons. verify checks the Ed25519 signature, splits the payload on '|' into email, plan, an
 * unread field, an epoch-day expiry and, for pf2, a product name, and sets email, plan and
 * expiresAt only when every check passes. The singleton verifies the stored key when built, then
 * starts a daemon thread that posts the key to a license server; the server's answer can mark the
 * license inactive or move its expiry earlier, never later. In free mode each LimitedEntity is
 * capped at its freeLimit.
 */
package com.zalrilin.pocketfuzz.Models;

import com.zalrilin.pocketfuzz.db.AppConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LicenseManager {

    public enum Plan {MONTHLY, YEARLY}

    public enum LimitedEntity {
        /**
         * Free-mode caps; for PAYEES the cap is 10, so hasReachedLimit is false at a count of 9
         * and true at 10.
         */
        TRANSACTIONS(50), PAYEES(10), ACCOUNTS(2), RECURRING(5), CATEGORIES(20);
        private final int freeLimit;

        LimitedEntity(int freeLimit) {
            this.freeLimit = freeLimit;
        }
    }

    public enum ActivationResult {SUCCESS, MALFORMED, INVALID_SIGNATURE, EXPIRED, WRONG_PRODUCT}

    public enum OnlineCheckResult {CONFIRMED_ACTIVE, CONFIRMED_INACTIVE, UNREACHABLE}

    private static final String PRODUCT = "pocketfuzz";
    private static final String PF1_FORMAT_TAG = "pf1";
    private static final String PF2_FORMAT_TAG = "pf2";

    // Matches { "active": true } or { "active": false } in the response JSON
    private static final Pattern ACTIVE_FIELD_PATTERN = Pattern.compile("\"active\"\\s*:\\s*(true|false)");

    // Matches "plan": "MONTHLY"/"YEARLY" in the response JSON
    private static final Pattern PLAN_FIELD_PATTERN = Pattern.compile(
            "\"plan\"\\s*:\\s*\"(MONTHLY|YEARLY)\"");

    // Matches "expiresAt": "YYYY-MM-DD" in the response JSON
    private static final Pattern EXPIRES_AT_FIELD_PATTERN = Pattern.compile(
            "\"expiresAt\"\\s*:\\s*\"(\\d{4}-\\d{2}-\\d{2})\"");

    // Ed25519 public key used to verify license signatures (base64, X.509 SubjectPublicKeyInfo)
    private static final String PUBLIC_KEY_BASE64 =
            "MCowBQYDK2VwAyEAYV4mvWvpdWWV0/u+HkKUnirp0Na89V30QfuJTOqEp3g=";

    /**
     * Created lazily by the synchronized getInstance, so the key check and the online thread start
     * once per process.
     */
    private static LicenseManager instance;

    /**
     * All three stay null until a key verifies, and deactivate sets them back to null.
     */
    private String email;
    private Plan plan;
    private LocalDate expiresAt;

    private LicenseManager() {
        // Verify locally first, then start a background online check.
        String stored = AppConfig.getLicenseKey();
        // A stored key that fails verification leaves the fields null, so the app starts in free
        // mode while the stored key is kept.
        if (stored != null) verify(stored);
        startBackgroundOnlineCheck();
    }

    private void startBackgroundOnlineCheck() {
        Thread thread = new Thread(this::checkOnline, "license-online-check");
        // A daemon thread does not keep the JVM running while the request is pending at exit.
        thread.setDaemon(true);
        thread.start();
    }

    public static synchronized LicenseManager getInstance() {
        if (instance == null) instance = new LicenseManager();
        return instance;
    }

    public boolean isPremium() {
        // Expiry is inclusive: a license that expires today is still premium, and from the next
        // day isBefore turns true.
        return plan != null && expiresAt != null && !expiresAt.isBefore(LocalDate.now());
    }

    public Plan getPlan() {
        // Returns null once the license has lapsed, though the plan field still holds a value.
        return isPremium() ? plan : null;
    }

    public LocalDate getExpiresAt() {
        return expiresAt;
    }

    public String getLicenseEmail() {
        return email;
    }

    public ActivationResult activate(String rawKey) {
        ActivationResult result = verify(rawKey);
        if (result == ActivationResult.SUCCESS) {
            // The trimmed key is stored, the same text verify parsed; a failed activation leaves
            // the stored key and the current license state as they were.
            AppConfig.setLicenseKey(rawKey.trim());
        }
        return result;
    }

    public void deactivate() {
        // With no stored key, later online checks return UNREACHABLE without sending a request.
        AppConfig.setLicenseKey(null);
        email = null;
        plan = null;
        expiresAt = null;
    }

    // Best-effort online check. Returns UNREACHABLE when the request fails or the
    // server's answer can't be used.
    public OnlineCheckResult checkOnline() {
        return checkOnline("https://license-server.example/api/license/verify");
    }

    /**
     * Takes the endpoint as a parameter; the public overload passes the fixed server address.
     */
    OnlineCheckResult checkOnline(String url) {
        String stored = AppConfig.getLicenseKey();
        if (stored == null) {
            return OnlineCheckResult.UNREACHABLE;
        }

        // Backslashes are escaped before quotes so the backslash added for a quote is not doubled:
        // a"b becomes a\"b inside the hand-built JSON.
        String escapedKey = stored.trim().replace("\\", "\\\\").replace("\"", "\\\"");
        String requestBody = "{\"licenseKey\":\"" + escapedKey + "\"}";
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(5))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8))
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            return OnlineCheckResult.UNREACHABLE;
        }
        if (response.statusCode() != 200) {
            return OnlineCheckResult.UNREACHABLE;
        }

        String body = response.body();
        // The body is scanned with a regex, not parsed as JSON, so the first "active" field found
        // anywhere in it decides.
        Matcher activeMatcher = ACTIVE_FIELD_PATTERN.matcher(body);
        if (!activeMatcher.find()) {
            return OnlineCheckResult.UNREACHABLE;
        }

        boolean active = Boolean.parseBoolean(activeMatcher.group(1));
        if (!active) {
            plan = null;
            // LocalDate.MIN is before any date, so isPremium turns false until a later verify,
            // through activate or a restart, sets a new expiry.
            expiresAt = LocalDate.MIN;
            return OnlineCheckResult.CONFIRMED_INACTIVE;
        }

        // Server confirmed active. The signed license key sets the plan and the latest
        // expiry; the server's answer can confirm them or bring the expiry forward.
        Matcher planMatcher = PLAN_FIELD_PATTERN.matcher(body);
        Matcher expiresAtMatcher = EXPIRES_AT_FIELD_PATTERN.matcher(body);
        if (planMatcher.find() && expiresAtMatcher.find()) {
            Plan reportedPlan = Plan.valueOf(planMatcher.group(1));
            LocalDate reportedExpiresAt = LocalDate.parse(expiresAtMatcher.group(1));
            // A plan that differs from the locally verified one, or no local license at all, keeps
            // the local state and reports UNREACHABLE.
            if (plan == null || expiresAt == null || reportedPlan != plan) {
                return OnlineCheckResult.UNREACHABLE;
            }
            // With a local expiry 300 days ahead, a server expiry 30 days ahead shortens it to 30;
            // one 400 days ahead leaves it at 300.
            if (reportedExpiresAt.isBefore(expiresAt)) {
                expiresAt = reportedExpiresAt;
            }
            return OnlineCheckResult.CONFIRMED_ACTIVE;
        }

        // "active": true but plan/expiry fields are missing, so no expiry date can be
        // established; report UNREACHABLE.
        return OnlineCheckResult.UNREACHABLE;
    }

    public int getLimitFor(LimitedEntity entity) {
        // Integer.MAX_VALUE serves as the no-cap value for premium users.
        return isPremium() ? Integer.MAX_VALUE : entity.freeLimit;
    }

    public boolean hasReachedLimit(LimitedEntity entity, int currentCount) {
        return !isPremium() && currentCount >= entity.freeLimit;
    }

    private ActivationResult verify(String rawKey) {
        if (rawKey == null) return ActivationResult.MALFORMED;
        // The limit of -1 keeps empty trailing parts, so a key with a trailing colon has four
        // parts and is MALFORMED.
        String[] parts = rawKey.trim().split(":", -1);
        boolean isPf1 = parts.length == 3 && PF1_FORMAT_TAG.equals(parts[0]);
        boolean isPf2 = parts.length == 3 && PF2_FORMAT_TAG.equals(parts[0]);
        if (!isPf1 && !isPf2) return ActivationResult.MALFORMED;

        byte[] payloadBytes;
        byte[] signatureBytes;
        try {
            // Key parts use the URL-safe base64 alphabet; the embedded public key uses the
            // standard one.
            payloadBytes = Base64.getUrlDecoder().decode(parts[1]);
            signatureBytes = Base64.getUrlDecoder().decode(parts[2]);
        } catch (IllegalArgumentException e) {
            return ActivationResult.MALFORMED;
        }

        // The signature covers the raw payload bytes, checked before any field in them is read.
        if (!verifySignature(payloadBytes, signatureBytes)) return ActivationResult.INVALID_SIGNATURE;

        String[] fields = new String(payloadBytes, StandardCharsets.UTF_8).split("\\|", -1);
        // A pf1 payload has four fields and a pf2 payload five; fields[2] is not read in either.
        int expectedFieldCount = isPf1 ? 4 : 5;
        if (fields.length != expectedFieldCount) return ActivationResult.MALFORMED;

        // pf1 has no product field, so it is always treated as a PocketFuzz key;
        // pf2 carries the product field and is rejected if it names a different product.
        String keyProduct = isPf1 ? PRODUCT : fields[4];
        if (!PRODUCT.equals(keyProduct)) return ActivationResult.WRONG_PRODUCT;

        Plan parsedPlan;
        LocalDate parsedExpiresAt;
        try {
            parsedPlan = Plan.valueOf(fields[1]);
            // NumberFormatException and an unknown enum name are both IllegalArgumentException, so
            // either makes the key MALFORMED. Expiry is stored as days since the Unix epoch.
            parsedExpiresAt = LocalDate.ofEpochDay(Long.parseLong(fields[3]));
        } catch (IllegalArgumentException e) {
            return ActivationResult.MALFORMED;
        }

        // Same inclusive rule as isPremium: a key expiring today activates.
        if (parsedExpiresAt.isBefore(LocalDate.now())) return ActivationResult.EXPIRED;

        this.email = fields[0];
        this.plan = parsedPlan;
        this.expiresAt = parsedExpiresAt;
        return ActivationResult.SUCCESS;
    }

    private boolean verifySignature(byte[] payloadBytes, byte[] signatureBytes) {
        try {
            // The key and KeyFactory are rebuilt on each call, and any GeneralSecurityException,
            // including a runtime without Ed25519 support, counts as a bad signature.
            byte[] publicKeyBytes = Base64.getDecoder().decode(PUBLIC_KEY_BASE64);
            KeyFactory keyFactory = KeyFactory.getInstance("Ed25519");
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
            Signature signature = Signature.getInstance("Ed25519");
            signature.initVerify(publicKey);
            signature.update(payloadBytes);
            return signature.verify(signatureBytes);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
