// Stand-in for the platform's core token store fields: the generic columns every stored token has.
package org.braledex.am.cts.api.tokens;

/**
 * The fields of a stored token.
 */
public enum CoreTokenField {
    TOKEN_ID,
    TOKEN_TYPE,
    USER_ID,
    EXPIRY_DATE,
    BLOB,
    STRING_ONE,
    STRING_TWO,
    STRING_THREE,
    STRING_FOUR,
    STRING_FIVE,
    STRING_SIX,
    STRING_SEVEN,
    STRING_EIGHT,
    STRING_NINE,
    STRING_TEN,
    STRING_ELEVEN,
    STRING_TWELVE,
    STRING_THIRTEEN,
    STRING_FOURTEEN,
    STRING_FIFTEEN,
    DATE_ONE,
    MULTI_STRING_THREE
}
