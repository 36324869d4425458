package com.calrefen.android.sdk;

/**
 * Errors reported to an ad's error URLs, each with its VAST error code.
 */
enum AdErrorType
{
    RESPONSE_TIMED_OUT(402), CREATIVE_ABSENT(403);

    /**
     * Fixed per constant and read directly.
     */
    final int vastCode;

    AdErrorType(int vastCode)
    {
        this.vastCode = vastCode;
    }
}
