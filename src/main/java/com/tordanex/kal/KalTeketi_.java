/*
 * Describes the KalTeketi entity to ObjectBox: its names, entity id 2, its six properties, and the
 * helpers that create cursors and read ids. Static fields initialise in declaration order, so
 * __INSTANCE exists before the Property constants that take it as their owner. MyObjectBox
 * registers __INSTANCE with the store builder, and KalTeketiCursor reads the property ids from
 * here when it writes.
 */
package com.tordanex.kal;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "KalTeketi". Can be used for QueryBuilder and for referencing DB names.
 */
public final class KalTeketi_ implements EntityInfo<KalTeketi> {

    // Leading underscores for static constants to avoid clashes with property names

    public static final String __DB_NAME = "KalTeketi";

    /**
     * Must equal the id given to KalTeketi in the model built by MyObjectBox, where it is also 2.
     */
    public static final int __ENTITY_ID = 2;

    public static final String __ENTITY_NAME = "KalTeketi";

    public static final Class<KalTeketi> __ENTITY_CLASS = KalTeketi.class;

    public static final CursorFactory<KalTeketi> __CURSOR_FACTORY = new KalTeketiCursor.Factory();
    @Internal
    static final KalTeketiIdGetter __ID_GETTER = new KalTeketiIdGetter();

    /**
     * Declared before the properties because each Property constructor below receives it; moving
     * it after them would pass null.
     */
    public final static KalTeketi_ __INSTANCE = new KalTeketi_();

    /**
     * Arguments are ordinal, model property id, Java type and field name. true marks the id
     * property, which is stored under the column name "_id".
     */
    public static final Property id = new Property(__INSTANCE, 0, 1, long.class, "id", true, "_id");

    public static final Property name = new Property(__INSTANCE, 1, 2, String.class, "name");

    public static final Property value = new Property(__INSTANCE, 2, 3, String.class, "value");

    /**
     * fvalue has model id 5 while rate has 4, so ids follow the model in MyObjectBox, not the
     * ordinal. Renumbering them to match field order would point at the wrong stored property.
     */
    public static final Property fvalue = new Property(__INSTANCE, 3, 5, String.class, "fvalue");

    public static final Property rate = new Property(__INSTANCE, 4, 4, int.class, "rate");

    public static final Property used = new Property(__INSTANCE, 5, 6, int.class, "used");

    public static final Property[] __ALL_PROPERTIES = new Property[]{id, name, value, fvalue, rate, used};

    public static final Property __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Class<KalTeketi> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<KalTeketi> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<KalTeketi> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class KalTeketiIdGetter implements IdGetter<KalTeketi> {
        @Override
        public long getId(KalTeketi object) {
            return object.getId();
        }
    }

}
