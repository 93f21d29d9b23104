package com.lenovo.leos.cloud.sync.row.share.sina.weibo;

/**
 * A Weibo OAuth2 access token. The expiry is kept as a time in milliseconds.
 */
public class AccessToken {
    private final String token;
    private final String secret;
    private long expiresIn;
    private String refreshToken;

    public AccessToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    /**
     * Takes the seconds left as the authorize redirect gives them; null or "0" leaves it unset.
     */
    public void setExpiresIn(String expiresIn) {
        if (expiresIn != null && !"0".equals(expiresIn)) {
            setExpiresIn(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);
        }
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
