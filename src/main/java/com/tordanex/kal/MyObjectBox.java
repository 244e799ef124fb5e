/*
 * Builds the binary ObjectBox model for the KalTeketi and Kal entities and hands it to a store
 * builder together with their two EntityInfo instances. getModel records, for each entity, its id
 * and uid and its last property id, plus each property's type, id, uid, flags and optional index.
 * builder then attaches the metadata that KalTeketi_ and Kal_ expose. The numeric ids here must
 * agree with those in the underscore classes and in the cursor.
 */
package com.tordanex.kal;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;

public class MyObjectBox {

    public static BoxStoreBuilder builder() {
        // The model bytes give the store its schema. The entity calls then link each stored entity
        // to its Java class and cursor factory.
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(KalTeketi_.__INSTANCE);
        builder.entity(Kal_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();

        ModelBuilder.EntityBuilder entityBuilder;

        // AUTO-GENERATED: apply previous build
        modelBuilder.lastEntityId(2, 7525134623926708068L);
        // Together with lastEntityId(2) above, this records the highest ids in use. Index 2 is
        // KalTeketi's name index and index 1 is Kal's start index.
        modelBuilder.lastIndexId(2, 1249820104608329529L);

        // AUTO-GENERATED: create entity and its properties and indexes
        entityBuilder = modelBuilder.entity("KalTeketi");
        // lastPropertyId is 6, the highest property id of KalTeketi, even though its properties
        // are listed with ids out of order (5 before 4).
        entityBuilder.id(2, 7525134623926708068L).lastPropertyId(6, 7875669752117342842L);
        entityBuilder.property("_id", PropertyType.Long).id(1, 2086140031561338512L).flags(PropertyFlags.ID);
        // INDEXED with index id 2 lets queries that filter on name use an index.
        entityBuilder.property("name", PropertyType.String).id(2, 4418892537756107346L).flags(PropertyFlags.INDEXED).indexId(2, 1249820104608329529L);
        entityBuilder.property("value", PropertyType.String).id(3, 7478895447663989292L);
        entityBuilder.property("fvalue", PropertyType.String).id(5, 322334551853501416L);
        // The int properties carry NOT_NULL because their Java fields are primitives that cannot
        // hold null.
        entityBuilder.property("rate", PropertyType.Int).id(4, 3001412257129000862L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("used", PropertyType.Int).id(6, 7875669752117342842L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();

        // AUTO-GENERATED: create entity and its properties and indexes
        entityBuilder = modelBuilder.entity("Kal");
        // Kal is entity 1, and its last property id 9 matches followCount, the highest one
        // declared below.
        entityBuilder.id(1, 3101399752078394843L).lastPropertyId(9, 7595632925724321445L);
        entityBuilder.property("_id", PropertyType.Long).id(1, 6408575738990093660L).flags(PropertyFlags.ID);
        entityBuilder.property("start", PropertyType.String).id(2, 3182778822522340283L).flags(PropertyFlags.INDEXED).indexId(1, 8892248009964084294L);
        entityBuilder.property("value", PropertyType.String).id(3, 5111433061891231485L);
        entityBuilder.property("fvalue", PropertyType.String).id(4, 980126815476825032L);
        entityBuilder.property("rate", PropertyType.Int).id(5, 7631003588719455622L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("used", PropertyType.Int).id(6, 8405241696653209672L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("user", PropertyType.Bool).id(7, 5016330970303884245L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("len", PropertyType.Int).id(8, 2049379256768942958L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("followCount", PropertyType.Int).id(9, 7595632925724321445L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();

        // Returns the serialized model that builder passes to BoxStoreBuilder.
        return modelBuilder.build();
    }
}
