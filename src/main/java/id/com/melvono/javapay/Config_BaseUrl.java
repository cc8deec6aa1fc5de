/*
 * Returns a fixed base address for the API as one string.
 */
package id.com.melvono.javapay;

public class Config_BaseUrl {

    public String Base_Url(){
        return "https://192.168.1.6:212/jp-api/";
    }
}
