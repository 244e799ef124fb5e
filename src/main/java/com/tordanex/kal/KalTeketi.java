/*
 * ObjectBox entity for one follow-word record: name is indexed for lookups, and value and fvalue
 * hold the following word and its starter fidels. The text fields are fixed at construction, while
 * rate and used have setters so their counters can change and be stored again.
 */
package com.tordanex.kal;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;

/**
 * A word that follows another: name is the word (or the words joined) before it, value the
 * following word, fvalue its starter fidels.
 */
@Entity
public class KalTeketi {
    /**
     * ObjectBox treats 0 as a new object and assigns the id on put; setId lets it write that id
     * back.
     */
    @Id
    private long id;
    /**
     * Indexed so that queries on name need not scan every record.
     */
    @Index
    private String name;
    private String value;
    private String fvalue;
    private int rate;
    private int used;

    public KalTeketi(long id, String name, String value, String fvalue, int rate, int used) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.fvalue = fvalue;
        this.rate = rate;
        this.used = used;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public String getFvalue() {
        return this.fvalue;
    }

    public int getRate() {
        return this.rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getUsed() {
        return this.used;
    }

    public void setUsed(int used) {
        this.used = used;
    }
}
