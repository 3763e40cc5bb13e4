package com.lanvino.common.controller.contacts.ldap

interface ILdapModuleObserver {
    /**
     * ldapList has changed (new directory, new server answer, cleared or failed). Called on the main thread.
     */
    fun onDirectoryListUpdated()
}
