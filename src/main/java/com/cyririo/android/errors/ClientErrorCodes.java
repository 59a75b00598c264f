package com.cyririo.android.errors;

import android.content.Context;

import com.cyririo.android.R;

/**
 * Turns client-side error type strings into localized title and message pairs.
 */
public class ClientErrorCodes {
    private static final String TAG = ClientErrorCodes.class.getName();

    public enum ClientError {
        Unknown,
        NoConnection,
        Timeout,
        IO,
        OutOfMemory,
        Socket,
        Protocol,
        IllegalArgument,
        Json,
        Data,
        FileNotFound,
        CouldntCreateFile,
        AsyncRequest,
        NoDataStored,
        EmptyServerData
    };

    /**
     * This is the class name followed by ".unknown". It matches no parse branch, so it gives
     * Unknown.
     */
    public static final String UNKNOWN = TAG + ".unknown";

    // parse error into enum
    private static ClientError parseClientError(String error) {

        if ("NoConnection".equalsIgnoreCase(error)) {
            return ClientError.NoConnection;
        } else if ("SocketTimeoutException".equalsIgnoreCase(error)) {
            return ClientError.Timeout;
        } else if ("IOException".equalsIgnoreCase(error)) {
            return ClientError.IO;
        } else if ("OutOfMemoryError".equalsIgnoreCase(error)) {
            return ClientError.OutOfMemory;
        } else if ("SocketException".equalsIgnoreCase(error)) {
            return ClientError.Socket;
        } else if ("ClientProtocolException".equalsIgnoreCase(error)) {
            return ClientError.Protocol;
        } else if ("IllegalArgumentException".equalsIgnoreCase(error)) {
            return ClientError.IllegalArgument;
        } else if ("ResponseJSONException".equalsIgnoreCase(error)) {
            return ClientError.Json;
        } else if ("AsyncRequestException".equalsIgnoreCase(error)) {
            return ClientError.AsyncRequest;
        } else if ("applicationException".equalsIgnoreCase(error)) {
            return ClientError.Data;
        } else if ("fileNotFound".equalsIgnoreCase(error)) {
            return ClientError.FileNotFound;
        } else if ("couldntCreateFile".equalsIgnoreCase(error)) {
            return ClientError.CouldntCreateFile;
        } else if ("emptyResponse".equalsIgnoreCase(error)) {
            return ClientError.EmptyServerData;
        } else if ("noDataStored".equalsIgnoreCase(error)) {
            return ClientError.NoDataStored;
        } else {
            return ClientError.Unknown;
        }
    }

    // get message for error
    static String[] getClientErrorMessage(Context context, AsyncRequestException exception) {
        return getClientErrorMessage(context, parseClientError(exception.getServiceExceptionType()));
    }

    // get message for error
    static String[] getClientErrorMessage(Context context, RetrofitRequestException exception) {
        return getClientErrorMessage(context, parseClientError(exception.getExceptionType()));
    }

    /**
     * Always returns two elements, title first and message second, because callers read indexes 0
     * and 1. A null error throws at the switch.
     */
    static String[] getClientErrorMessage(Context context, ClientError error) {
        switch (error) {
            case NoConnection:
                return new String[] {
                        context.getString(R.string.error_no_connection_title),
                        context.getString(R.string.error_no_connection)
                };
            case Timeout:
                return new String[] {
                        context.getString(R.string.error_connection_error_title),
                        context.getString(R.string.error_timeout)
                };
            case OutOfMemory:
                return new String[] {
                        context.getString(R.string.error_out_of_memory_title),
                        context.getString(R.string.error_out_of_memory)
                };
            case IO:
                return new String[] {
                        context.getString(R.string.error_connection_error_title),
                        context.getString(R.string.error_cant_reach_server)
                };
            case IllegalArgument:
                return new String[] {
                        context.getString(R.string.error_request_format_title),
                        context.getString(R.string.error_request_format)
                };
            case Json:
            case Data:
                return new String[] {
                        context.getString(R.string.error_data_parse_title),
                        context.getString(R.string.error_data_parse)
                };
            case AsyncRequest:
                return new String[] {
                        context.getString(R.string.error_request_title),
                        context.getString(R.string.error_request)
                };
            case FileNotFound:
                return new String[] {
                        context.getString(R.string.file_not_found_error_title),
                        context.getString(R.string.file_not_found_error_message)
                };
            // These three cases use fixed English text, not string resources, so they are not
            // localized.
            case CouldntCreateFile:
                return new String[] {
                        "File Error", "Couldn't create the file"
                };
            case EmptyServerData:
                return new String[] {
                        "Server Error", "The server returned empty data"
                };
            case NoDataStored:
                return new String[] {
                        "No Data", "No data found in the local database"
                };
            case Unknown:
                return new String[] {
                        context.getString(R.string.error_unknown_title),
                        context.getString(R.string.error_unknown)
                };

        }
        // Reached for enum values that have no case, such as Socket and Protocol. They get the
        // generic unknown text.
        return new String[] {
                context.getString(R.string.error_unknown_title),
                context.getString(R.string.error_unknown)
        };
    }
}
