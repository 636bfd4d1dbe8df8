/*
 * Holds an access token and its expires_in value from a token response, read-only.
 */
package seldavia.tsd.shared.models;

public class ConnectTokenResponse {
    private String access_token;
    private Long expires_in;

    public String getAccessToken() {
        return this.access_token;
    }

    public Long getExpiresIn() {
        return this.expires_in;
    }
}
