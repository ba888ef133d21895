/*
 * Fixed path strings, each beginning with a slash, naming the endpoints the client requests.
 */
package se.talromex.isa.client;

public class UrlPaths {
    public static final String version = "/version";
    public static final String region = "/region";
    public static final String patch = "/patch";
    public static final String actions = "/isa";
    public static final String authentication = "/auth";
    public static final String correction = "/correction";
}
