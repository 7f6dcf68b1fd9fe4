package com.minonix.authorManager;

/**
 * One VCC CRM field of a contact: its id, name and value.
 */
public class ContactField {
	private final String fieldId;
	private final String fieldName;
	private final String fieldValue;

	/**
	 * Values are stored as given, nulls included, and cannot change afterwards.
	 */
	public ContactField(String fieldId, String fieldName, String fieldValue) {
		this.fieldId = fieldId;
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldValue() {
		return fieldValue;
	}
}
