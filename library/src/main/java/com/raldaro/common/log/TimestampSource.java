package com.raldaro.common.log;

/**
 * Supplies the timestamps that LogManager stamps on log messages.
 */
public interface TimestampSource {

    /**
     * @return milliseconds since the epoch
     */
    long getTimestamp();

}
