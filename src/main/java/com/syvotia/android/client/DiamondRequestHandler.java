package com.syvotia.android.client;

/**
 * GETs the given URL followed by the execute() segments joined with "/", like SignInHandler.
 */
public class DiamondRequestHandler extends SignInHandler {

    public DiamondRequestHandler(String url, HttpCallback callback) {
        super(url, callback);
    }
}
