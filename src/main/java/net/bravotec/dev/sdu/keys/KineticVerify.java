package net.bravotec.dev.sdu.keys;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * SDU's own verifier for KineticKey's signed statement. It pins KineticKey's public key (embedded
 * below) and demands an Ed25519 signature made by the matching private key.
 *
 * <p>The statement JSON carries {@code v, ip, valid, issued, expires, nonce, sig}. {@code sig} is
 * Ed25519 over this canonical UTF-8 string:
 *
 * <pre>kinetickey|v1|ip|valid|issued|expires|nonce</pre>
 *
 * with {@code issued}/{@code expires} as decimal ASCII and {@code valid} rendered
 * {@code 1}/{@code 0}. {@code nonce} must equal the nonce passed in to {@link #evaluate}.
 *
 * <p>A statement is authorised only when all of these hold:
 * <ol>
 *   <li>the JSON parses and carries {@code v == 1};</li>
 *   <li>the Ed25519 {@code sig} verifies over the canonical payload under the given public key;</li>
 *   <li>the echoed {@code nonce} matches the expected one;</li>
 *   <li>{@code valid == true};</li>
 *   <li>{@code issued} is not in the future beyond {@link #ISSUED_SKEW_SECONDS};</li>
 *   <li>{@code now < expires}.</li>
 * </ol>
 *
 * <p>No Minecraft types and no ambient clock - {@code now} is a parameter. Any failure yields an
 * unauthorized result (never an exception).
 */
public final class KineticVerify {

    private KineticVerify() {
    }

    /** Embedded Ed25519 public key, as base64 X.509 SubjectPublicKeyInfo. */
    public static final String PUBLIC_KEY_B64 = "MCowBQYDK2VwAyEADdUEGkYqtdmKarMy5GZmV36i/VkE7eXOXRYriRdD6cI=";
    /** The only accepted {@code v}. */
    public static final int PROTOCOL_VERSION = 1;
    /**
     * Seconds of tolerated clock skew on {@code issued} being in the future. There is no
     * past-freshness window: the {@code expires} gate alone bounds a statement's reuse.
     */
    public static final int ISSUED_SKEW_SECONDS = 300;

    /** The parsed, classified result of verifying one statement. */
    public static final class Result {
        /** {@code true} iff the signature, version and nonce checks passed. */
        public final boolean verified;
        /** {@code true} iff all six checks passed. */
        public final boolean authorised;
        /** The signed IP. {@code ""} when absent or unverified. */
        public final String ip;
        /** The signed whitelist decision (only meaningful once {@link #verified}). */
        public final boolean valid;
        /** Epoch seconds the statement was issued. */
        public final long issued;
        /** Epoch seconds the statement expires. */
        public final long expires;

        private Result(boolean verified, boolean authorised, String ip, boolean valid, long issued, long expires) {
            this.verified = verified;
            this.authorised = authorised;
            this.ip = ip;
            this.valid = valid;
            this.issued = issued;
            this.expires = expires;
        }

        static Result unverified() {
            // issued and expires are 0 here, not real times.
            return new Result(false, false, "", false, 0, 0);
        }
    }

    /** Loads an Ed25519 public key from base64 X.509 SubjectPublicKeyInfo DER bytes. */
    public static PublicKey loadPublicKey(String base64Spki) throws Exception {
        byte[] der = Base64.getDecoder().decode(base64Spki);
        // This throws on malformed base64 or on a key that isn't an Ed25519 SubjectPublicKeyInfo,
        // and embeddedKey catches that.
        return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
    }

    /** The canonical payload that is signed. */
    public static byte[] signedMessage(String ip, boolean valid, long issued, long expires, String nonce) {
        // The fields are joined in a fixed order, so ip "x", valid true, issued 100, expires 200
        // and nonce "n" give "kinetickey|v1|x|1|100|200|n". Any change here must match the signer
        // byte for byte.
        String msg = "kinetickey|v1|" + ip + "|"
                + (valid ? "1" : "0") + "|" + issued + "|" + expires + "|" + nonce;
        return msg.getBytes(StandardCharsets.UTF_8);
    }

    /** Ed25519 verify; returns {@code false} on any error. */
    public static boolean ed25519Verify(PublicKey pub, byte[] message, byte[] signature) {
        try {
            // A new Signature is made per call because an instance carries state from initVerify
            // through update to verify.
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(pub);
            s.update(message);
            return s.verify(signature);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Verifies one received statement and returns the classified {@link Result}. Never throws -
     * any malformation/failure yields an unauthorized Result.
     *
     * @param statementJson the received statement JSON.
     * @param sentNonce     the expected nonce, compared against the statement's {@code nonce}.
     * @param publicKey     the Ed25519 public key ({@link #loadPublicKey(String)}).
     * @param now           the evaluation instant in epoch seconds.
     */
    public static Result evaluate(String statementJson, String sentNonce, PublicKey publicKey, long now) {
        try {
            JsonObject o = JsonParser.parseString(statementJson).getAsJsonObject();
            // A missing required field makes get() return null and the call throw. The catch below
            // turns that into an unverified result.
            int v = o.get("v").getAsInt();
            // An absent or JSON-null ip enters the payload as an empty field, so the signature
            // must have been made over that.
            String ip = o.has("ip") && !o.get("ip").isJsonNull() ? o.get("ip").getAsString() : "";
            boolean valid = o.get("valid").getAsBoolean();
            long issued = o.get("issued").getAsLong();
            long expires = o.get("expires").getAsLong();
            String nonce = o.get("nonce").getAsString();
            // Invalid base64 throws IllegalArgumentException, which the same catch handles.
            byte[] sig = Base64.getDecoder().decode(o.get("sig").getAsString());

            // v is checked separately because the payload always says v1, whatever v the JSON
            // holds.
            boolean verified = ed25519Verify(publicKey, signedMessage(ip, valid, issued, expires, nonce), sig)
                    && v == PROTOCOL_VERSION && sentNonce != null && sentNonce.equals(nonce);
            // With now at 1000, an issued value up to 1300 passes. expires must be strictly
            // greater than now, so an expires of 1000 fails.
            boolean authorised = verified && valid
                    && issued <= now + ISSUED_SKEW_SECONDS
                    && now < expires;
            return new Result(verified, authorised, ip, valid, issued, expires);
        } catch (Exception ignored) {
            // Missing field, bad base64, bad JSON - all the same: fail closed.
            return Result.unverified();
        }
    }
}
