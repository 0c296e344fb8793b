/*
 * Holds a contact's name and phone number plus a checked flag; two contacts are equal only when
 * both have non-null names and numbers that match, and the flag plays no part.
 */
package cn.eltalix.datarecovery.model;

import java.io.Serializable;

public class Contact implements Serializable{

    private String name;
    private String number;
    private boolean checked = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Contact)) {
            return false;
        }
        Contact contact = (Contact) obj;
        String number = contact.getNumber();
        String name = contact.getName();
        // If either side has a null name or number the result is false, so two separate contacts
        // missing a number never compare equal, though an instance still equals itself through the
        // check above.
        return (number!=null && this.number!=null && name!=null && this.name!=null) &&(number.equals(this.number) && name.equals(this.name));
    }

    @Override
    public int hashCode() {
        // Concatenates name and number; a null field becomes the text null, so equal contacts
        // always hash alike.
        return (name+number).hashCode();
    }

    @Override
    public String toString() {
        return name+":"+number;

    }
}
