package in.symeza.http.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link ResourceCache} class which holds static hash map objects to cache the resources it serves.
 */
public class ResourceCache {

    public static Map<String, String> getNonBinaryCacheMap() {
        return nonBinaryCacheMap;
    }

    public static Map<String, byte[]> getBinaryCacheMap() {
        return binaryCacheMap;
    }

    public static Map<String, String> nonBinaryCacheMap;
    public static Map<String, byte[]> binaryCacheMap;

    static {
        // Concurrent maps because request threads read and write them at the same time; they
        // reject null keys and values.
        nonBinaryCacheMap = new ConcurrentHashMap<>();
        binaryCacheMap = new ConcurrentHashMap<>();
    }

}
