package com.lanviza.metrics;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanviza.event.EventQueue;
import com.lanviza.events.Event;

import java.util.HashMap;
import java.util.Map;

/**
 * Event driven: reports call state and signal strength from a PhoneStateListener, while sample()
 * does nothing.
 */
public class SignalSampler extends Sampler {

    private static final int LISTEN_FLAGS = 0
            | PhoneStateListener.LISTEN_CALL_STATE
            | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
            | PhoneStateListener.LISTEN_SERVICE_STATE
            | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;

    private static final String IS_GSM_KEY = "isGsm";
    private static final String CDMA_DBM_KEY = "cdmaDbm";
    private static final String EVDO_DBM_KEY = "evdoDbm";
    private static final String EVDO_SNR_KEY = "evdoSnr";
    private static final String CDMA_ECIO_KEY = "cdmaEcio";
    private static final String EVDO_ECIO_KEY = "evdoEcio";
    private static final String GSM_BER_KEY = "gsmBitErrorRate";
    private static final String GSM_SIGNAL_KEY = "gsmSignalStrength";

    private String lastSignal = null;
    /**
     * The first call-state callback after listen() carries the current state rather than a change,
     * and is dropped.
     */
    private boolean skipFirstCall = true;

    public SignalSampler(EventQueue sink, TelephonyManager telephonyManager) {
        super(sink);
        // phoneListener is a field initializer, which runs before this body, so it is already set
        // here.
        telephonyManager.listen(phoneListener, LISTEN_FLAGS);
    }

    @Override
    public void sample() {
        // not doing anything, we'll react to signal events and not sample
    }

    private PhoneStateListener phoneListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            reportCallState(state, incomingNumber);
        }

        // Data connection and service state are in LISTEN_FLAGS, but these overrides only pass
        // them to the superclass.
        @Override
        public void onDataConnectionStateChanged(int state) {
            super.onDataConnectionStateChanged(state);
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            super.onDataConnectionStateChanged(state, networkType);
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            reportSignalStrength(signalStrength);
        }

    };

    private void reportCallState(int state, String incomingNumber) {
        if (skipFirstCall) {
            skipFirstCall = false;
            return;
        }

        try {
            Map<String, Integer> extras = new HashMap<String, Integer>(1);

            // Only the state is sent, not the number.
            extras.put("state", state);

            Event callStateEvent = new Event(Event.PHONE_CALL_TYPE, extras);
            getSink().addEvent(callStateEvent);

            // send it immediately
            getSink().flush();
        } catch (Exception e) {
            // ignored
        }
    }

    private void reportSignalStrength(SignalStrength signalStrength) {

        // limit signal events to signal changes
        if (lastSignal != null && lastSignal.equals(signalStrength.toString())) {
            return;
        }

        // Readings are compared by toString, so a change in any field counts. It is recorded
        // before the event is built, so a failed report is not retried for the same reading.
        lastSignal = signalStrength.toString();

        try {
            Map<String, Number> extras = new HashMap<String, Number>(16);

            extras.put(GSM_SIGNAL_KEY, signalStrength.getGsmSignalStrength());
            extras.put(GSM_BER_KEY, signalStrength.getGsmBitErrorRate());

            extras.put(CDMA_DBM_KEY, signalStrength.getCdmaDbm());
            extras.put(CDMA_ECIO_KEY, signalStrength.getCdmaEcio());

            extras.put(EVDO_DBM_KEY, signalStrength.getEvdoDbm());
            extras.put(EVDO_ECIO_KEY, signalStrength.getEvdoEcio());
            extras.put(EVDO_SNR_KEY, signalStrength.getEvdoSnr());

            // Sent as 1 or 0 so every value in the map is numeric.
            extras.put(IS_GSM_KEY, Integer.valueOf(signalStrength.isGsm() ? 1 : 0));

            Event signalEvent = new Event(Event.PHONE_SIGNAL, extras);
            getSink().addEvent(signalEvent);

        } catch (Throwable t) {
            // ignored
        }

    }

}
