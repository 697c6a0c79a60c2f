package com.nordador.mybetaapp.utils;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    /**
     * The first element that matches, or null when none does.
     */
    public static <T> T findFirstOrNull(List<T> list, Predicate<T> predicate) {
        for (T item : list) {
            if (predicate.matches(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * A new list with function applied to each element, in order.
     */
    public static <T, R> List<R> map(List<T> list, Function<T, R> function) {
        List<R> result = new ArrayList<>(list.size());
        for (T item : list) {
            result.add(function.apply(item));
        }
        return result;
    }
}
