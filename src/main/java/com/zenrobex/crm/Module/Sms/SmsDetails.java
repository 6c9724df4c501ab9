/*
 * Mutable holder for an SMS body, its mode and phone entries carrying status codes.
 */
package com.zenrobex.crm.Module.Sms;

public class SmsDetails {
    public String SMSBody;
    public int Mode;
    public Phone[] PhoneList;


    public static class Phone {
        public int Status;
        public String Tel;
        public int customer_code;
        public String error_Code;
        public int end_Status;
    }
}
