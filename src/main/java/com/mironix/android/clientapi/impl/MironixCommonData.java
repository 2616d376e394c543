/*
 * Turns an activity result into an IMironixResult and maps a string to a URLSource constant. The
 * method a(int, int, Intent) checks the request and result codes. On a match it hands the intent
 * to readResult, which fills a MironixResult from a "result" extra and a fixed-position string
 * array; otherwise it returns an ERROR result whose message names the unexpected codes.
 */
package com.mironix.android.clientapi.impl;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.mironix.android.clientapi.IMironixResult;
import com.mironix.android.clientapi.MironixStatus;

public class MironixCommonData
{
    private static URLSource urlSource;
    public static String a;

    public static enum URLSource {
        DEVELOPMENT,
        STAGING,
        LIVE;

        /**
         * Returns a copy of the constants array.
         */
        public static URLSource[] a()
        {
            return values().clone();
        }
    }

    static
    {
        urlSource = URLSource.LIVE;
        a = "";
    }

    /**
     * Only requestCode 123 paired with resultCode 90 reads the intent. Any other pair returns a
     * result with ERROR status and a message that holds both codes.
     */
    public static IMironixResult a(int requestCode, int resultCode, Intent data)
    {
        MironixResult mironixResult = new MironixResult();
        if (requestCode == 123) {
            Log.v("requestCode", "" + requestCode);
            if (resultCode == 90) {
                Log.e("resultCode", "" + resultCode);
                mironixResult = readResult(data);
            } else {
                Log.v("resultCode", "Unknown activity  resultCode: " + resultCode);
                mironixResult.setStatus(MironixStatus.ERROR);
                mironixResult.setMessage("Unknown activity resultCode: " + resultCode);
            }
        } else {
            Log.v("requestCode", "Unknown activity requestCode: " + requestCode);
            Log.v("resultCode", "Unknown activity  resultCode: " + resultCode);
            mironixResult.setStatus(MironixStatus.ERROR);
            mironixResult.setMessage("Unknown activity requestCode: " + requestCode + " and resultCode: " + resultCode);
        }

        return mironixResult;
    }

    public class CommonParamName {
    }

    /**
     * The match is exact and case-sensitive. Any other string, including null, gives null, e.g.
     * "live" returns null while "LIVE" returns LIVE.
     */
    public static URLSource a(String urlSourceValue)
    {
        URLSource parsedURLSource = null;
        if ("DEVELOPMENT".equals(urlSourceValue))
            parsedURLSource = URLSource.DEVELOPMENT;
        else if ("STAGING".equals(urlSourceValue))
            parsedURLSource = URLSource.STAGING;
        else if ("LIVE".equals(urlSourceValue)) {
            parsedURLSource = URLSource.LIVE;
        }
        return parsedURLSource;
    }

    /**
     * The "result" extra is always copied. If "resultList" is present, entries 0 through 8 are
     * read by position: reference, status, error code, message, error detail, amount and three
     * extras.
     */
    private static MironixResult readResult(Intent data)
    {
        MironixResult mironixResult = new MironixResult();
        mironixResult.setResult(data.getStringExtra("result"));
        String[] resultList = data.getStringArrayExtra("resultList");
        if (resultList != null) {
            mironixResult.setReference(resultList[0]);
            // The status comes from MironixStatus.a applied to entry 1.
            mironixResult.setStatus(MironixStatus.a(resultList[1]));
            // A numeric field is parsed only when its entry is non-empty. A parse failure prints
            // the stack trace and leaves that field unset while the other fields are still filled,
            // e.g. "12x" in entry 2 sets no error code.
            if (!TextUtils.isEmpty(resultList[2])) {
                try {
                    long errCodeInNumber = Long.parseLong(resultList[2]);
                    mironixResult.setErrorCode(errCodeInNumber);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mironixResult.setMessage(resultList[3]);
            if (!TextUtils.isEmpty(resultList[4])) {
                try {
                    int errDetail = Integer.parseInt(resultList[4]);
                    mironixResult.setErrorDetail(errDetail);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!TextUtils.isEmpty(resultList[5])) {
                try {
                    double amount = Double.parseDouble(resultList[5]);
                    // The amount is boxed as a Double, so a missing or unparsable entry leaves the
                    // amount unset.
                    mironixResult.setAmount(Double.valueOf(amount));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mironixResult.setExtra1(resultList[6]);
            mironixResult.setExtra2(resultList[7]);
            mironixResult.setExtra3(resultList[8]);
        }
        return mironixResult;
    }
}
