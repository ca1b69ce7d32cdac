/*
 * Maps numeric API result codes to string resource IDs and, through a Context, to text.
 * codeToDescRes gives 0 for codes it does not list, and codeToDescStr turns both that and code 0
 * into null.
 */
package com.calsatra.lib.API;

import android.content.Context;

import com.calsatra.lib.R;

public class ErrorResolver {
    
    public static int codeToDescRes(int errCode) {
        // 0 is returned for any code not listed; for example 404 falls through the switch and
        // stays 0.
        int ids = 0;
        switch (errCode) {
        case -12:
            ids = R.string.api_conn_failed;
            break;
        case -2:
        case -1:
            ids = R.string.api_server_error;
            break;
        case -13:
            ids = R.string.api_malformed_url;
            break;
        case 401:
            ids = R.string.api_auth_error;
            break;
        case 402:
            ids = R.string.api_unsufficient_balance;
            break;
        case 403:
            ids = R.string.api_acc_blocked;
            break;
        case 400:
            ids = R.string.api_wrong_arg;
            break;
        case 500:
        case 501:
        case 503:
            ids = R.string.api_unknown_error;
            break;
        }
        return ids;
    }
    
    public static String codeToDescStr(Context context, int errCode) {
        // Code 0 returns null before any lookup is made.
        if (errCode == 0) {
            return null;
        }
        int res = codeToDescRes(errCode);
        // codes without a known description have no string resource
        return res == 0 ? null : context.getString(res);
    }

}
