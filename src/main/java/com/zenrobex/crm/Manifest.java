package com.zenrobex.crm;

public final class Manifest {
    public static final class permission {
        /**
         * The permission name is prefixed with this app's package, com.zenrobex.crm.
         */
        public static final String C2D_MESSAGE="com.zenrobex.crm.permission.C2D_MESSAGE";
    };
};
