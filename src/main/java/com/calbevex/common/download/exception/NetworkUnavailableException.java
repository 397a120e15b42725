package com.calbevex.common.download.exception;

import java.io.IOException;

/** A download was asked for while no network is connected. */
public class NetworkUnavailableException extends IOException {
    public NetworkUnavailableException() {
        super("no network");
    }
}
