package com.bralevo.core.metadata;

/**
 * The metadata of the persistent classes of one model.
 */
public class ModelMetaData {

    private static final ThreadLocal threadMetaData = new ThreadLocal();

    /** The metadata of each persistent class. */
    public ClassMetaData[] classes = new ClassMetaData[0];

    /**
     * The store's model of these classes; for the Vds store a UserSchemaModel whose classes carry
     * their ClassMetaData as user object.
     */
    public Object vdsModel;

    /**
     * Makes md the model of the calling thread (null for none).
     */
    public static void setThreadMetaData(ModelMetaData md) {
        threadMetaData.set(md);
    }

    /**
     * The metadata of the class of the name, or null.
     */
    public ClassMetaData getClassMetaData(String className) {
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].qname.equals(className)) return classes[i];
        }
        return null;
    }
}
