/*
 * Exposes the custom database-access permission name as a string constant for code.
 */
package com.fensafen.dcloud.decomessage;

public final class Manifest {
    public static final class permission {
        public static final String ACCESS_DATABASE="com.fensafen.dcloud.decomessage.sms.provider.SMSContentProvider.permission.ACCESS_DATABASE";
    }
}
