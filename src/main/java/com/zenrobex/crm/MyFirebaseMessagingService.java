/*
 * Declares a private notification method with an empty body and a private enum listing six
 * notification modes.
 */
package com.zenrobex.crm;

import java.util.Map;

public class MyFirebaseMessagingService {

    private void sendNotification(Map<String, String> mDataPayload) {
    }

    private enum NotificationMode {
        link(0),
        message(1),
        cartable(2),
        calling(3),
        email(4),
        sms(5);

        NotificationMode(int value) {
        }
    }
}
