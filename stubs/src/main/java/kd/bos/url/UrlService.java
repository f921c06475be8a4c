package kd.bos.url;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the host platform's addresses: the domain's context url is the client url of the
 * request, and the mobile pages are served from the same context.
 */
public class UrlService {

    public static String getDomainContextUrl() {
        return RequestContext.get().getClientUrl();
    }

    public static String getMobileDomainContextUrl() {
        return getDomainContextUrl();
    }
}
