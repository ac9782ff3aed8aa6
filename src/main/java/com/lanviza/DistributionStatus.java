/*
 * Result handed to DistributionStatusListener: whether distribution is on, and whether an update
 * can be downloaded and from where.
 */
package com.lanviza;

public interface DistributionStatus {

    boolean isEnabled();

    boolean isAutoUpdateAvailable();

    String getAutoUpdateDownloadUrl();
}
