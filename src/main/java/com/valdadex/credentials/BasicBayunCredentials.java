/*
 * Holds the five values a caller supplies to sign in to the key server: app id, company name,
 * employee id, password and app secret. They are set once in the constructor and can be read
 * either through the public final fields or through the matching getters.
 */
package com.valdadex.credentials;

public class BasicBayunCredentials {

    public final String appId;
    public final String companyName;
    public final String employeeId;
    public final String password;
    public final String appSecret;

    public BasicBayunCredentials(String appId, String companyName, String employeeId, String password, String appSecret) {
        this.appId = appId;
        this.companyName = companyName;
        this.employeeId = employeeId;
        this.password = password;
        this.appSecret = appSecret;
    }

    public String getAppId() {
        return appId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public String getPassword() {
        return password;
    }

    public String getAppSecret() {
        return appSecret;
    }
}
