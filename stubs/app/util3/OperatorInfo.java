/*
 * Stand-in for a helper of the carrier one-key login SDK (its rapid-auth internals, package
 * app.util3 in this project), a vendor AAR that is not served by any Maven repository. Written
 * from the calls in app.util3 only.
 */
package app.util3;

/**
 * One row of carrier facts sent by the rapid-auth report (CryptoUtils.toJsonArray).
 */
public class OperatorInfo {
    public String column1;
    public String column2;
    public String column3;
    public String column4;
    public String column5;
}
