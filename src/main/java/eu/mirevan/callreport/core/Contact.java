/*
 * Pairs a display name with one phone number. Both are fixed at construction, and the name is null
 * when searchPhone finds no contact for the number's id.
 */
package eu.mirevan.callreport.core;

class Contact {
    private String name;
    private String phone;

    Contact(String name, String phone) {
        setName(name);
        setPhone(phone);
    }

    public String getName() {
        return name;
    }

    private void setName(String value) {
        name = value;
    }

    String getPhone() {
        return phone;
    }

    private void setPhone(String value) {
        phone = value;
    }
}
