/*
 * Single-method test that accepts or rejects a value of type T.
 */
package com.downloader.callback;

public interface Filter<T> {
    boolean filter(T t);
}
