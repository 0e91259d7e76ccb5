// Stands in for the Kingdee Cosmic platform: where KDTX finds a service by cloud, app and service name.
package kd.bos.kdtx.sdk.ext.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in registry of the KDTX services (not platform API).
 * <p>
 * Services come from every {@value #RESOURCE} on the classpath (read once, through ClassLoader.getResources), whose
 * lines map {@code cloud/app/ServiceName} to a class name, e.g.
 * {@code mpscmm/msisv/PipelineTccService=kd.mpscmm.msisv.isomorphism.core.engine.tcc.PipelineTccService}
 * (java.util.Properties syntax, read as UTF-8), and from {@link #register} calls, which win over the files.
 * Cloud and app are compared ignoring case, the service name exactly. A service given by class is made anew (public
 * no-arg constructor) for every call; a service registered as an instance is used as it is.
 */
public final class KdtxServiceRegistry {

    public static final String RESOURCE = "kdtx-services.properties";

    private static final Log log = LogFactory.getLog(KdtxServiceRegistry.class);

    /** caller registrations: a Class or an instance */
    private static final Map<String, Object> REGISTERED = new ConcurrentHashMap<>();

    /** class names from the resource files, read on first lookup */
    private static volatile Map<String, String> declared;

    private KdtxServiceRegistry() {
    }

    /**
     * Registers a service class under cloud / app / name; a new instance serves each call.
     */
    public static void register(String cloudId, String appId, String serviceName, Class<?> serviceClass) {
        REGISTERED.put(key(cloudId, appId, serviceName), serviceClass);
    }

    /**
     * Registers a service instance under cloud / app / name; it serves every call.
     */
    public static void register(String cloudId, String appId, String serviceName, Object service) {
        REGISTERED.put(key(cloudId, appId, serviceName), service);
    }

    /**
     * The service registered under cloud / app / name, which must be of the kind asked for.
     *
     * @throws IllegalStateException when there is none, or it cannot be made, or it is of another kind
     */
    public static <T> T lookup(String cloudId, String appId, String serviceName, Class<T> kind) {
        String key = key(cloudId, appId, serviceName);
        Object found = REGISTERED.get(key);
        if (found == null) {
            String className = declared().get(key);
            if (className != null) {
                try {
                    found = Class.forName(className, true, classLoader());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("KDTX service " + key + ": class " + className + " not found", e);
                }
            }
        }
        if (found == null) {
            throw new IllegalStateException("no KDTX service registered as " + key + " (" + RESOURCE
                    + " on the classpath or KdtxServiceRegistry.register)");
        }
        Object service = found;
        if (found instanceof Class) {
            try {
                service = ((Class<?>) found).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("KDTX service " + key + ": cannot make " + ((Class<?>) found).getName(), e);
            }
        }
        if (!kind.isInstance(service)) {
            throw new IllegalStateException("KDTX service " + key + " (" + service.getClass().getName() + ") is no "
                    + kind.getSimpleName());
        }
        return kind.cast(service);
    }

    private static String key(String cloudId, String appId, String serviceName) {
        return lower(cloudId) + "/" + lower(appId) + "/" + (serviceName == null ? "" : serviceName.trim());
    }

    private static String lower(String text) {
        return text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : KdtxServiceRegistry.class.getClassLoader();
    }

    private static Map<String, String> declared() {
        Map<String, String> result = declared;
        if (result == null) {
            synchronized (KdtxServiceRegistry.class) {
                result = declared;
                if (result == null) {
                    result = readResources();
                    declared = result;
                }
            }
        }
        return result;
    }

    private static Map<String, String> readResources() {
        Map<String, String> result = new LinkedHashMap<>();
        try {
            Enumeration<URL> urls = classLoader().getResources(RESOURCE);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                Properties properties = new Properties();
                try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
                for (String name : properties.stringPropertyNames()) {
                    String[] parts = name.split("/", 3);
                    if (parts.length != 3) {
                        throw new IllegalStateException(url + ": '" + name + "' is not cloud/app/ServiceName");
                    }
                    String key = key(parts[0], parts[1], parts[2]);
                    String className = properties.getProperty(name).trim();
                    String before = result.putIfAbsent(key, className);
                    if (before != null && !before.equals(className)) {
                        log.warn("KDTX service {} declared twice ({} and {} in {}); the first is kept", key, before, className, url);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + RESOURCE, e);
        }
        return result;
    }
}
