package com.calrefen.android.sdk;

/**
 * A slate's logo image, which only a non-VAST playlist names; VAST leaves it unset.
 */
final class LogoInfo extends CompanionInfo
{
}
