package com.bralevo.core.vds.tools.jdo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes and resources from the folders and jar files of a class path.
 */
public class FileURLClassLoader extends URLClassLoader {

    /**
     * @param classpath entries separated by the path separator of the platform
     */
    public FileURLClassLoader(String classpath, ClassLoader parent) throws MalformedURLException {
        this(classpath.split(File.pathSeparator), parent);
    }

    public FileURLClassLoader(String[] classpaths, ClassLoader parent) throws MalformedURLException {
        super(toURLs(classpaths), parent);
    }

    private static URL[] toURLs(String[] classpaths) throws MalformedURLException {
        URL[] urls = new URL[classpaths.length];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = new File(classpaths[i]).toURI().toURL();
        }
        return urls;
    }
}
