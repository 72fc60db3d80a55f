/*
 * Issues a refreshed JWT by passing the raw Authorization header to JWTProvider and returning its
 * result as the response body.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.managerservice.rest.security.JWTProvider;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/token")
public class TokenRestService
{
    @Autowired
    JWTProvider jwtProvider;

    @GetMapping(value = "/refresh")
    public ResponseEntity<String> refresh(HttpServletRequest request)
    {
        // The header is passed on exactly as sent, including any scheme prefix; parsing and
        // validation are left to refreshToken.
        String token = request.getHeader("Authorization");
        if(token != null)
        {
            return new ResponseEntity<>(jwtProvider.refreshToken(token), HttpStatus.OK);
        }
        // Only a missing header reaches this 401; an empty header is still handed to the provider.
        return new ResponseEntity<>("Bad Credentials", HttpStatus.UNAUTHORIZED);
    }


}
