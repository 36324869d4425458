package com.calrefen.android.sdk;

import org.xml.sax.SAXException;

/**
 * Ends a VAST parse at a second Ad; what was collected before it is kept.
 */
final class VastPlaylistException extends SAXException
{
    /**
     * Thrown to stop SAX parsing at a second Ad. It does not by itself mean the playlist failed.
     */
    VastPlaylistException()
    {
        super("Only one Ad is read from a VAST playlist.");
    }
}
