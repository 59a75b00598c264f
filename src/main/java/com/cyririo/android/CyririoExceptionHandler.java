/*
 * Uncaught-exception handler that turns the throwable's full stack trace into text and posts it to
 * the server as an error report. The report is sent by an asynchronous request and stamped with
 * the current time. If building or starting the request throws, the failure is logged and shown as
 * a toast rather than rethrown.
 */
package com.cyririo.android;

import android.content.Context;
import android.widget.Toast;

import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.server.ServiceRequestCreator;
import com.cyririo.android.util.AsyncRequest;

import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class CyririoExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {

	private Context context;

	public CyririoExceptionHandler(Context context) {
		this.context = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		// printStackTrace writes into the StringWriter, so the whole trace, causes included, is
		// captured as one string.
		StringWriter strWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(strWriter);

		ex.printStackTrace(writer);

		String trace = strWriter.toString();
		writer.close();
		sendErrorReport(trace);
	}

	private void sendErrorReport(String trace) {
		SendErrorRequest sendErrorRequest = new SendErrorRequest(context);

		try {
			Date reportDate = new Date();
			// The POST body is built from the trace and the report time; an exception here means
			// execute is never reached.
			org.apache.http.client.methods.HttpPost sendErrorObj = ServiceRequestCreator.createSaveErrorRequest(trace, reportDate);

			sendErrorRequest.execute(sendErrorObj);
		}
		catch (Exception e) {
			CyririoErrorHelper.logException(e);
			// The toast shows the exception message, which may be null, in which case the text
			// reads "Error Report: null".
			Toast.makeText(context, "Error Report: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private class SendErrorRequest extends AsyncRequest {
		public SendErrorRequest(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			// The name is set before super.onPreExecute, so the base class already has it when its
			// own pre-execute step runs.
			setRequestName("SendErrorRequest");
			super.onPreExecute();
		}
	}

}
