package com.evvivo.nthbekit.service;

import java.nio.charset.StandardCharsets;

/**
 * Tests only: an account of the service stand-in whose plan is paid (the stand-in itself never
 * completes a purchase), with a server chosen, not signed in on any device.
 */
public final class PaidAccounts {

    private PaidAccounts() {
    }

    public static ServiceStandIn.Account create(String email, String password, long server, long days) {
        ServiceStandIn service = ServiceStandIn.get();
        long device = service.device(null);
        if (!service.register(device, email, password.getBytes(StandardCharsets.UTF_8)).ok()) {
            throw new IllegalStateException("register refused " + email);
        }
        service.close(device);
        ServiceStandIn.Account account = service.account(email);
        account.plan = service.plans().optJSONObject(0).optLong("id");
        account.expiry = ServiceStandIn.now() + days * 86_400L;
        account.server = server;
        return account;
    }
}
