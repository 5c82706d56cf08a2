package com.bralevo.core.storagemanager;

import com.bralevo.core.common.config.ConfigInfo;
import com.bralevo.core.metadata.ClassMetaData;
import com.bralevo.core.metadata.FieldMetaData;
import com.bralevo.core.metadata.MDStaticUtils;
import com.bralevo.core.metadata.ModelMetaData;
import com.bralevo.core.vds.VdsConnectionPool;
import com.bralevo.core.vds.VdsStorageManagerFactory;
import com.bralevo.core.vds.metadata.OIDArrayTranscriber;
import com.bralevo.core.vds.metadata.VdsArrayField;
import com.bralevo.core.vds.metadata.VdsField;
import com.bralevo.odbms.DatastoreManagerFactory;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaModel;
import com.bralevo.odbms.model.transcriber.AssociationTranscriber;
import com.bralevo.odbms.model.transcriber.TranscriberAdapters;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Builds the storage manager factory of a configuration: the metadata of its persistent classes,
 * found by reflection on the classes, their user schema model, and a pool of connections to its
 * database.
 * <p>
 * Each field that is neither static nor transient is persistent. A reference is a LOID field, an
 * array of persistent objects an OID[] field, a collection or map an aggregate field of a holder
 * class without user object, which has the elements or keys, then the values, as arrays: an
 * OID[] for a persistent class, else an array of the class's values.
 */
public class StorageManagerFactoryBuilder {

    private ConfigInfo config;
    private ClassLoader loader = StorageManagerFactoryBuilder.class.getClassLoader();

    public void setConfig(ConfigInfo config) {
        this.config = config;
    }

    /**
     * The loader of the persistent classes.
     */
    public void setLoader(ClassLoader loader) {
        this.loader = loader;
    }

    /**
     * Whether to start background work; this builder starts none.
     */
    public void setFullInit(boolean fullInit) {
    }

    /**
     * Whether to ignore pool settings of the configuration; this builder reads none, so the pool
     * always has the defaults.
     */
    public void setIgnoreConFactoryProperties(boolean ignore) {
    }

    /**
     * @throws ClassNotFoundException if the loader has no class of a name of the configuration
     * @throws com.bralevo.odbms.model.transcriber.TranscriberException if a field has a type the
     *         store can't hold
     */
    public StorageManagerFactory createStorageManagerFactory() throws ClassNotFoundException {
        ModelMetaData md = new ModelMetaData();
        UserSchemaModel model = new UserSchemaModel();
        md.classes = new ClassMetaData[config.classNames.length];
        for (int i = 0; i < md.classes.length; i++) {
            md.classes[i] = new ClassMetaData(Class.forName(config.classNames[i], false, loader));
            md.classes[i].storeClass = model.newClass(md.classes[i].qname, md.classes[i]);
        }
        for (int i = 0; i < md.classes.length; i++) {
            addFields(md, model, md.classes[i]);
        }
        md.vdsModel = model;
        return new VdsStorageManagerFactory(md, new VdsConnectionPool(new DatastoreManagerFactory(config.connectionInfo, null)));
    }

    private static void addFields(ModelMetaData md, UserSchemaModel model, ClassMetaData cmd) {
        List fields = new ArrayList();
        List refs = new ArrayList();
        UserSchemaClass owner = cmd.storeClass;
        Field[] declared = cmd.cls.getDeclaredFields();
        for (int i = 0; i < declared.length; i++) {
            Field f = declared[i];
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()) || f.isSynthetic()) continue;
            Class type = f.getType();
            String name = f.getName();
            FieldMetaData fmd = new FieldMetaData(cmd, name, type);
            Class element = type.isArray() ? type.getComponentType() : typeArgument(f, 0);
            boolean map = Map.class.isAssignableFrom(type);
            boolean ref = true;
            if (md.getClassMetaData(type.getName()) != null) {
                fmd.category = MDStaticUtils.CATEGORY_REF;
                fmd.storeField = new VdsField(owner.newField(name, md.getClassMetaData(type.getName()).storeClass, 1, 0)
                        .setTranscriber(AssociationTranscriber.singleton), false);
            } else if (type.isArray() && md.getClassMetaData(element.getName()) != null) {
                fmd.category = MDStaticUtils.CATEGORY_ARRAY;
                fmd.elementMetaData = md.getClassMetaData(element.getName());
                fmd.storeField = new VdsArrayField(newArrayField(owner, name, element, md));
            } else if (map || Collection.class.isAssignableFrom(type)) {
                UserSchemaClass holder = model.newClass(cmd.qname + "$" + name, null);
                ref = newArrayField(holder, map ? "keys" : "elements", element, md).getTranscriber() instanceof OIDArrayTranscriber;
                if (map) {
                    ref |= newArrayField(holder, "values", typeArgument(f, 1), md).getTranscriber() instanceof OIDArrayTranscriber;
                } else {
                    fmd.elementMetaData = md.getClassMetaData(element.getName());
                }
                fmd.category = map ? MDStaticUtils.CATEGORY_MAP : MDStaticUtils.CATEGORY_COLLECTION;
                fmd.storeField = new VdsField(owner.newAggregateField(name, holder, 1), map);
            } else {
                fmd.category = MDStaticUtils.CATEGORY_SIMPLE;
                fmd.storeField = new VdsField(TranscriberAdapters.newField(owner, name, type, type.isPrimitive() ? 0 : 1), false);
                ref = false;
            }
            fields.add(fmd);
            if (ref) refs.add(fmd);
        }
        cmd.fields = (FieldMetaData[]) fields.toArray(new FieldMetaData[fields.size()]);
        cmd.refFetchGroup = refs.isEmpty() ? null : (FieldMetaData[]) refs.toArray(new FieldMetaData[refs.size()]);
    }

    /**
     * A field of the owner for an array of the element type: an OID[] for a persistent class.
     */
    private static UserSchemaField newArrayField(UserSchemaClass owner, String name, Class element, ModelMetaData md) {
        ClassMetaData target = md.getClassMetaData(element.getName());
        if (target == null) {
            return TranscriberAdapters.newField(owner, name, Array.newInstance(element, 0).getClass(), 1);
        }
        return owner.newDynamicField(name, target.storeClass, 1, null).setTranscriber(new OIDArrayTranscriber());
    }

    /**
     * The class of the index-th type argument of the field's generic type; Object if it has none.
     */
    private static Class typeArgument(Field f, int index) {
        Type type = f.getGenericType();
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (index < args.length && args[index] instanceof Class) return (Class) args[index];
        }
        return Object.class;
    }
}
