/*
 * Matches values equal to a fixed target using target.equals, so the target must not be null.
 */
package com.nordador.mybetaapp.utils;

public class EqualityPredicate<T> implements Predicate<T> {

    private final T target;

    public EqualityPredicate(T target) {
        this.target = target;
    }

    @Override
    public boolean matches(T value) {
        return target.equals(value);
    }
}
