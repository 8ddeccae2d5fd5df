/*
 * Builds a JavaMail MIME multipart message with an HTML body plus file attachments and sends it
 * synchronously. The result is posted as a `SelectedState` event: true on success, false on a
 * `MessagingException`. Callers on other threads learn the outcome from that event rather than
 * from the return value.
 */
package com.belvevex.network.mail;

import com.belvevex.network.event.SelectedState;
import com.belvevex.network.util.LogUtils;

import java.io.File;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.greenrobot.eventbus.EventBus;

public class EmailSender {

    /**
     * Blocks for the whole network send, so it must run off the UI thread, as `EmailDispatcher`
     * does. The boolean return mirrors the posted event.
     */
    public boolean send(final MailParams params, List<File> bitmaps) {
        Message message = buildMessage(params, bitmaps);
        try {
            Transport.send(message);
            EventBus.getDefault().post(new SelectedState(true));
            return true;
        } catch (MessagingException e) {
            e.printStackTrace();
            LogUtils.error(e.toString());
            EventBus.getDefault().post(new SelectedState(false));
            return false;
        }
    }

    /**
     * Any exception while building is logged and swallowed. The caller may then receive a partly
     * built message, or null if the session or `MimeMessage` could not be created.
     */
    private Message buildMessage(final MailParams params, List<File> files) {
        Properties props = params.getProperties();
        MimeMessage message = null;
        try {
            // The authenticator supplies the stored user name and password whenever the session
            // asks for credentials during send.
            Session sendMailSession = Session.getInstance(props, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(params.getUserName(), params.getPassword());
                }
            });
            message = new MimeMessage(sendMailSession);

            message.setFrom(new InternetAddress(params.getFromAddress()));

            InternetAddress to = new InternetAddress(params.getToAddress());
            message.setRecipient(Message.RecipientType.TO, to);

            message.setSubject(params.getSubject());

            MimeBodyPart mt = new MimeBodyPart();
            mt.setContent(params.getContent(), "text/html;charset=UTF-8");

            MimeMultipart mp = new MimeMultipart();
            mp.addBodyPart(mt);

            // Attachments are renamed by index regardless of their real names, so three files
            // become image0.jpg, image1.jpg and image2.jpg.
            for (int i = 0; i < files.size(); i++) {
                MimeBodyPart attach = new MimeBodyPart();
                FileDataSource fileDataSource = new FileDataSource(files.get(i));
                attach.setDataHandler(new DataHandler(fileDataSource));
                attach.setFileName("image" + i + ".jpg");
                mp.addBodyPart(attach);
            }

            // The "mixed" subtype marks the HTML body and the attachments as independent parts.
            mp.setSubType("mixed");
            message.setContent(mp);
            // Updates derived headers such as Content-Type before the message is handed to
            // `Transport`.
            message.saveChanges();
        } catch (Exception e) {
            LogUtils.error("create email fail");
            e.printStackTrace();
        }
        return message;
    }
}
