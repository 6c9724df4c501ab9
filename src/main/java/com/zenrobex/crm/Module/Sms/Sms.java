/*
 * Mutable record of one SMS: subject, text, time, mode and customer.
 */
package com.zenrobex.crm.Module.Sms;

public class Sms {

    public int Id;
    public String Subject;
    public String Content;
    public String DateTime;
    public int SmsMode;
    public int IdCustomer;
    public String NameCustomer;
}
