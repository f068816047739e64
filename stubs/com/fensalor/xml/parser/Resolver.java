// Stand-in for the host application server's class com.fensalor.xml.parser.Resolver:
// an entity resolver that maps public ids to resources of a class loader, so DTDs are read
// locally and never fetched from the network.
package com.fensalor.xml.parser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Resolver implements EntityResolver {
    private final Map<String, String> resources = new ConcurrentHashMap<String, String>();
    private final Map<String, ClassLoader> loaders = new ConcurrentHashMap<String, ClassLoader>();

    public void registerCatalogEntry(String publicId, String resource, ClassLoader loader) {
        resources.put(publicId, resource);
        loaders.put(publicId, loader != null ? loader : Resolver.class.getClassLoader());
    }

    /** The registered resource for the public id; an empty entity when none is registered or found. */
    public InputSource resolveEntity(String publicId, String systemId) {
        InputStream in = null;
        String resource = publicId == null ? null : resources.get(publicId);
        if (resource != null)
            in = loaders.get(publicId).getResourceAsStream(resource);
        InputSource src = new InputSource(in != null ? in : new ByteArrayInputStream(new byte[0]));
        src.setPublicId(publicId);
        src.setSystemId(systemId);
        return src;
    }
}
