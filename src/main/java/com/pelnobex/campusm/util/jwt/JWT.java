package com.pelnobex.campusm.util.jwt;

/**
 * A decoded JSON Web Token (header.payload.signature, base64url): hands on to the auth0
 * jwtdecode library, e.g. new JWT(token).getClaim("mail").asString(). The signature is not checked.
 */
public class JWT extends com.auth0.android.jwt.JWT {
    public JWT(String token) {
        super(token);
    }
}
