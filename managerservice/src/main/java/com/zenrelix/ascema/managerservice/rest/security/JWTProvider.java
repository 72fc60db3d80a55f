/*
 * Issues and checks HS512-signed JWTs that carry the username as subject and a comma-joined role
 * claim, each valid for 15 minutes. The signing key is generated in the constructor and kept only
 * in memory. As a result, tokens stop verifying once this bean is recreated, and another instance
 * cannot verify this one's tokens.
 */
package com.zenrelix.ascema.managerservice.rest.security;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.util.Date;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

@Component
public class JWTProvider {
    public static final String TOKEN_PREFIX = "Bearer ";
    /**
     * 60000 ms times 15 is 900000 ms, the 15-minute lifetime used by both createToken and
     * refreshToken.
     */
    private static final int validityInMilliseconds = 60000 * 15;
    private final SecretKey key;

    public JWTProvider() {
        this.key = Jwts.SIG.HS512.key().build();

    }

    String createToken(Authentication auth){
        // The cast requires the principal to be a UserDetails; any other principal type throws
        // ClassCastException.
        String subject = ((UserDetails) auth.getPrincipal()).getUsername();
        // For example, authorities ROLE_ADMIN and ROLE_AUDITOR become the claim value
        // ROLE_ADMIN,ROLE_AUDITOR.
        String authorities = auth.getAuthorities().stream()
            .map(GrantedAuthority::getAuthority)
            .collect(Collectors.joining(","));

        return Jwts.builder()
                .expiration(new Date(System.currentTimeMillis() + validityInMilliseconds))
                .subject(subject)
                .claim("role", authorities)
                .issuedAt(new Date())
                .signWith(key)
                .compact();
    }
    /**
     * Only unexpired, correctly signed tokens get past validateToken; the new token keeps the old
     * subject, role and issue time and gets only a new expiry.
     */
    public String refreshToken(String token) throws JwtException {
        Claims claims = validateToken(token);

        return Jwts
                .builder()
                .claims(claims)
                .expiration(new Date(System.currentTimeMillis() + validityInMilliseconds))
                .signWith(key)
                .compact();

    }


    /**
     * Removes every occurrence of the Bearer prefix, then throws a JwtException when the signature
     * or expiry check fails.
     */
    public Claims validateToken(String token) {
        return Jwts.parser()
                .verifyWith(key)
                .build()
                .parseSignedClaims(token.replace(TOKEN_PREFIX, ""))
                .getPayload();

    }


}
