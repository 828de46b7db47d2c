/*
 * A subclass that adds nothing to PayResponse, so it carries exactly the same fields and setters.
 */
package model;

/**
 * The same third-party account data as {@link PayResponse}, under the name the phone quick login
 * uses; UserInfo.setLoginTypeInfo stores it where setPayInfo does.
 */
public class LoginTypeInfo extends PayResponse {

    public LoginTypeInfo() {
    }
}
