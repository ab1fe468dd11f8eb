/*
 * Unchecked exception that keeps a TeleportStatusCode and builds its message as "[code] message",
 * adding ": detail" when a detail or a cause message is given. The tests compare getStatusCode,
 * not the text.
 */
package com.aliyun.migration.teleport.common.exceptions;

import com.aliyun.migration.teleport.common.constants.TeleportStatusCode;

/**
 * Unchecked failure of a cloud call; getStatusCode tells which failure it is.
 */
public class TeleportException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final TeleportStatusCode statusCode;

    public TeleportException(TeleportStatusCode statusCode) {
        super(format(statusCode, null));
        this.statusCode = statusCode;
    }

    public TeleportException(TeleportStatusCode statusCode, String detail) {
        super(format(statusCode, detail));
        this.statusCode = statusCode;
    }

    public TeleportException(TeleportStatusCode statusCode, Throwable cause) {
        // cause must be non-null; a cause with a null message gives the plain form, because format
        // treats a null detail as absent.
        super(format(statusCode, cause.getMessage()), cause);
        this.statusCode = statusCode;
    }

    private static String format(TeleportStatusCode statusCode, String detail) {
        String message = "[" + statusCode.getCode() + "] " + statusCode.getMessage();
        // For example, PARAM_NOT_VALID with detail "x" gives "[10001] Parameter is not valid: x".
        return detail == null ? message : message + ": " + detail;
    }

    public TeleportStatusCode getStatusCode() {
        return statusCode;
    }
}
