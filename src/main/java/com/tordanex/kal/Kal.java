package com.tordanex.kal;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Generated;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.apihint.Internal;

@Entity
public class Kal {
    @Id
    private long id;
    @Index
    private String start;
    private String value;
    private String fvalue;
    private int rate;
    private int used;
    private boolean user;
    private int len;
    private int followCount;

    public Kal(Long id) {
        this.id = id;
    }

    @Generated(1630809008)
    @Internal
    public Kal(long id, String start, String value, String fvalue, int rate,
            int used, boolean user, int len, int followCount) {
        this.id = id;
        this.start = start;
        this.value = value;
        this.fvalue = fvalue;
        this.rate = rate;
        this.used = used;
        this.user = user;
        this.len = len;
        this.followCount = followCount;
    }

    @Generated(1565947286)
    public Kal() {
    }

    public Long getId() {
        return this.id;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFvalue() {
        return this.fvalue;
    }

    public void setFvalue(String fvalue) {
        this.fvalue = fvalue;
    }

    public String getStart() {
        return this.start;
    }

    public void setStart(String start) {
        this.start = start;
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

    public boolean getUser() {
        return this.user;
    }

    public void setUser(boolean user) {
        this.user = user;
    }

    public int getLen() {
        return this.len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setFollowCount(int followCount) {
        this.followCount = followCount;
    }

    public int getFollowCount() {
        return this.followCount;
    }
}
