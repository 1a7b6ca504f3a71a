/*
 * Builds an HTML email to two localhost recipients with matching display names, sends it with
 * debug output, then prints success and any recorded exception.
 */
import com.brarora.email.Email;
import com.brarora.email.SendEmail;

public class SendExample {
	public static void main(String[] args) {
		Email email = new Email("localhost");
		email.setFrom("me@localhost", "Me");
		email.setTo("ann@localhost;bob@localhost", "Ann;Bob");
		email.setSubject("Hello");
		email.setContent("<h1>Hello</h1>");
		email.setDebug(true);
		SendEmail sender = new SendEmail(email);
		sender.send();
		System.out.println("success: " + sender.success() + " " + sender.getException());
	}
}
