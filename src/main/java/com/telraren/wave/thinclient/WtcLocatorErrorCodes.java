package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.util.WtcString;

/**
 * error codes returned by Wtc locator.
 */
public class WtcLocatorErrorCodes
{
    //---
    // success
    //---
    public static final int OK                          = 0;   // all is well

    /**
     * isError treats every nonzero value as an error, including codes not listed here.
     */
    public static final int ActionNotSupported          = 1;   // action is not supported by the stack (request/response)
    public static final int NoProxyFound                = 2;   // no compatible proxy was located
    public static final int UnsupportedPackageCode      = 3;   // the package code is unknown
    

    //---
    // determine if the value is success; success is when the value == OK
    //---
    public static boolean isOK(int errorCode)
    {
        // Only OK (0) counts as success.
        return (errorCode == OK);
    }


    // ------------------------------------------------------------------------------------------------------------
    //---
    // determine if the value is failure; failure is when the value != OK
    //---
    public static boolean isError(int errorCode)
    {
        return (errorCode != OK);
    }


    // ------------------------------------------------------------------------------------------------------------
    //---
    // this is a utility method that converts the err enum to a string that can be used in log messages
    //---
    public static String getName(int code)
    {
        String name = "?";

        switch (code)
        {
            case OK                                 : name = "OK"; break;

            case ActionNotSupported                 : name = "Action Not Supported"; break;
            case NoProxyFound                       : name = "No Proxy Found"; break;
            case UnsupportedPackageCode             : name = "Unsupported Package Code"; break;

            // Codes without a name, including values not listed above, come back as "?" rather
            // than throwing.
            default                                 : name = "?"; break;
        }
        
        return name;
    }


    // ------------------------------------------------------------------------------------------------------------
    public static String toString(int code)
    {
        // Decimal is the default format.
        return toString(code, 'd');
    }


    // ------------------------------------------------------------------------------------------------------------
    //---
    // this is a utility method that converts the err enum to a string that can be used in log messages;
    // 'd' formats the code as decimal, anything else as hexadecimal
    //---
    public static String toString(int code, char format)
    {
        String result;
        switch (format)
        {
            case 'd':
                // The name is wrapped in double quotes and followed by the formatted code in
                // parentheses. The hex branch below adds a 0x prefix to the code instead.
                result = '\"' + getName(code) + '\"' + '(' + WtcString.formatNumber(code, 1) + ')';
                break;

            default:
                result = '\"' + getName(code) + '\"' + '(' + "0x" + WtcString.toHexString(code, 1) + ')';
                break;
        }

        return result;
    }
}
