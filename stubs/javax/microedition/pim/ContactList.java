/*
 * Stand-in for the phone's JSR-75 PIM API: javax.microedition.pim.ContactList, a PIMList whose
 * items are Contacts. See PIM.java for where the data comes from.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
