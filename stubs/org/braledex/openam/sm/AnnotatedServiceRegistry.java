// Stand-in for the platform's annotated config service: config interfaces answered by proxies over the
// in-memory config store (com.sun.identity.sm.ServiceConfigManager).
package org.braledex.openam.sm;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.am.config.GlobalConfiguration;
import org.braledex.am.config.RealmConfiguration;
import org.braledex.am.config.ServiceComponentConfig;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.Id;
import org.braledex.openam.annotations.sm.SubConfig;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.scripting.Script;
import org.braledex.openam.scripting.service.ScriptingServiceFactory;
import org.braledex.openam.sm.annotations.adapters.TimeUnit;
import org.braledex.openam.sm.annotations.subconfigs.Multiple;
import org.braledex.util.time.Duration;

/**
 * Registers config interfaces and answers them from the realm configs: a stored attribute (named by
 * {@code @Attribute.name}, else the method name) is converted to the return type, else the default method
 * runs; a {@code @Script} attribute holds the id of a script of the realm's scripting service.
 * A {@code @SubConfig} method lists the sub-configs whose schema id is its method name.
 */
@Singleton
public class AnnotatedServiceRegistry {

    private static final Pattern MAP_ENTRY = Pattern.compile("\\[(.*?)\\]=(.*)");

    private final Map<String, Class<?>> services = new ConcurrentHashMap<>();
    private final ScriptingServiceFactory scripts;

    /** Creates the registry over the scripts of the scripting service. */
    @Inject
    public AnnotatedServiceRegistry(ScriptingServiceFactory scripts) {
        this.scripts = scripts;
    }

    /** Registers a config interface under the service its {@code @Config} names. */
    public void registerService(Class<?> type) throws SSOException, SMSException {
        services.put(serviceName(type), type);
    }

    /** Returns the realm's config of a registered service, or empty if the realm has none. */
    public <T> Optional<T> getRealmSingleton(Class<T> type, Realm realm) throws SSOException, SMSException {
        String serviceName = serviceName(type);
        if (services.get(serviceName) != type) {
            throw new SMSException("Service not registered: " + serviceName);
        }
        return Optional.ofNullable(new ServiceConfigManager(serviceName, null)
                .getOrganizationConfig(realm.asPath(), null, null))
                .map(config -> proxy(type, config, realm.asPath()));
    }

    /** Registers and returns a component config whose realmSingleton reads the realm configs of its service. */
    public <T extends ServiceComponentConfig> T componentConfig(Class<T> type) throws SSOException, SMSException {
        Class<?> realmType = (Class<?>) typeArgument(type.getGenericInterfaces(), RealmConfiguration.class);
        registerService(realmType);
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                method.getDeclaringClass() == Object.class ? objectMethod(proxy, method, args, type.getName())
                        : method.getName().equals("global") ? global(type)
                        : getRealmSingleton(realmType, (Realm) args[0])));
    }

    private Object global(Class<?> type) throws SSOException, SMSException {
        Class<?> globalType = (Class<?>) typeArgument(type.getGenericInterfaces(), GlobalConfiguration.class);
        return proxy(globalType, new ServiceConfigManager(serviceName(type), null).getGlobalConfig(null), null);
    }

    private static String serviceName(Class<?> type) throws SMSException {
        for (Class<?> owner = type; owner != null; owner = owner.getEnclosingClass()) {
            Config config = owner.getAnnotation(Config.class);
            if (config != null && !config.name().isEmpty()) {
                return config.name();
            }
        }
        throw new SMSException("No service name on " + type.getName());
    }

    private <T> T proxy(Class<T> type, ServiceConfig config, String realm) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, method, args, type.getName() + "[" + config.getName() + "]");
            } else if (method.isAnnotationPresent(Id.class)) {
                return config.getName();
            } else if (method.isAnnotationPresent(SubConfig.class)) {
                return subConfigs(config, method, realm);
            }
            Attribute attribute = method.getAnnotation(Attribute.class);
            Set<String> values = attribute == null ? null
                    : config.getAttributes().get(attribute.name().isEmpty() ? method.getName() : attribute.name());
            if (values != null && method.isAnnotationPresent(Script.class)) {
                return scripts.create(realm).get(values.iterator().next());
            } else if (values != null) {
                return value(method, method.getGenericReturnType(), values);
            }
            return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args)
                    : method.getReturnType() == Optional.class ? Optional.empty() : null;
        }));
    }

    private Multiple<Object> subConfigs(ServiceConfig config, Method method, String realm) {
        Class<?> entryType = (Class<?>) ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
        return new Multiple<>() {
            @Override
            public Set<String> idSet() {
                return config.getSubConfigNames("*", method.getName());
            }

            @Override
            public Object get(String id) throws SMSException {
                ServiceConfig entry = config.getSubConfig(id);
                if (entry == null || !entry.getSchemaID().equals(method.getName())) {
                    throw new SMSException("No " + method.getName() + " entry named " + id);
                }
                return proxy(entryType, entry, realm);
            }
        };
    }

    private static Object objectMethod(Object proxy, Method method, Object[] args, String description) {
        switch (method.getName()) {
        case "equals":
            return proxy == args[0];
        case "hashCode":
            return System.identityHashCode(proxy);
        default:
            return description;
        }
    }

    private static Type typeArgument(Type[] types, Class<?> rawType) {
        for (Type type : types) {
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == rawType) {
                return ((ParameterizedType) type).getActualTypeArguments()[0];
            }
        }
        throw new IllegalArgumentException("No " + rawType.getSimpleName() + " type argument");
    }

    private static Object value(Method method, Type type, Set<String> values) {
        Class<?> rawType = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        Type[] elementType = {type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : null};
        if (rawType == Optional.class) {
            return Optional.ofNullable(value(method, elementType[0], values));
        } else if (rawType == Set.class || rawType == List.class) {
            List<Object> items = values.stream().map(v -> convert(method, (Class<?>) elementType[0], v))
                    .collect(Collectors.toList());
            return rawType == Set.class ? new LinkedHashSet<>(items) : items;
        } else if (rawType == Map.class) {
            Map<String, String> entries = new LinkedHashMap<>();
            for (String value : values) {
                Matcher entry = MAP_ENTRY.matcher(value);
                if (entry.matches()) {
                    entries.put(entry.group(1), entry.group(2));
                }
            }
            return entries;
        }
        return values.isEmpty() ? null : convert(method, rawType, values.iterator().next());
    }

    private static Object convert(Method method, Class<?> type, String value) {
        if (type == String.class) {
            return value;
        } else if (type == char[].class) {
            return value.toCharArray();
        } else if (type == Duration.class) {
            return Duration.duration(Long.parseLong(value), method.getAnnotation(TimeUnit.class).value());
        }
        Class<?> boxed = MethodType.methodType(type).wrap().returnType();
        try {
            try {
                return boxed.getMethod("valueOf", String.class).invoke(null, value);
            } catch (NoSuchMethodException e) {
                return boxed.getConstructor(String.class).newInstance(value);
            }
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException("Bad value " + value + " for " + method.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No conversion to " + type.getName(), e);
        }
    }
}
