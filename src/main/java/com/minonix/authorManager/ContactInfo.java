/*
 * Collects a contact's fields and turns them into a Solr parent document with one child account
 * document. addInfoToContact stores each field under its id and records its name in a second map.
 * getSolrInputDocument writes every stored field, then adds default values for a fixed set of
 * mandatory field names that were never added.
 */
package com.minonix.authorManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.solr.common.SolrInputDocument;

public class ContactInfo {
    /**
     * Starts at -1 so that getSolrInputDocument can tell when the id is unset; any negative value
     * is replaced by the id passed there.
     */
    long contactId = -1;
    /**
     * Maps field id to field; adding a field with an id already present replaces the earlier
     * field.
     */
    private ConcurrentMap<String, ContactField> contactInfo = new ConcurrentHashMap<String, ContactField>();
    /**
     * Set of added field names (key and value are the same string), used only by
     * checkMandatoryField.
     */
    private ConcurrentMap<String, String> checkingList = new ConcurrentHashMap<String, String>();


    public ContactInfo(long contactId) {
        super();
        this.contactId = contactId;
    }

    /**
     * If any argument is null, the call is ignored and nothing is stored.
     */
    public void addInfoToContact(String fieldId , String fieldName, String fieldValue) {
        if (fieldId == null || fieldName == null || fieldValue == null)
            return;
        ContactField lvContact = new ContactField(fieldId, fieldName, fieldValue);
        contactInfo.put(fieldId, lvContact);
        checkingList.put(fieldName, fieldName);
    }

    public ConcurrentMap<String, ContactField> getContactInfo() {
        return contactInfo;
    }

    /**
     * Writes tenant_Id, id and objtype, then for each stored field writes the value under the
     * field name and its id under "FIELD_NAME_ID_" + name. For example, name "city" with id "7"
     * gives city=value and FIELD_NAME_ID_city="7". Returns null if any step throws.
     */
    public SolrInputDocument getSolrInputDocument(long contactId, long tenantId) {
        SolrInputDocument entitySolrDocument = new SolrInputDocument();
        SolrInputDocument account = new SolrInputDocument();

        if (this.contactId < 0)  this.contactId = contactId;

        try {
            entitySolrDocument.addField("tenant_Id", tenantId);
            entitySolrDocument.addField("id", this.contactId);
            entitySolrDocument.addField("objtype", "author");

            for ( Map.Entry<String, ContactField> entry : contactInfo.entrySet() ) {
                String fieldId = entry.getKey ();
                ContactField field = entry.getValue ();

                if ( fieldId == null ) continue;
                String fieldName =  field.getFieldName();


                entitySolrDocument.addField(fieldName, field.getFieldValue());
                entitySolrDocument.addField ( "FIELD_NAME_ID_" + fieldName, fieldId );
            }

            // Mandatory fields (Email, Score, Gender, etc.)
            String fieldName = SOLRAuthorRequests.getEmailFieldByDomainId ( String.valueOf ( tenantId) );
            // Each mandatory field that was never added gets an empty or zero value and a fixed
            // field id, so every author document carries these names.
            if ( checkMandatoryField  ( fieldName ) == false  ) {
                entitySolrDocument.addField ( fieldName, "" );
                entitySolrDocument.addField ( "FIELD_NAME_ID_" + fieldName, "113" );
            }

            //------------------------------------------
            // Add score information
            //------------------------------------------
            fieldName = "influence_score";
            if ( checkMandatoryField ( fieldName ) == false ) {
                entitySolrDocument.addField ( fieldName, 0 );
                entitySolrDocument.addField ( "FIELD_NAME_ID_" + fieldName, "114" );
            }

            fieldName = "spam_score";
            if ( checkMandatoryField ( fieldName ) == false ) {
                entitySolrDocument.addField ( fieldName, 0 );
                entitySolrDocument.addField ( "FIELD_NAME_ID_" + fieldName, "115" );
            }

            fieldName = "enterprise_score";
            if ( checkMandatoryField ( fieldName ) == false ) {
                entitySolrDocument.addField ( fieldName, 0 );
                entitySolrDocument.addField ( "FIELD_NAME_ID_" + fieldName, "116" );
            }

            fieldName = "gender";
            if ( checkMandatoryField ( fieldName ) == false ) {
                entitySolrDocument.addField ( fieldName, 0 );
                entitySolrDocument.addField ( "FIELD_NAME_ID_" + fieldName, "117" );
            }


            fieldName = "birthday";
            if ( checkMandatoryField ( fieldName ) == false ) {
                entitySolrDocument.addField ( fieldName, "" );
                entitySolrDocument.addField ( "FIELD_NAME_ID_" + fieldName, "118" );
            }

            fieldName = "timezone";
            if ( checkMandatoryField ( fieldName ) == false ) {
                entitySolrDocument.addField ( fieldName, "" );
                entitySolrDocument.addField ( "FIELD_NAME_ID_" + fieldName, "119" );
            }


            //------------------------------------------
            // Bio
            //-------------------------------------------
            fieldName = "bio";
            if ( checkMandatoryField ( fieldName ) == false ) {
                entitySolrDocument.addField ( fieldName, "" );
                entitySolrDocument.addField ( "FIELD_NAME_ID_" + fieldName, "120" );
            }

            //------------------------------------------
            // Image URL
            //-------------------------------------------
            fieldName = "avatar";
            if ( checkMandatoryField ( fieldName ) == false ) {
                entitySolrDocument.addField ( fieldName, "" );
                entitySolrDocument.addField ( "FIELD_NAME_ID_" + fieldName, "121" );
            }

            // There is always only one child account by contact
            account.addField("id", this.contactId + ".0");
            account.addField("objtype", "account");

            account.addField("type", "None");

            entitySolrDocument.addChildDocument(account);
            return entitySolrDocument;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scans the stored fields and compares names ignoring case, unlike checkMandatoryField, which
     * needs an exact match.
     */
    public boolean checkMandatoryFieldOnMainList ( String fieldName ) {

        for ( Map.Entry<String, ContactField> entry : contactInfo.entrySet() ) {
            ContactField field = entry.getValue ();

            if (fieldName.equalsIgnoreCase(field.getFieldName()))
                return true;
        }

        return false;
    }

    /**
     * Exact, case-sensitive lookup against the names recorded by addInfoToContact.
     */
    private boolean checkMandatoryField ( String fieldName ) {

        if ( checkingList.containsKey ( fieldName ) ) return true;

        return false;
    }
}
