/*
 * Collects SMTP settings and message parts through setters. getProperties turns the host, port and
 * auth flag into a new JavaMail Properties object on each call. The login, addresses, subject and
 * body are read back through getters.
 */
package com.belvevex.network.mail;

import java.util.Properties;

/**
 * SMTP server, login and message for one EmailSender.send call.
 */
public class MailParams {
    private String host;
    private String port;
    /**
     * Defaults to false, so there is no SMTP login unless setAuth(true) is called.
     */
    private boolean auth;
    private String userName;
    private String password;
    private String fromAddress;
    private String toAddress;
    private String subject;
    private String content;

    /**
     * The JavaMail session settings: SMTP host, port and whether to log in.
     */
    public Properties getProperties() {
        // A new object is built on each call, so setter changes made after a call only appear in
        // the next call's result.
        Properties properties = new Properties();
        properties.put("mail.transport.protocol", "smtp");
        // Properties is a Hashtable and rejects null values, so setHost and setPort must run first
        // or put throws NullPointerException.
        properties.put("mail.smtp.host", host);
        properties.put("mail.smtp.port", port);
        // Stored as the text "true" or "false", the string form the mail.smtp.auth key takes.
        properties.put("mail.smtp.auth", auth ? "true" : "false");
        return properties;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
