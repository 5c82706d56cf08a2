package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;

import java.util.HashMap;
import java.util.Map;

/**
 * The adapters by the Java types they support, through which the user fields of those types are
 * made.
 */
public final class TranscriberAdapters {

    private static final String LOGNAME = TranscriberAdapters.class.getName();

    /** The TranscriberAdapter of each supported type. */
    private static final Map ADAPTERS = new HashMap();

    static {
        TranscriberAdapter[] adapters = {
            new BooleanAdapter(), new ByteAdapter(PrimitiveSchemaClass.O_1B), new ShortAdapter(PrimitiveSchemaClass.O_2B),
            new CharacterAdapter(), new IntegerAdapter(PrimitiveSchemaClass.O_4B), new LongAdapter(PrimitiveSchemaClass.O_8B),
            new FloatAdapter(), new DoubleAdapter(), new StringAdapter(), new DateAdapter(), new BigDecimalAdapter(),
            new BigIntegerAdapter(), new LocaleAdapter()
        };
        for (int i = 0; i < adapters.length; i++) {
            Class[] types = adapters[i].getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                ADAPTERS.put(types[j], adapters[i]);
            }
        }
    }

    private TranscriberAdapters() {
    }

    /**
     * A field of the owner for values of the type, made by the type's adapter; an enum type is
     * stored as the names of its constants. Bit 1 of nulls asks for a #null field, bit 2 for a
     * #nulls field of the elements, bit 4 lets the default value stand for null.
     *
     * @throws TranscriberException if no adapter supports the type
     */
    public static synchronized UserSchemaField newField(UserSchemaClass owner, String name, Class type, int nulls) {
        if (type.isEnum()) {
            UserSchemaField field = owner.newDynamicField(name, PrimitiveSchemaClass.CHAR, nulls & ~2, "utf-8");
            return field.setTranscriber(new EnumTranscriber(type, field.getSyntheticField(1) != null, (nulls & 4) != 0));
        }
        TranscriberAdapter adapter = (TranscriberAdapter) ADAPTERS.get(type);
        if (adapter == null) {
            throw PackageHelper.logException(LOGNAME, "newField", new TranscriberException(
                    "UNSUPPORTED_TYPE", new Object[] {type.getName()}));
        }
        return adapter.newField(owner, name, type, nulls);
    }
}
