// Stand-in for the platform's audit constants: the names the module uses.
package org.braledex.openam.audit;

/** Audit names. */
public final class AuditConstants {

    private AuditConstants() {
    }

    /** Event names. */
    public enum EventName {
        /** A back-channel logout notice was sent. */
        AM_BACK_CHANNEL_LOGOUT,
        /** A token was exchanged. */
        AM_OAUTH_TOKEN_EXCHANGE
    }

    /** Server components. */
    public enum Component {
        /** The OAuth2 provider. */
        OAUTH
    }

    /** Keys of an authentication entry's info. */
    public enum EntriesInfoFieldKey {
        /** The subject token's tracking id. */
        SUBJECT_AUDIT_TRACKING_ID,
        /** The actor token's tracking id. */
        ACTOR_AUDIT_TRACKING_ID
    }
}
