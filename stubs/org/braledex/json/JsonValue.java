// Stand-in for the maker's JSON library: a JSON value over plain Java maps, lists and scalars.
package org.braledex.json;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/** A JSON value: null, a string, number or boolean, a map of fields or a collection. */
public class JsonValue implements Iterable<JsonValue> {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Object object;

    /** Wraps an object; a wrapped JsonValue is unwrapped. */
    public JsonValue(Object object) {
        this.object = unwrap(object);
    }

    /** Wraps an object as a JsonValue. */
    public static JsonValue json(Object object) {
        return object instanceof JsonValue ? (JsonValue) object : new JsonValue(object);
    }

    /** Builds a JSON object from fields, skipping null fields. */
    @SafeVarargs
    public static Map<String, Object> object(Map.Entry<String, ?>... fields) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, ?> field : fields) {
            if (field != null) {
                map.put(field.getKey(), field.getValue());
            }
        }
        return map;
    }

    /** A field of a JSON object. */
    public static Map.Entry<String, Object> field(String key, Object value) {
        return new AbstractMap.SimpleEntry<>(key, unwrap(value));
    }

    /** Builds a JSON array. */
    public static List<Object> array(Object... values) {
        return Arrays.stream(values).map(JsonValue::unwrap).collect(Collectors.toCollection(ArrayList::new));
    }

    private static Object unwrap(Object value) {
        return value instanceof JsonValue ? ((JsonValue) value).getObject() : value;
    }

    /** The wrapped Java object, which also stands for this value wherever it is written as JSON. */
    @com.fasterxml.jackson.annotation.JsonValue
    public Object getObject() {
        return object;
    }

    /** The value of a field, or a null value when absent. */
    public JsonValue get(String key) {
        return new JsonValue(isMap() ? asMap().get(key) : null);
    }

    /** The element at an index of a list, or a null value when absent. */
    public JsonValue get(int index) {
        return new JsonValue(isList() && index >= 0 && index < size() ? asList().get(index) : null);
    }

    /** Sets a field and returns this value. */
    public JsonValue put(String key, Object value) {
        asMap().put(key, unwrap(value));
        return this;
    }

    /** Removes a field. */
    public void remove(String key) {
        if (isMap()) {
            asMap().remove(key);
        }
    }

    /** Whether the object has the field. */
    public boolean isDefined(String key) {
        return isMap() && asMap().containsKey(key);
    }

    /** Whether this is JSON null. */
    public boolean isNull() {
        return object == null;
    }

    /** Whether this is not JSON null. */
    public boolean isNotNull() {
        return object != null;
    }

    /** Whether this is a string. */
    public boolean isString() {
        return object instanceof String;
    }

    /** Whether this is an object. */
    public boolean isMap() {
        return object instanceof Map;
    }

    /** Whether this is a list. */
    public boolean isList() {
        return object instanceof List;
    }

    /** Whether this is a collection. */
    public boolean isCollection() {
        return object instanceof Collection;
    }

    /** Whether this is a number. */
    public boolean isNumber() {
        return object instanceof Number;
    }

    private <T> T as(Class<T> type) {
        if (object != null && !type.isInstance(object)) {
            throw new JsonException("Expecting a " + type.getSimpleName() + " but was " + object.getClass().getSimpleName());
        }
        return type.cast(object);
    }

    /** Converts this value with a function. */
    public <V> V as(Function<JsonValue, V> function) {
        return function.apply(this);
    }

    /** This value, or the given default when this is null. */
    public JsonValue defaultTo(Object value) {
        return isNull() ? new JsonValue(value) : this;
    }

    /** The string, or null. */
    public String asString() {
        return as(String.class);
    }

    /** The boolean, or null. */
    public Boolean asBoolean() {
        return as(Boolean.class);
    }

    /** The number, or null. */
    public Number asNumber() {
        return as(Number.class);
    }

    /** The number as an Integer, or null. */
    public Integer asInteger() {
        return isNull() ? null : asNumber().intValue();
    }

    /** The number as a Long, or null. */
    public Long asLong() {
        return isNull() ? null : asNumber().longValue();
    }

    /** The object's fields, or null. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> asMap() {
        return as(Map.class);
    }

    /** The list, or null. */
    @SuppressWarnings("unchecked")
    public List<Object> asList() {
        return as(List.class);
    }

    /** The list with elements of a type, or null. */
    @SuppressWarnings("unchecked")
    public <E> List<E> asList(Class<E> type) {
        return (List<E>) asList();
    }

    /** The collection, or null. */
    @SuppressWarnings("unchecked")
    public <E> Collection<E> asCollection(Class<E> type) {
        return as(Collection.class);
    }

    /** The object's field names; empty when not an object. */
    public Set<String> keys() {
        return isMap() ? asMap().keySet() : Collections.emptySet();
    }

    /** The number of fields or elements. */
    public int size() {
        return isMap() ? asMap().size() : isCollection() ? asCollection(Object.class).size() : 0;
    }

    @Override
    public Iterator<JsonValue> iterator() {
        Collection<?> values = isMap() ? asMap().values() : isCollection() ? asCollection(Object.class)
                : Collections.emptyList();
        return values.stream().map(JsonValue::new).iterator();
    }

    /** The elements (or field values) as a stream. */
    public Stream<JsonValue> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    /** A deep copy of this value's maps and collections. */
    public JsonValue copy() {
        return new JsonValue(copy(object));
    }

    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, field) -> map.put(key, copy(field)));
            return map;
        }
        if (value instanceof Collection) {
            Collection<Object> copies = value instanceof Set ? new LinkedHashSet<>() : new ArrayList<>();
            ((Collection<?>) value).forEach(element -> copies.add(copy(element)));
            return copies;
        }
        return value;
    }

    /** The value as JSON text. */
    @Override
    public String toString() {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new JsonException("Cannot write JSON", e);
        }
    }
}
