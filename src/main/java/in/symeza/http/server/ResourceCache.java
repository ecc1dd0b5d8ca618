package in.symeza.http.server;

import java.util.HashMap;

/**
 * A {@link ResourceCache} class which holds static hash map objects to cache the resources it serves.
 */
public class ResourceCache {

    public static HashMap<String, String> getNonBinaryCacheMap() {
        return nonBinaryCacheMap;
    }

    public static HashMap<String, byte[]> getBinaryCacheMap() {
        return binaryCacheMap;
    }

    public static HashMap<String, String> nonBinaryCacheMap;
    public static HashMap<String, byte[]> binaryCacheMap;

    static {
        nonBinaryCacheMap = new HashMap<>();
        binaryCacheMap = new HashMap<>();
    }

}
