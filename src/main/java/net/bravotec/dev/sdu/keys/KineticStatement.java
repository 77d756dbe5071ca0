package net.bravotec.dev.sdu.keys;

import java.security.PublicKey;
import java.time.Instant;
import java.util.Optional;

import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;

/**
 * Cross-mod, cross-classloader glue to the optional KineticKey mod.
 *
 * <p>SDU never imports a KineticKey class. The contract it relies on:
 * <ol>
 *   <li><b>The signed statement is readable at {@code net.bravotec.dev.kinetickey.KineticWhitelist
 *       .signedStatement()} as a {@code {json, nonce}} {@code String[2]}.</b> That is the only
 *       reflective contract point. An accessor change/removal collapses SDU to "unauthorized"
 *       rather than crashing.</li>
 *   <li><b>KineticKey's Ed25519 public key</b> is embedded as {@code KineticVerify.PUBLIC_KEY_B64}.</li>
 *   <li><b>Nothing unlocks without an authentic, in-window signed statement</b> that SDU verifies
 *       itself: signature, {@code valid}, issue-time skew and expiry ANDed.</li>
 * </ol>
 *
 * <p>Verification is done by {@link KineticVerify}. This class caches the computed verdict for
 * {@link #CACHE_TTL_SECONDS} and re-evaluates after that.
 */
public final class KineticStatement {

    /** KineticKey's mod id. */
    public static final String KINETIC_KEY_MODID = "kinetickey";

    /** How long a computed {@link #unlocked()} verdict is reused before re-evaluating. */
    private static final long CACHE_TTL_SECONDS = 60L;

    /** The signed-statement accessor - the only reflective contract point (see class doc). */
    private static final String STATEMENT_FQN = "net.bravotec.dev.kinetickey.KineticWhitelist";
    /**
     * It is invoked with a null receiver, so the accessor must be static and take no arguments.
     */
    private static final String STATEMENT_METHOD = "signedStatement";

    /** Lazily parsed embedded public key, loaded on the first {@link #unlocked()} call. */
    private static volatile PublicKey publicKey;

    /** Set after the first load attempt so a failed load isn't retried per call. */
    private static volatile boolean publicKeyTried;

    private KineticStatement() {
    }

    // -- Cached verdict -----------------------------------------------------
    /** Epoch seconds the cached verdict was computed at, or {@code Long.MIN_VALUE} if never. */
    private static long cachedAtEpoch = Long.MIN_VALUE;
    /** The cached verdict - see {@link #CACHE_TTL_SECONDS}. */
    private static boolean cachedUnlocked;

    /**
     * Whether the signed statement is present, authentic (Ed25519, embedded key), its {@code valid}
     * is true, it is not issued too far in the future, and it has not expired.
     *
     * <p>Cached for {@link #CACHE_TTL_SECONDS}; the next call after that re-evaluates from scratch.
     *
     * <p>Fails closed: unloadable key, missing/unauthentic statement, {@code valid=false}, or an
     * expired statement all yield {@code false}.
     */
    public static synchronized boolean unlocked() {
        long now = Instant.now().getEpochSecond();
        // The MIN_VALUE test matters because now minus Long.MIN_VALUE overflows to a negative
        // number. Without it the age check would pass and return the default false without ever
        // computing. A clock stepped backwards likewise keeps the cached verdict until it is 60 s
        // past the stored time.
        if (now - cachedAtEpoch < CACHE_TTL_SECONDS && cachedAtEpoch != Long.MIN_VALUE) {
            return cachedUnlocked;
        }
        // A false verdict is cached too, so a statement that appears later is picked up as much as
        // 60 s afterwards.
        boolean verdict = computeUnlocked(now);
        cachedUnlocked = verdict;
        cachedAtEpoch = now;
        return verdict;
    }

    private static boolean computeUnlocked(long nowEpochSeconds) {
        PublicKey key = embeddedKey();
        if (key == null) {
            return false;
        }
        // The signed statement comes from KineticKey's reflective API (json, nonce) - verify it
        // against the embedded key together with the freshness + expiry gates.
        String[] statement = fetchStatement();
        // The pair must be exactly {json, nonce}, with both parts non-null, before verification.
        if (statement == null || statement.length != 2 || statement[0] == null || statement[1] == null) {
            return false;
        }
        // statement[1] is the expected nonce that the JSON's own nonce field must equal.
        KineticVerify.Result r = KineticVerify.evaluate(statement[0], statement[1], key, nowEpochSeconds);
        return r.authorised;
    }

    /** Loads (once per process) and returns the embedded Ed25519 public key, or {@code null} if
     *  loading failed. Never propagates a {@link Throwable}. */
    private static PublicKey embeddedKey() {
        if (publicKey != null) {
            return publicKey;
        }
        if (publicKeyTried) {
            return null;
        }
        // The flag is set before the attempt, so a load that throws is never retried and later
        // calls return null at once.
        publicKeyTried = true;
        try {
            publicKey = KineticVerify.loadPublicKey(KineticVerify.PUBLIC_KEY_B64);
        } catch (Throwable ignored) {
            publicKey = null;
        }
        return publicKey;
    }

    /** Reflectively calls {@code KineticWhitelist.signedStatement()}, or returns {@code null} when
     *  KineticKey isn't loaded, the accessor is gone/changed, or it returned something else.
     *  {@link #computeUnlocked} treats a missing statement as "not unlocked". */
    private static String[] fetchStatement() {
        try {
            if (!ModList.get().isLoaded(KINETIC_KEY_MODID)) return null;
            // Prefer KineticKey's own classloader, then the context loader, then SDU's.
            Optional<? extends ModContainer> km = ModList.get().getModContainerById(KINETIC_KEY_MODID);
            // This is null when the mod has no instance, and resolve then skips that slot.
            ClassLoader kineticLoader = km.isPresent() && km.get().getMod() != null
                    ? km.get().getMod().getClass().getClassLoader() : null;

            Class<?> cls = resolve(STATEMENT_FQN, kineticLoader);
            Object out = cls.getMethod(STATEMENT_METHOD).invoke(null);
            // Any other return type, including null, counts as no statement.
            return (out instanceof String[] s) ? s : null;
        } catch (Throwable ignored) {
            // Absent mod / stripped accessor / anything unexpected => no statement.
            return null;
        }
    }

    /** Resolves a class by FQN, trying each candidate loader in turn. */
    private static Class<?> resolve(String fqn, ClassLoader modsLoader) throws ClassNotFoundException {
        ClassNotFoundException last = null;
        for (ClassLoader cl : new ClassLoader[]{
                modsLoader,
                Thread.currentThread().getContextClassLoader(),
                KineticStatement.class.getClassLoader()}) {
            // A null loader, such as an unset context loader, is skipped.
            if (cl == null) continue;
            try {
                // initialize=true runs the class's static initialisers when it loads.
                return Class.forName(fqn, true, cl);
            } catch (ClassNotFoundException e) {
                last = e;
            } catch (LinkageError ignored) {
                // try the next candidate / fail closed.
            }
        }
        // If every candidate was null or hit a LinkageError, a fresh ClassNotFoundException is
        // thrown. fetchStatement turns either exception into null.
        throw last != null ? last : new ClassNotFoundException(fqn);
    }
}
