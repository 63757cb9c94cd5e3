// Stand-in for the platform's admin token action: no admin session is signed in, so it hands out none.
package com.sun.identity.security;

import java.security.PrivilegedAction;

import com.iplanet.sso.SSOToken;

/** Gives the server's administrator session token. */
public final class AdminTokenAction implements PrivilegedAction<SSOToken> {

    private static final AdminTokenAction INSTANCE = new AdminTokenAction();

    private AdminTokenAction() {
    }

    /** The action. */
    public static AdminTokenAction getInstance() {
        return INSTANCE;
    }

    @Override
    public SSOToken run() {
        return null;
    }
}
