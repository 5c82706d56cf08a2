package com.bralevo.odbms.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The classes of a user schema, which SchemaEditor.define brings into a datastore.
 */
public final class UserSchemaModel {

    private final List _classes = new ArrayList();

    /**
     * A new class of the model; the user object is what the application keeps with it.
     */
    public UserSchemaClass newClass(String name, Object userObject) {
        UserSchemaClass cls = new UserSchemaClass(name, userObject);
        _classes.add(cls);
        return cls;
    }

    public UserSchemaClass[] getClasses() {
        return (UserSchemaClass[]) _classes.toArray(new UserSchemaClass[_classes.size()]);
    }
}
