/*
 * Declares a single operation for asking the server to shut down.
 */
package com.lanvelor.ad.service;

public interface ServerManagementService {
    void requestShutdown();
}
