/*
 * Holds two settings fixed at build time: how many downloads may run at once and a free-space
 * floor in bytes. build() copies the Builder's current values, so changing a builder afterwards
 * does not affect configs already built.
 */
package com.downloader.config;

/**
 * Engine settings. Built with newBuilder()...build() and applied with Pump.setDownloadConfig.
 */
public class DownloadConfig {

    private final int maxRunningTaskNum;
    /** In bytes: a download fails with ERROR_USABLE_SPACE_NOT_ENOUGH if it would leave less free. */
    private final long minUsableStorageSpace;

    private DownloadConfig(Builder builder) {
        maxRunningTaskNum = builder.maxRunningTaskNum;
        minUsableStorageSpace = builder.minUsableStorageSpace;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getMaxRunningTaskNum() {
        return maxRunningTaskNum;
    }

    public long getMinUsableStorageSpace() {
        return minUsableStorageSpace;
    }

    public static class Builder {
        /**
         * The default of 3 sizes Pump's pool when it is first created. A config with a different
         * number makes Pump shut the old pool down and build a new one.
         */
        private int maxRunningTaskNum = 3;
        private long minUsableStorageSpace = 0;

        /**
         * There is no range check here. A value below 1 makes ThreadPoolExecutor's constructor
         * throw IllegalArgumentException when the pool is next created.
         */
        public Builder setMaxRunningTaskNum(int maxRunningTaskNum) {
            this.maxRunningTaskNum = maxRunningTaskNum;
            return this;
        }

        public Builder setMinUsableStorageSpace(long minUsableStorageSpace) {
            this.minUsableStorageSpace = minUsableStorageSpace;
            return this;
        }

        public DownloadConfig build() {
            return new DownloadConfig(this);
        }
    }
}
