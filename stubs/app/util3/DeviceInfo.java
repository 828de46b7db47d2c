/*
 * Stand-in for a helper of the carrier one-key login SDK (its rapid-auth internals, package
 * app.util3 in this project), a vendor AAR that is not served by any Maven repository. Written
 * from the calls in app.util3 only.
 */
package app.util3;

/**
 * One row of device facts sent by the rapid-auth report (CryptoUtils.toJsonDiffArray). Columns
 * 3, 13, 14, 18, 19, 21 and 23 are numbers, the others text.
 */
public class DeviceInfo {
    public String column1;
    public String column2;
    public int column3;
    public String column4;
    public String column5;
    public String column6;
    public String column7;
    public String column8;
    public String column9;
    public String column10;
    public String column11;
    public String column12;
    public int column13;
    public int column14;
    public String column15;
    public String column16;
    public String column17;
    public int column18;
    public int column19;
    public String column20;
    public int column21;
    public String column22;
    public int column23;
    public String column24;
}
