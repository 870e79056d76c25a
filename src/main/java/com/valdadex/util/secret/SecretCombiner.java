package com.valdadex.util.secret;

import com.codahale.shamir.Scheme;

import java.security.SecureRandom;
import java.util.Map;

/**
 * Shamir's secret sharing over GF(256), through com.codahale:shamir. A secret split into n parts is
 * rebuilt from any k of them.
 */
public class SecretCombiner {
    private final Scheme scheme;

    private SecretCombiner(Scheme scheme) {
        this.scheme = scheme;
    }

    /**
     * A scheme of n parts, k of which rebuild the secret (1 < k <= n <= 255).
     */
    public static SecretCombiner create(int n, int k) {
        // Values outside these ranges throw IllegalArgumentException from the Scheme constructor.
        return new SecretCombiner(new Scheme(new SecureRandom(), n, k));
    }

    /**
     * Rebuilds the secret from parts keyed by their index (1-255). All parts must have the same
     * length; an empty map or parts of unequal length throw IllegalArgumentException. Fewer than k
     * parts give a wrong secret rather than an error.
     */
    public byte[] combine(Map<Integer, byte[]> parts) {
        // The SecureRandom is used only when splitting; joining the same parts always gives the
        // same bytes.
        return scheme.join(parts);
    }
}
