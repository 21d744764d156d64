package com.belvidex.FitnessFactory.library.tokenObserver;

/**
 * Keeps the observers waiting for the next access-token renewal.
 */
public interface Subject {
    void registerObserver(TokenObserver observer);

    void removeObserver(TokenObserver observer);
}
