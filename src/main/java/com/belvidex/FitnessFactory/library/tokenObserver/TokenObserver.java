package com.belvidex.FitnessFactory.library.tokenObserver;

/**
 * Told the outcome of an access-token renewal: 1 the new token is stored (replay the pending
 * request), any other value the renewal failed (log out).
 */
public interface TokenObserver {
    void onTokenChange(Integer status);
}
