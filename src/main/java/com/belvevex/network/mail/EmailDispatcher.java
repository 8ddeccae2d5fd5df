/*
 * Sends an email with file attachments on a new background thread, so callers return immediately.
 * It builds `MailParams` from the static `HOST`, `PORT`, credential and recipient fields, which
 * must be set before `send` is called. Authentication is always enabled and the sender address is
 * the user name. The outcome is reported through the event that `EmailSender` posts, not returned
 * here.
 */
package com.belvevex.network.mail;

import java.io.File;
import java.util.List;

public class EmailDispatcher {

    public static String HOST;
    public static String PORT;
    public static String userName;
    public static String password;

    public static String recipient;

    public static void send(final List<File> files, final String title, final String content) {
        final MailParams params = new MailParams();
        params.setHost(HOST);
        params.setPort(PORT);
        params.setAuth(true);
        params.setUserName(userName);
        params.setPassword(password);
        params.setFromAddress(userName);
        params.setToAddress(recipient);
        params.setSubject(title);
        params.setContent(content);
        final EmailSender sender = new EmailSender();
        new Thread(new Runnable() {
            @Override
            public void run() {
                sender.send(params, files);
            }
        }).start();
    }
}
