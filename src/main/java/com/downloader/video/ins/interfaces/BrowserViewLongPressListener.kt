/*
 * Declares a class with no body, constructor parameters or members.
 */
package com.downloader.video.ins.interfaces

class BrowserViewLongPressListener
