package com.obmerix.android.util;

/**
 * What ObmeRixUtils.map does with each item of a list.
 */
public interface MapFunction<T> {

    void map(T item);
}
