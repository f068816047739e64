package com.fensalor.jms.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Object input stream that resolves classes with the thread's context class loader first, so an
 * object body of an application class is found where the application runs.
 */
public class ClassLoadingAwareObjectInputStream extends ObjectInputStream {

    public ClassLoadingAwareObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                // initialize is false: the class is loaded but its static initializers wait until
                // the class is first really used.
                return Class.forName(desc.getName(), false, loader);
            } catch (ClassNotFoundException e) {
                // not visible there: fall back to the default resolution below
            }
        }
        // Reached with no context loader, or when that loader cannot see the class.
        return super.resolveClass(desc);
    }
}
