package fr.brinelix.natorb.utils;

import fr.natsystem.copyright.NsCopyright;

import java.io.InputStream;

/**
 * Locator for resources through the context class loader.
 *
 */
@NsCopyright
public class ResourceLocator implements IResourceLocator {
    
    /**
     * Get the stream of the resource given in parameter.
     *
     * The search of the resource is done with the context class loader
     * of the current thread.
     *
     * @param resource : the path of the resource.
     * @return InputStream : the stream to read resource.
     */
    @Override
    public InputStream getResourceInputStream(String resource) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // The path is resolved from the class path root without a leading slash; a missing
        // resource gives null.
        return classLoader.getResourceAsStream(resource);
    }
}
