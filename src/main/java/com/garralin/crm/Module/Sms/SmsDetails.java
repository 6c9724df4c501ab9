/*
 * Plain data holder for one SMS: a mode, the message body and its recipient phones with status
 * fields.
 */
package com.garralin.crm.Module.Sms;

public class SmsDetails {
    public int Mode;
    public Phone[] PhoneList;
    public String SMSBody;

    public class Phone {
        public int Status;
        public String Tel;
        public int customer_code;
        public String error_Code;
        public int end_Status;
    }
}
