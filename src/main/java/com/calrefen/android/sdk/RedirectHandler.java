/*
 * Wraps the default httpclient redirect handler so that each redirect is logged against the
 * download task it belongs to.
 */
package com.calrefen.android.sdk;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Follows redirects as httpclient does by default, logging each one of the task's URL.
 */
@SuppressWarnings("deprecation")
final class RedirectHandler implements org.apache.http.client.RedirectHandler
{
    private final AssetDownloadTask task;
    /**
     * The decisions on whether to follow and where to go are left to this default handler, so
     * redirect behaviour stays standard.
     */
    private final DefaultRedirectHandler defaultHandler = new DefaultRedirectHandler();

    RedirectHandler(AssetDownloadTask task)
    {
        this.task = task;
    }

    @Override
    public boolean isRedirectRequested(HttpResponse response, HttpContext context)
    {
        return defaultHandler.isRedirectRequested(response, context);
    }

    @Override
    public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException
    {
        // The default handler resolves the Location header and throws ProtocolException when a
        // redirect response has none, so nothing is logged in that case.
        URI location = defaultHandler.getLocationURI(response, context);
        task.logger.info("Redirecting " + task.getUrl() + " to " + location);
        return location;
    }
}
