/*
 * Holds the C2D_MESSAGE permission name as a string constant for use in code.
 */
package com.garralin.crm;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zenrobex.crm.permission.C2D_MESSAGE";
    }
}
