package org.braledex.openam.oauth2;

/**
 * The provider's default scope implementation, named by the realm settings' scope implementation class.
 */
public class OpenAMScopeValidator {
}
