/*
 * Holds three long byte counts for a cached file, set by the constructor or setters, with no
 * relation between them enforced.
 */
package io.agora.rtc;

public class CacheStatistics {
    /**
     * long fields hold sizes above 2147483647 bytes, which an int would overflow.
     */
    private long fileSize;
    private long cacheSize;
    private long downloadSize;

    /**
     * All three counts start at 0.
     */
    public CacheStatistics() {
    }

    public CacheStatistics(long fileSize, long cacheSize, long downloadSize) {
        this.fileSize = fileSize;
        this.cacheSize = cacheSize;
        this.downloadSize = downloadSize;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }
}
