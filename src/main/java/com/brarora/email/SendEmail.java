/*
 * SendEmail runs one Email's send and turns any exception it throws into a stored string instead
 * of propagating it. The string is the exception's class text, such as "class
 * javax.mail.SendFailedException". success() treats an empty string as success. Nothing clears the
 * string, so one failure makes later calls report failure.
 */
package com.brarora.email;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.mail.MessagingException;
import javax.mail.SendFailedException;

public class SendEmail {
	private Email email = null;
	private String errorMessage = "";
	
	public SendEmail(Email email) {
		this.email = email;
	}
	
	public void send() {
		try {
			email.send();			
		} catch (UnsupportedEncodingException uee) {
			errorMessage = uee.getClass().toString();
			uee.printStackTrace();
		} catch (IOException ioe) {
			errorMessage = ioe.getClass().toString();
			ioe.printStackTrace();
		} catch (SendFailedException sfe) {
			errorMessage = sfe.getClass().toString();
			sfe.printStackTrace();
		} catch (MessagingException me) {
			errorMessage = me.getClass().toString();
			me.printStackTrace();
		}
	}
	
	public boolean success() {
		return errorMessage.equals("");
	}
	
	public String getException() {
		return errorMessage;
	}
}
