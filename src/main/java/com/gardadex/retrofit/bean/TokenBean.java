/*
 * Holds the token and sk pair. The fixed serialVersionUID keeps a serialized copy readable after
 * the class is rebuilt, as long as its fields stay compatible.
 */
package com.gardadex.retrofit.bean;

import java.io.Serializable;

/**
 * The token and signing key the back end hands out (the reply of api/init).
 */
public class TokenBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String token;
    public String sk;

    public String getToken() {
        return token;
    }

    public String getSk() {
        return sk;
    }
}
