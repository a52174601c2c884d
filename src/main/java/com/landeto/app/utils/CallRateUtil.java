/*
 * Looks up the call rate for a destination number. It builds a CallRateRequest from string
 * resources, default shared preferences and operator codes. The request is then sent to the rate
 * service on an AsyncTask. The resulting array goes to an OnRateResponse callback on the main
 * thread. One lazily created instance is shared through getInstance().
 */
package com.landeto.app.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.landeto.app.R;
import com.landeto.app.data.beans.CallRateRequest;
import com.landeto.app.data.beans.CallRateResponse;
import com.landeto.app.log.Logger;
import com.landeto.app.service.ServiceFactory;

import java.io.IOException;
import java.net.ConnectException;

public class CallRateUtil {

    private static volatile CallRateUtil callRateUtil;

    public static CallRateUtil getInstance() {
        // Double-checked locking on a volatile field.
        if (callRateUtil == null) {
            synchronized (CallRateUtil.class) {
                if (callRateUtil == null) {
                    callRateUtil = new CallRateUtil();
                }
            }
        }

        return callRateUtil;
    }

    public void fetchCallRate(Context context, OnRateResponse onRateResponse, String drPhoneNo) {
        String baseUrl = context.getString(R.string.base_url, context.getString(R.string.domain));
        String partnerId = context.getString(R.string.partner_id);
        String method = context.getString(R.string.api_method);
        String action = context.getString(R.string.rate_service_url_action);
        String format = context.getString(R.string.api_response_format);
        // A missing session id or PhoneNo is sent as an empty string, not null.
        String sessionId = PreferenceManager.getDefaultSharedPreferences(context).getString("session_id", "");

        CallRateRequest request = new CallRateRequest(partnerId, method, action, format, sessionId);
        ZaldatiaPreference.getUserInfo(context);
        request.setUrl(baseUrl);
        request.setSrcNumber(PreferenceManager.getDefaultSharedPreferences(context).getString("PhoneNo", ""));
        request.setMcc(CallUtil.getDefaultOperatorMcc(context));
        request.setMnc(CallUtil.getNetworkOperator());
        request.setPartnerId(context.getString(R.string.partner_id));
        request.setDestinationNumber(drPhoneNo);
        request.setUserAgent(ZaldatiaUtil.getUserAgent(context));
        request.setSipState("1");
        WorkerTask workerTask = new WorkerTask(onRateResponse);
        // AsyncTask requires execute() to be called from the main thread, so fetchCallRate must be
        // called from there too. Each call starts a new task.
        workerTask.execute(request);
    }

    private class WorkerTask extends AsyncTask<CallRateRequest, Void, CallRateResponse[]> {

        private OnRateResponse onRateResponse;

        WorkerTask(OnRateResponse onRateResponse) {
            this.onRateResponse = onRateResponse;
        }

        @Override
        protected void onPostExecute(CallRateResponse[] result) {
            super.onPostExecute(result);

            // Runs on the main thread. result is null when doInBackground caught a connection,
            // argument or I/O error, so the callback must handle null.
            onRateResponse.onCallRateResponse(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected CallRateResponse[] doInBackground(CallRateRequest... params) {
            CallRateResponse[] response = null;

            try {
                response = ServiceFactory.getInstance().getRateService().getCallRate(params[0]);
            } catch (final ConnectException e) {
                Logger.e(e.getMessage(), e);
            } catch (final IllegalArgumentException e) {
                Logger.e(e.getMessage(), e);
            } catch (IOException e) {
                Logger.e(e.getMessage(), e);
                e.printStackTrace();
            }

            return response;
        }
    }

    /**
     * Receives the array of rate responses from the rate service, or null if the request failed.
     */
    public interface OnRateResponse {
        void onCallRateResponse(CallRateResponse[] matchingDrs);
    }

}
