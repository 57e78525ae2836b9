// Stand-in for the carrier-billing engine (com.telnerix.android.engine): reads the SIM operator
// and the phone number from the platform's TelephonyManager.
package com.telnerix.android.engine.provider;

import android.content.Context;
import android.telephony.TelephonyManager;

public class ZongPhoneManager {

    private static final ZongPhoneManager instance = new ZongPhoneManager();

    public static ZongPhoneManager getInstance() {
        return instance;
    }

    public PhoneState getPhoneState(Context context) {
        return new PhoneState((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    public static class PhoneState {

        private final TelephonyManager telephony;

        PhoneState(TelephonyManager telephony) {
            this.telephony = telephony;
        }

        /**
         * The SIM operator's MCC+MNC.
         */
        public String getSimOp() {
            return telephony.getSimOperator();
        }

        /**
         * The phone number (needs READ_PHONE_STATE).
         */
        public String getMsisdn() {
            return telephony.getLine1Number();
        }
    }
}
