/*
 * Parses a JSON reply from the missed-call service into a list of caller-id and timestamp records.
 * parseFromString walks the mcdr array and builds one MissedCallRecord per element. It appends
 * each record to the response's own list through getMissedCallRecords.
 */
package com.landeto.app.data.beans;

import com.landeto.app.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissedCallServiceResponse {

    List<MissedCallRecord> missedCallRecords = new ArrayList<MissedCallRecord>();

    /*
        Expected JSON format:

        {"mcdr":[
                    {"callerid":"<caller id>","timestamp":"<milliseconds>"},
                    ...
                ]
        }
     */

    public static MissedCallServiceResponse parseFromString(String response) {
        MissedCallServiceResponse missedCallServiceResponse = new MissedCallServiceResponse();

        // A JSONException, such as a missing mcdr, callerid or timestamp key, is logged and ends
        // the loop. Records added before the failure stay in the returned response, so a bad reply
        // gives a partial or empty list rather than null.
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray mcdrs = jsonObject.getJSONArray("mcdr");
            for (int i = 0; i < mcdrs.length(); i++) {
                JSONObject mcr = (JSONObject) mcdrs.get(i);
                String callerId = mcr.getString("callerid");
                String timeStamp = mcr.getString("timestamp");
                MissedCallRecord missedCallRecord = new MissedCallRecord();
                missedCallRecord.setCallerId(callerId);
                // The timestamp arrives as JSON text and is stored as a number, so "1500" becomes
                // 1500L.
                missedCallRecord.setTimeStamp(Long.parseLong(timeStamp));
                missedCallServiceResponse.getMissedCallRecords().add(missedCallRecord);
            }
        } catch (JSONException e) {
            Logger.e(e.getMessage(), e);
        }

        return missedCallServiceResponse;
    }

    public List<MissedCallRecord> getMissedCallRecords() {
        return missedCallRecords;
    }

    public static class MissedCallRecord {
        private String callerId;
        private Long timeStamp;

        public String getCallerId() {
            return callerId;
        }

        public void setCallerId(String callerId) {
            this.callerId = callerId;
        }

        public Long getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(Long timeStamp) {
            this.timeStamp = timeStamp;
        }
    }

}
