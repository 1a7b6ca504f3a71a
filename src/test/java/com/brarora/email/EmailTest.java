/*
 * Tests Email and SendEmail against an in-memory GreenMail SMTP server, which the rule gives a
 * fresh start for each test. Each test inspects the delivered MimeMessages for headers, charset,
 * multipart layout and recipients. The email helper builds a message with CJK sender, subject and
 * body and no charset set. The send helper wraps it in a new SendEmail, whose success and
 * getException report the outcome instead of throwing.
 */
package com.brarora.email;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

public class EmailTest {
	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP);
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void pointAtGreenMail() {
		// Sets the JavaMail SMTP port property once for the class, so that the tests' sends to
		// localhost reach GreenMail's test port.
		System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
	}

	/**
	 * No charset is set here, so the BIG5 assertions below show the default charset.
	 */
	private Email email() {
		Email email = new Email("localhost");
		email.setFrom("me@localhost", "寄件人");
		email.setTo("ann@localhost");
		email.setSubject("測試");
		email.setContent("<p>你好</p>");
		return email;
	}

	/**
	 * A new SendEmail per call lets a test resend the same Email and read that attempt's own
	 * result.
	 */
	private SendEmail send(Email email) {
		SendEmail sender = new SendEmail(email);
		sender.send();
		return sender;
	}

	@Test
	public void sendsHtmlWithNamesAndCharset() throws Exception {
		Email email = email();
		email.setTo("ann@localhost;bob@localhost", "Ann;Bob");
		assertTrue(send(email).success());
		// GreenMail keeps one copy per recipient, so two addresses in the semicolon list give two
		// messages.
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(2, received.length);
		MimeMessage msg = received[0];
		assertEquals("寄件人", ((InternetAddress) msg.getFrom()[0]).getPersonal());
		InternetAddress[] to = (InternetAddress[]) msg.getRecipients(Message.RecipientType.TO);
		assertEquals("Ann", to[0].getPersonal());
		assertEquals("bob@localhost", to[1].getAddress());
		assertEquals("Bob", to[1].getPersonal());
		// The raw header holds a B-encoded word in the default BIG5 charset, while getSubject
		// decodes it back to the original text.
		assertEquals("=?BIG5?B?tPq41Q==?=", msg.getHeader("Subject")[0]);
		assertEquals("測試", msg.getSubject());
		assertTrue(msg.getContentType().startsWith("text/html; charset=BIG5"));
		assertEquals("<p>你好</p>", msg.getContent());
		assertEquals("GenesisMailer V1.8", msg.getHeader("X-Mailer")[0]);

		greenMail.purgeEmailFromAllMailboxes();
		email.setCharset("UTF-8");
		// One address with two names still yields one message, named Ann, so the extra name is
		// ignored.
		email.setTo("ann@localhost", "Ann;Bob");
		assertTrue(send(email).success());
		received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		msg = received[0];
		assertEquals("Ann", ((InternetAddress) msg.getRecipients(Message.RecipientType.TO)[0]).getPersonal());
		assertTrue(msg.getHeader("Subject")[0].startsWith("=?UTF-8?"));
		assertTrue(msg.getContentType().startsWith("text/html; charset=UTF-8"));
	}

	@Test
	public void sendsCcAndBlindBcc() throws Exception {
		Email email = email();
		email.setCc("cy@localhost", "Cy");
		email.setBcc("dee@localhost");
		// These blank calls must leave the earlier Cc and Bcc in place, because three deliveries
		// are expected: ann, cy and dee.
		email.setCc(" ");
		email.setBcc("", " ");
		assertTrue(send(email).success());
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(3, received.length);
		// Every copy, including dee's, shows the Cc header but never a Bcc header.
		for (MimeMessage msg : received) {
			assertEquals("Cy <cy@localhost>", msg.getHeader("Cc")[0]);
			assertNull(msg.getHeader("Bcc"));
		}
	}

	@Test
	public void attachesFileAfterHtmlBody() throws Exception {
		File file = folder.newFile("report.txt");
		Files.write(file.toPath(), "line one".getBytes("US-ASCII"));
		Email email = email();
		email.setAttach(file.getPath());
		assertTrue(send(email).success());
		// With an attachment the content becomes multipart, with the HTML body first and then the
		// file under its base name.
		MimeMultipart mp = (MimeMultipart) greenMail.getReceivedMessages()[0].getContent();
		assertEquals(2, mp.getCount());
		assertTrue(mp.getBodyPart(0).getContentType().startsWith("text/html; charset=BIG5"));
		assertEquals("<p>你好</p>", mp.getBodyPart(0).getContent());
		assertEquals("report.txt", mp.getBodyPart(1).getFileName());
		assertEquals("line one", mp.getBodyPart(1).getContent());
	}

	@Test
	public void logsInWithPasswordSetAfterAuth() throws Exception {
		greenMail.setUser("me@localhost", "me", "secret");
		Email email = email();
		email.setAuth("me", "wrong");
		SendEmail refused = send(email);
		// The wrong password is refused and nothing is delivered.
		assertFalse(refused.success());
		assertEquals("class javax.mail.AuthenticationFailedException", refused.getException());
		assertEquals(0, greenMail.getReceivedMessages().length);

		// Only the password changes on the same Email; the user given to setAuth is kept, and
		// login now succeeds.
		email.setPassword("secret");
		assertTrue(send(email).success());
		assertEquals(1, greenMail.getReceivedMessages().length);
	}

	@Test
	public void sendEmailReportsFailureInsteadOfThrowing() {
		Email email = email();
		email.setAttach(new File(folder.getRoot(), "missing.txt").getPath());
		SendEmail sender = send(email);
		assertFalse(sender.success());
		// getException gives the exception's class in Class.toString form, and a missing
		// attachment file shows up as MessagingException.
		assertEquals("class javax.mail.MessagingException", sender.getException());

		email = email();
		// An empty To list fails with SendFailedException, and nothing is delivered.
		email.setTo("");
		sender = send(email);
		assertFalse(sender.success());
		assertEquals("class javax.mail.SendFailedException", sender.getException());
		assertEquals(0, greenMail.getReceivedMessages().length);
	}
}
