/*
 * Writes Kal entities through ObjectBox by handing each property's id and value to the native
 * collect call, then stores the assigned id back on the entity. Property ids are read from the
 * Kal_ metadata once, when the class loads. The nested Factory lets a transaction create a
 * KalCursor around its native cursor handle.
 */
package com.tordanex.kal;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class KalCursor extends Cursor<Kal> {
    private final static Kal_.KalIdGetter ID_GETTER = Kal_.__ID_GETTER;
    /**
     * Held in static fields so that each put reuses them instead of looking them up again.
     */
    private final static int __ID_start = Kal_.start.id;
private final static int __ID_value = Kal_.value.id;
private final static int __ID_fvalue = Kal_.fvalue.id;
private final static int __ID_rate = Kal_.rate.id;
private final static int __ID_used = Kal_.used.id;
private final static int __ID_user = Kal_.user.id;
private final static int __ID_len = Kal_.len.id;
private final static int __ID_followCount = Kal_.followCount.id;

    public KalCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Kal_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Kal entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(Kal entity) {

        String start = entity.getStart();
        // A property id of 0 marks the slot as empty, so a null string is skipped rather than
        // written.
        int __id2 = start != null ? __ID_start : 0;
        String value = entity.getValue();
        int __id3 = value != null ? __ID_value : 0;
        String fvalue = entity.getFvalue();
        int __id4 = fvalue != null ? __ID_fvalue : 0;

        // Slots given id 0 with a null or 0 value are unused, and the boolean user is passed as 1
        // or 0.
        long __assignedId = collect313311(cursor, entity.getId(), 3, __id2, start, __id3, value, __id4, fvalue, 0, null, __ID_rate, entity.getRate(), __ID_used, entity.getUsed(), __ID_len, entity.getLen(), __ID_followCount, entity.getFollowCount(), __ID_user, entity.getUser() ? 1 : 0, 0, 0, 0, 0, 0, 0);
        // Writing the id back means an entity put with id 0 afterwards carries the id the store
        // assigned to it.
        entity.setId(__assignedId);
        return __assignedId;
    }

    @Internal
    static final class Factory implements CursorFactory<Kal> {
        @Override
        public Cursor<Kal> createCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
            return new KalCursor(tx, cursor, boxStoreForEntities);
        }
    }
}
