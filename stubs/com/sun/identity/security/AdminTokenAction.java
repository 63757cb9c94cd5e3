// Stand-in for the platform's admin token action: hands out the admin session the host signed in at start.
package com.sun.identity.security;

import java.security.PrivilegedAction;

import com.iplanet.sso.SSOToken;

/** Gives the server's administrator session token. */
public final class AdminTokenAction implements PrivilegedAction<SSOToken> {

    private static final AdminTokenAction INSTANCE = new AdminTokenAction();

    private static volatile SSOToken adminToken;

    private AdminTokenAction() {
    }

    /** The action. */
    public static AdminTokenAction getInstance() {
        return INSTANCE;
    }

    /** Records the administrator session the host signed in at start. */
    public static void setAdminToken(SSOToken token) {
        adminToken = token;
    }

    @Override
    public SSOToken run() {
        return adminToken;
    }
}
