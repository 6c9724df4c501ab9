/*
 * Plain field holder for an email's content, sender details, scheduling and confirmation flags,
 * template data and recipients, with each recipient kept as a string array.
 */
package com.garralin.crm.Module.Email;

import java.util.List;

public class Email {
    String   subject;
    String   body;
    String   send_time;
    String   schedule;
    Boolean   confirm;
    Boolean   response;
    Boolean   editorChange;
    String   flowForms;
    String   senderName;
    String   sender;
    String   groupSender;
    String   attach;
    String   type;
    String   signature;
    String   template;
    List<String[]>   emails;
    String templateText;
    String   saveSend;


}
