/*
 * Single-method callback that receives one value and returns nothing.
 */
package com.downloader.callback;

public interface Func<R> {

    void call(R r);
}
