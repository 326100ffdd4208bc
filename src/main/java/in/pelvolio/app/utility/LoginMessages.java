/*
 * Fixed texts for a failed login: the alert title and message.
 */
package in.pelvolio.app.utility;

public class LoginMessages {

    public static String loginErrorTitle = "Login Error!";
    public static String invalidCredentialsMessage = "Invalid Email / Password combination";
}
