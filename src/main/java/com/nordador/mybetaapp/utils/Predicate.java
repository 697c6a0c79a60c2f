/*
 * Single-method test reporting whether a value of type T matches.
 */
package com.nordador.mybetaapp.utils;

public interface Predicate<T> {
    boolean matches(T t);
}
