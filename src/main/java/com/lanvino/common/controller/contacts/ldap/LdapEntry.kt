package com.lanvino.common.controller.contacts.ldap

/**
 * A person of the LDAP directory; empty strings for attributes it does not have.
 */
data class LdapEntry(val dn: String, val name: String, val phone: String, val email: String)
