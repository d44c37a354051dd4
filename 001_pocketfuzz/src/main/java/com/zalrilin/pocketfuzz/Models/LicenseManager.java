/*
 * Holds the app's license state in one shared instance and decides whether premium features apply.
 * A key is a format tag, a Base64url payload and a Base64url signature, joined by colons. verify
 * checks an Ed25519 signature over the payload, then parses email, plan and an expiry epoch day
 * from its pipe-separated fields into the shared email, plan and expiresAt fields. The constructor
 * re-verifies any stored key and starts a daemon thread that asks a licensing endpoint whether the
 * stored key is still active, and that reply may overwrite plan and expiry. Free-tier caps for
 * each entity kind are answered through isPremium from those fields.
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

    /**
     * Product name a payload must carry for verify to accept it; the comparison is exact and
     * case-sensitive.
     */
    private static final String PRODUCT = "pocketfuzz-business";

    /**
     * First colon-separated part of a key; pf1 payloads have four fields and no product field.
     */
    private static final String PF1_FORMAT_TAG = "pf1";

    /**
     * pf2 payloads have five fields, the fifth being the product.
     */
    private static final String PF2_FORMAT_TAG = "pf2";

    public enum Plan {
        MONTHLY,
        YEARLY;
    }

    /**
     * Entity kinds capped on the free tier; each constant's number is the most items a non-premium
     * user may hold, as read by getLimitFor and hasReachedLimit.
     */
    public enum LimitedEntity {
        TRANSACTIONS(50),
        PAYEES(25),
        ACCOUNTS(2),
        RECURRING(5),
        CATEGORIES(20),
        INVOICES(15),
        BILLS(15),
        RECURRING_INVOICES(5),
        RECURRING_BILLS(5);

        private final int freeLimit;

        LimitedEntity(int freeLimit) {
            this.freeLimit = freeLimit;
        }
    }

    /**
     * Outcomes of verify, which checks in this order: format and Base64, signature, field count,
     * product, plan and date parsing, expiry.
     */
    public enum ActivationResult {
        SUCCESS,
        MALFORMED,
        INVALID_SIGNATURE,
        EXPIRED,
        WRONG_PRODUCT
    }

    /**
     * UNREACHABLE is also returned when there is no stored key, the status is not 200, or the body
     * lacks an expected field, not only on network failure.
     */
    public enum OnlineCheckResult {
        CONFIRMED_ACTIVE,
        CONFIRMED_INACTIVE,
        UNREACHABLE;
    }

    /**
     * These regexes read single fields from the reply without a JSON parser; each takes the first
     * match anywhere in the body, so nesting is ignored.
     */
    private static final Pattern ACTIVE_FIELD_PATTERN = Pattern.compile("\"active\"\\s*:\\s*(true|false)");

    private static final Pattern PLAN_FIELD_PATTERN = Pattern.compile("\"plan\"\\s*:\\s*\"(MONTHLY|YEARLY)\"");

    /**
     * Only the digit shape is checked here; LocalDate.parse checks later that it is a real
     * calendar date.
     */
    private static final Pattern EXPIRES_AT_FIELD_PATTERN = Pattern.compile("\"expiresAt\"\\s*:\\s*\"(\\d{4}-\\d{2}-\\d{2})\"");

    /**
     * Ed25519 public key in X.509 SubjectPublicKeyInfo form, Base64-encoded; verifySignature
     * decodes it on each call.
     */
    private static final String PUBLIC_KEY_BASE64 = "MCowBQYDK2VwAyEAYV4mvWvpdWWV0/u+HkKUnirp0Na89V30QfuJTOqEp3g=";

    private static LicenseManager instance;

    private String email;

    private Plan plan;

    /**
     * Null until a key verifies; isPremium compares it with today on every call, so premium lapses
     * after this day with no other call needed.
     */
    private LocalDate expiresAt;

    /**
     * A stored key that fails verify leaves every field null, because verify assigns only on
     * SUCCESS. The online check then runs on its own thread, so the fields may change after
     * getInstance has returned.
     */
    private LicenseManager() {
        String stored = AppConfig.getLicenseKey();
        if (stored != null) {
            verify(stored);
        }
        startBackgroundOnlineCheck();
    }

    private void startBackgroundOnlineCheck() {
        // Daemon, so a pending HTTP call does not keep the JVM alive at exit; the check's return
        // value is discarded here.
        Thread checker = new Thread(this::checkOnline, "license-online-check");
        checker.setDaemon(true);
        checker.start();
    }

    /**
     * Synchronized so concurrent first calls create one instance and start one background check.
     */
    public static synchronized LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    /**
     * The expiry day itself still counts: with expiresAt equal to today, isBefore(today) is false,
     * so this returns true.
     */
    public boolean isPremium() {
        return plan != null && expiresAt != null && !expiresAt.isBefore(LocalDate.now());
    }

    /**
     * A plan left in the field after expiry is hidden as null.
     */
    public Plan getPlan() {
        return isPremium() ? plan : null;
    }

    public LocalDate getExpiresAt() {
        return expiresAt;
    }

    public String getLicenseEmail() {
        return email;
    }

    /**
     * On SUCCESS verify has already set the fields. The stored key is the trimmed text that verify
     * parsed, so the next startup verifies the same string.
     */
    public ActivationResult activate(String rawKey) {
        ActivationResult result = verify(rawKey);
        if (result == ActivationResult.SUCCESS) {
            AppConfig.setLicenseKey(rawKey.trim());
        }
        return result;
    }

    /**
     * Clearing the stored key stops the next startup from reloading it, and clearing the fields
     * makes isPremium false at once.
     */
    public void deactivate() {
        AppConfig.setLicenseKey(null);
        email = null;
        plan = null;
        expiresAt = null;
    }

    /**
     * Used by the background thread; the overload below takes the endpoint as a parameter.
     */
    public OnlineCheckResult checkOnline() {
        return checkOnline("https://licensing.example/api/license/verify");
    }

    /**
     * Posts the stored key as JSON and reads active, plan and expiresAt from the reply. With no
     * stored key it returns UNREACHABLE without any network call. Both the connect timeout and the
     * request timeout are five seconds.
     */
    OnlineCheckResult checkOnline(String url) {
        String licenseKey = AppConfig.getLicenseKey();
        if (licenseKey == null) {
            return OnlineCheckResult.UNREACHABLE;
        }

        // Escape the key so it cannot break out of the JSON string literal
        String escapedKey = licenseKey.trim().replace("\\", "\\\\").replace("\"", "\\\"");
        String json = "{\"licenseKey\":\"" + escapedKey + "\"}";
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(5))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                .build();

        HttpResponse<String> response;
        // Any exception from send, including IO failure, timeout and interruption, becomes
        // UNREACHABLE.
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        }
        catch (Exception e) {
            return OnlineCheckResult.UNREACHABLE;
        }

        if (response.statusCode() != 200) {
            return OnlineCheckResult.UNREACHABLE;
        }

        String body = response.body();

        Matcher activeMatcher = ACTIVE_FIELD_PATTERN.matcher(body);
        if (!activeMatcher.find()) {
            return OnlineCheckResult.UNREACHABLE;
        }
        boolean isActive = Boolean.parseBoolean(activeMatcher.group(1));

        // An inactive reply clears the plan and sets expiry to LocalDate.MIN, so isPremium is
        // false and getExpiresAt returns MIN rather than null; the email is kept.
        if (!isActive) {
            this.plan = null;
            this.expiresAt = LocalDate.MIN;
            return OnlineCheckResult.CONFIRMED_INACTIVE;
        }

        // A SUCCESS here refreshes email, plan and expiry from the signed key. EXPIRED leaves the
        // fields untouched but is still let through, so an active reply can supply new values for
        // a locally lapsed key.
        ActivationResult keyResult = verify(licenseKey);
        if (keyResult != ActivationResult.SUCCESS && keyResult != ActivationResult.EXPIRED) {
            return OnlineCheckResult.UNREACHABLE;
        }

        Matcher planMatcher = PLAN_FIELD_PATTERN.matcher(body);
        Matcher expiresMatcher = EXPIRES_AT_FIELD_PATTERN.matcher(body);
        // If a field is missing this returns UNREACHABLE, yet a SUCCESS verify above has already
        // refreshed the fields from the key.
        if (!planMatcher.find() || !expiresMatcher.find()) {
            return OnlineCheckResult.UNREACHABLE;
        }

        // The server's values override the key's: a key that expired yesterday, with a server
        // expiresAt a year ahead, leaves isPremium true.
        this.plan = Plan.valueOf(planMatcher.group(1));
        this.expiresAt = LocalDate.parse(expiresMatcher.group(1));
        return OnlineCheckResult.CONFIRMED_ACTIVE;
    }

    /**
     * Premium is reported as Integer.MAX_VALUE; on the free tier ACCOUNTS gives 2.
     */
    public int getLimitFor(LimitedEntity entity) {
        return this.isPremium() ? Integer.MAX_VALUE : entity.freeLimit;
    }

    /**
     * currentCount is the number already held: for ACCOUNTS, a count of 2 gives true and a count
     * of 1 gives false. This is always false while premium.
     */
    public boolean hasReachedLimit(LimitedEntity entity, int currentCount) {
        return !this.isPremium() && currentCount >= entity.freeLimit;
    }

    /**
     * Fields are assigned only on the SUCCESS path; every earlier return leaves them as they were.
     */
    private ActivationResult verify(String rawKey) {
        if (rawKey == null) {
            return ActivationResult.MALFORMED;
        }

        // A limit of -1 keeps trailing empty parts, so "pf2:abc:" yields three parts with an empty
        // signature, which then fails at the signature check instead of counting as malformed.
        String[] parts = rawKey.trim().split(":", -1);
        boolean legacyFormat = parts.length == 3 && PF1_FORMAT_TAG.equals(parts[0]);
        boolean keyFormat = parts.length == 3 && PF2_FORMAT_TAG.equals(parts[0]);
        if (!legacyFormat && !keyFormat) {
            return ActivationResult.MALFORMED;
        }

        byte[] payloadBytes;
        byte[] signatureBytes;
        try {
            // Uses the URL-safe alphabet; Java's decoder does not require padding.
            payloadBytes = Base64.getUrlDecoder().decode(parts[1]);
            signatureBytes = Base64.getUrlDecoder().decode(parts[2]);
        }
        catch (IllegalArgumentException e) {
            return ActivationResult.MALFORMED;
        }

        // The signature is checked before the payload text is split, so no field of an unsigned
        // payload is ever read.
        if (!verifySignature(payloadBytes, signatureBytes)) {
            return ActivationResult.INVALID_SIGNATURE;
        }

        // The -1 limit keeps empty trailing fields. The order is email, plan, an unread third
        // field, the expiry epoch day, then for pf2 the product.
        String[] fields = new String(payloadBytes, StandardCharsets.UTF_8).split("\\|", -1);

        int requiredFieldCount = legacyFormat ? 4 : 5;
        if (fields.length != requiredFieldCount) {
            return ActivationResult.MALFORMED;
        }

        // pf1 payloads carry no product field, so the fixed string is compared in place of one.
        String keyProduct = legacyFormat ? "pocketfuzz" : fields[4];
        if (!PRODUCT.equals(keyProduct)) {
            return ActivationResult.WRONG_PRODUCT;
        }

        Plan parsedPlan;
        LocalDate parsedExpiresAt;
        try {
            parsedPlan = Plan.valueOf(fields[1]);
            // Plan names must match exactly in upper case. The expiry is a count of days since the
            // Unix epoch. NumberFormatException is an IllegalArgumentException, so a non-numeric
            // day also yields MALFORMED.
            parsedExpiresAt = LocalDate.ofEpochDay(Long.parseLong(fields[3]));
        }
        catch (IllegalArgumentException e) {
            return ActivationResult.MALFORMED;
        }

        // An expiry equal to today still passes.
        if (parsedExpiresAt.isBefore(LocalDate.now())) {
            return ActivationResult.EXPIRED;
        }

        this.email = fields[0];
        this.plan = parsedPlan;
        this.expiresAt = parsedExpiresAt;
        return ActivationResult.SUCCESS;
    }

    private boolean verifySignature(byte[] payloadBytes, byte[] signatureBytes) {
        try {
            byte[] publicKeyBytes = Base64.getDecoder().decode(PUBLIC_KEY_BASE64);
            KeyFactory keyFactory = KeyFactory.getInstance("Ed25519");
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
            Signature signature = Signature.getInstance("Ed25519");
            signature.initVerify(publicKey);
            signature.update(payloadBytes);
            return signature.verify(signatureBytes);
        }
        catch (GeneralSecurityException e) {
            return false;
        }
    }
}
