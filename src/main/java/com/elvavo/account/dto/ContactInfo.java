/*
 * An empty class with no fields or methods, so it holds no contact data.
 */
package com.elvavo.account.dto;

public class ContactInfo {

}
