// Stand-in for the platform's identity repository factory: the module injects it but calls nothing on it.
package org.braledex.openam.identity.idm;

/** Creates identity repositories. */
public class AMIdentityRepositoryFactory {
}
