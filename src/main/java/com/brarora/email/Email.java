/*
 * Email builds one HTML mail message with JavaMail and sends it over SMTP. The setters only store
 * sender, recipient, subject, body, attachment path and credential strings in fields. send() reads
 * them all at once to configure a session and assemble a MimeMessage. Address and name lists are
 * comma or semicolon separated strings, paired by position. Fields keep their values after
 * sending, so one instance can be adjusted and sent again.
 */
package com.brarora.email;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Email {
	private String BIG5 = "BIG5";
	/**
	 * The charset applies to the HTML body content type, the encoded personal names and the
	 * subject.
	 */
	private String charset = BIG5;
	private String mailer = "GenesisMailer V1.8";
	private String smtphost = "";
	private String froms = "";
	private String fromnames = "";
	private String tos = "";
	private String tonames = "";
	private String ccs = "";
	private String ccnames = "";
	private String bccs = "";
	private String bccnames = "";
	private String subject = "";
	private String content = "";
	private String attach = "";
	private boolean auth = false;
	private String user = "";
	private String pswd = "";
	private boolean debug = false;
	
	public Email() {
	}
	
	public Email(String server) {
		smtphost = server;
	}
	
	public void setCharset(String charset) {
		this.charset = charset;
	}
	
	public void setFrom(String address, String name) {
		froms = address;
		fromnames = name;
	}
	
	public void setSmtpHost(String address) {
		smtphost = address;
	}
	
	public void setTo(String address, String name) {
		tos = address;
		tonames = name;
	}
	
	public void setTo(String address) {
		setTo(address, "");
	}
	
	/**
	 * An input made only of spaces is ignored, so the earlier value stays; setCc("  ", "Bob")
	 * keeps the old ccs and sets only ccnames.
	 */
	public void setCc(String address, String name) {
		if (!address.replaceAll(" ", "").equals(""))
			ccs = address;
		if (!name.replaceAll(" ", "").equals(""))
			ccnames = name;
	}
	
	public void setCc(String address) {
		if (!address.replaceAll(" ", "").equals(""))
			setCc(address, "");
	}
	
	public void setBcc(String address, String name) {
		if (!address.replaceAll(" ", "").equals(""))
			bccs = address;
		if (!name.replaceAll(" ", "").equals(""))
			bccnames = name;
	}
	
	public void setBcc(String address) {
		if (!address.replaceAll(" ", "").equals(""))
			setBcc(address, "");
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public void setAttach(String filename) {
		this.attach = filename;
	}
	
	public void setDebug(boolean flag) {
		debug = flag;
	}
	
	/**
	 * auth turns true only when both values are non-empty, and nothing here sets it back to false;
	 * setUser and setPassword change the credentials without touching auth.
	 */
	public void setAuth(String username, String password) {
		user = username;
		pswd = password;
		if (user != null && !user.equals("") && pswd != null && !pswd.equals(""))
			auth = true;
	}
	
	public void setUser(String username) {
		user = username;
	}
	
	public void setPassword(String password) {
		pswd = password;
	}
	
	/**
	 * Semicolons are accepted as separators alongside commas. Names pair with addresses by
	 * position, so "a@x;b@x" with "Ann" sets only the first personal name.
	 */
	private InternetAddress[] parse(String adds, String names) throws AddressException, UnsupportedEncodingException {
		// A blank list parses to an empty array, so no recipient of that kind is set.
		InternetAddress[] ias = InternetAddress.parse(adds.replaceAll(";", ","));
		// An empty names string splits into one empty string, so the first address gets an empty
		// personal name.
		String[] addnames = names.replaceAll(";", ",").split(",");
		for (int i = 0; i < addnames.length && i < ias.length; i++) {
			ias[i].setPersonal(addnames[i], charset);
		}
		return ias;
	}
	
	public void send() throws AddressException, UnsupportedEncodingException, MessagingException, IOException {
		// These are the JVM-wide system properties, so the host values written below persist for
		// any later session in the process.
		Properties props = System.getProperties();
		if (smtphost != null && !smtphost.equals("")) {
			props.put("mail.smtp.host", smtphost);
			// The SMTP host value is reused as the local name given in the server greeting.
			props.put("mail.smtp.localhost", smtphost);
		}
		
	    // The value is the text "true" or "false" taken from the auth flag.
	    props.put("mail.smtp.auth", String.valueOf(auth));
		Authenticator authenticator = (auth ? new SMTPAuthenticator() : null);
		Session session = Session.getInstance(props, authenticator);

		session.setDebug(debug);

		MimeMessage msg = new MimeMessage(session);
		
		msg.addFrom(parse(froms, fromnames));
		msg.setRecipients(Message.RecipientType.TO, parse(tos, tonames));
		// CC and BCC headers are added only when their address strings are non-empty, which the
		// blank-ignoring setters help ensure.
		if (!ccs.equals(""))
			msg.setRecipients(Message.RecipientType.CC, parse(ccs, ccnames));
		if (!bccs.equals(""))
			msg.setRecipients(Message.RecipientType.BCC, parse(bccs, bccnames));
		
		// With an attachment, the message becomes a two-part multipart: the HTML text first, then
		// the file read from the given path.
		if (attach != null && !attach.equals("")) {
			// type 1 body message text
			MimeBodyPart bp1 = new MimeBodyPart();
			bp1.setContent(content, "text/html; charset=" + charset);
			// type 2 body attach file
			MimeBodyPart bp2 = new MimeBodyPart();
			// A path that cannot be read raises an IOException from this call.
			bp2.attachFile(attach);
			MimeMultipart mp = new MimeMultipart();
			mp.addBodyPart(bp1);
			mp.addBodyPart(bp2);
			msg.setContent(mp);
		} else {
			msg.setContent(content, "text/html; charset=" + charset);
		}
		msg.setHeader("X-Mailer", mailer);
		msg.setSentDate(new Date());
		msg.setSubject(subject, charset);

		Transport.send(msg);		
	}
	
    /**
     * The credentials are read from the outer fields when the session asks for them, not copied
     * when the authenticator is created.
     */
    private class SMTPAuthenticator extends Authenticator {
        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(user, pswd);
        }
    }
}
