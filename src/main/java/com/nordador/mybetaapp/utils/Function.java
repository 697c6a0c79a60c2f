/*
 * A single-method callback that maps one value of type T to a result of type R.
 */
package com.nordador.mybetaapp.utils;

public interface Function<T, R> {

    R apply(T value);
}
