package com.lenovo.leos.cloud.sync.row.contact.icc.entity;

import android.text.TextUtils;

/**
 * One entry of the SIM phone book. Two entries are equal when name, numbers and emails match; the
 * SIM index is left out, so the same entry read from two SIM URIs counts once.
 */
public class IccContact {
    private String name;
    private String number;
    private String number2;
    private String emails;
    private int index;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber2() {
        return number2;
    }

    public void setNumber2(String number2) {
        this.number2 = number2;
    }

    public String getEmails() {
        return emails;
    }

    public void setEmails(String emails) {
        this.emails = emails;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IccContact)) return false;
        IccContact other = (IccContact) o;
        return TextUtils.equals(name, other.name) && TextUtils.equals(number, other.number)
                && TextUtils.equals(number2, other.number2) && TextUtils.equals(emails, other.emails);
    }

    @Override
    public int hashCode() {
        return (name + "|" + number + "|" + number2 + "|" + emails).hashCode();
    }

    @Override
    public String toString() {
        return "IccContact [index=" + index + ", name=" + name + ", number=" + number
                + ", number2=" + number2 + ", emails=" + emails + "]";
    }
}
