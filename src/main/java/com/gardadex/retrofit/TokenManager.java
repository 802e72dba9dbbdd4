/*
 * Callback contract for token refresh and expiry events.
 */
package com.gardadex.retrofit;

public interface TokenManager {
    void tokenRefresh();
    void tokenExpired();
}
