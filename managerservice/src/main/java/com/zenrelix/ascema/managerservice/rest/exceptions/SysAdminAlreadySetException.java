/*
 * Thrown when the system administrator password is already set; escaping a Spring handler, it
 * yields HTTP 400 with the annotated reason.
 */
package com.zenrelix.ascema.managerservice.rest.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "System Administrator Password has been already set")
public class SysAdminAlreadySetException extends RuntimeException {

    private static final long serialVersionUID = 42L;

}
