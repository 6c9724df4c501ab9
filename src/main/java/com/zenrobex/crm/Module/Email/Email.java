/*
 * Plain holder of an email's settings and recipient rows, with package-private fields and no
 * methods, so same-package code reads and writes them directly.
 */
package com.zenrobex.crm.Module.Email;

import java.util.List;

public class Email {
    String type;
    String sender;
    String senderName;
    String groupSender;
    String subject;
    String signature;
    String template;
    String flowForms;
    String schedule;
    String send_time;
    String attach;
    String body;
    String templateText;
    String saveSend;
    Boolean confirm;
    List<String[]> emails;
    Boolean response;
    Boolean editorChange;
}
