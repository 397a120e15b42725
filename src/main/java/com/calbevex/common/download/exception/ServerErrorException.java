package com.calbevex.common.download.exception;

import java.io.IOException;

/** The server answered a download with a 5xx status. */
public class ServerErrorException extends IOException {
    public ServerErrorException(int status) {
        super("server answered " + status);
    }
}
