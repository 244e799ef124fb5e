/*
 * Writes KalTeketi entities into an ObjectBox store through a native cursor. The Factory makes one
 * cursor per transaction, and getId reads the id through the shared getter from KalTeketi_. put
 * gathers the string and int properties by their model property ids, passes them in a single
 * collect call, and copies the id the store returns back onto the entity.
 */
package com.tordanex.kal;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class KalTeketiCursor extends Cursor<KalTeketi> {
    private static final KalTeketi_.KalTeketiIdGetter ID_GETTER = KalTeketi_.__ID_GETTER;

    private static final int __ID_name = KalTeketi_.name.id;
    private static final int __ID_value = KalTeketi_.value.id;
    private static final int __ID_fvalue = KalTeketi_.fvalue.id;
    private static final int __ID_rate = KalTeketi_.rate.id;
    private static final int __ID_used = KalTeketi_.used.id;

    public KalTeketiCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, KalTeketi_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(KalTeketi entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(KalTeketi entity) {
        String name = entity.getName();
        // A null string is passed with property id 0, which marks its slot as unused, so a null
        // name is not written. The value and fvalue lines below follow the same rule.
        int __id2 = name != null ? __ID_name : 0;
        String value = entity.getValue();
        int __id3 = value != null ? __ID_value : 0;
        String fvalue = entity.getFvalue();
        int __id5 = fvalue != null ? __ID_fvalue : 0;

        // FIRST and COMPLETE together tell the store this one call carries the whole object. An
        // entity id of 0 asks the store to assign a new one.
        long __assignedId = collect313311(this.cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __id2, name, __id3,
                value, __id5, fvalue, 0, null, __ID_rate, entity.getRate(),
                __ID_used, entity.getUsed(), 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0);
        // Writing the assigned id back means a later put of the same object updates its row
        // instead of inserting a new one.
        entity.setId(__assignedId);
        return __assignedId;
    }

    @Internal
    static final class Factory implements CursorFactory<KalTeketi> {
        @Override
        public Cursor<KalTeketi> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new KalTeketiCursor(tx, cursor, boxStore);
        }
    }
}
