/*
 * Callback through which LanviZa.getDistributionStatus delivers its DistributionStatus result.
 */
package com.lanviza;

public interface DistributionStatusListener {

    void onResponse(DistributionStatus status);
}
