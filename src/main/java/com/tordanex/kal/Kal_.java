/*
 * Describes the Kal entity to ObjectBox: its names, entity id 1, its nine properties, its cursor
 * factory and its id getter. Static fields initialise in declaration order, so __INSTANCE is built
 * before the Property constants that take it as their owner. MyObjectBox registers __INSTANCE with
 * its store builder. Queries can use the Property constants to refer to stored fields.
 */
package com.tordanex.kal;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Kal". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Kal_ implements EntityInfo<Kal> {

    // Leading underscores for static constants to avoid clashes with property names

    public static final String __DB_NAME = "Kal";

    /**
     * Must equal the id given to Kal in the model built by MyObjectBox, which is 1.
     */
    public static final int __ENTITY_ID = 1;

    public static final String __ENTITY_NAME = "Kal";

    public static final Class<Kal> __ENTITY_CLASS = Kal.class;

    public static final CursorFactory<Kal> __CURSOR_FACTORY = new KalCursor.Factory();
    @Internal
    static final KalIdGetter __ID_GETTER = new KalIdGetter();

    /**
     * Declared ahead of the properties because each Property constructor below receives it as its
     * owning entity.
     */
    public final static Kal_ __INSTANCE = new Kal_();

    /**
     * Arguments are ordinal, model property id, Java type and field name. true marks the id
     * property, stored as "_id".
     */
    public static final Property id = new Property(__INSTANCE, 0, 1, long.class, "id", true, "_id");

    public static final Property start = new Property(__INSTANCE, 1, 2, String.class, "start");

    public static final Property value = new Property(__INSTANCE, 2, 3, String.class, "value");

    public static final Property fvalue = new Property(__INSTANCE, 3, 4, String.class, "fvalue");

    public static final Property rate = new Property(__INSTANCE, 4, 5, int.class, "rate");

    public static final Property used = new Property(__INSTANCE, 5, 6, int.class, "used");

    /**
     * The only boolean property. The model in MyObjectBox declares it as Bool and NOT_NULL.
     */
    public static final Property user = new Property(__INSTANCE, 6, 7, boolean.class, "user");

    public static final Property len = new Property(__INSTANCE, 7, 8, int.class, "len");

    public static final Property followCount = new Property(__INSTANCE, 8, 9, int.class, "followCount");

    /**
     * The array order follows the ordinals 0 to 8. For Kal these also match model ids 1 to 9 minus
     * one.
     */
    public static final Property[] __ALL_PROPERTIES = new Property[]{id, start, value, fvalue, rate, used, user, len, followCount};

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
    public Class<Kal> getEntityClass() {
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
    public IdGetter<Kal> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Kal> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class KalIdGetter implements IdGetter<Kal> {
        @Override
        public long getId(Kal object) {
            return object.getId();
        }
    }

}
