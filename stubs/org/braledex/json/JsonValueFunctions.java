// Stand-in for the maker's JSON library: conversion functions for JsonValue.as.
package org.braledex.json;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/** Functions that convert a JsonValue. */
public final class JsonValueFunctions {

    private JsonValueFunctions() {
    }

    /** A string becomes a one-element list, a list stays a list of strings, null stays null. */
    public static Function<JsonValue, List<String>> stringOrListOfStrings() {
        return value -> value.isString() ? Collections.singletonList(value.asString()) : value.asList(String.class);
    }
}
