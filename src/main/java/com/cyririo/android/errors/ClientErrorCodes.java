/*
 * Turns a client-side failure label into a title and message pair for display. The service
 * exception type of an AsyncRequestException, or the exception type of a RetrofitRequestException,
 * is matched ignoring case against the AsyncRequestWithError and ApplicationException constants to
 * choose a ClientError. That value then picks two strings, mostly from string resources. Callers
 * read index 0 as the title and index 1 as the message.
 */
package com.cyririo.android.errors;

import android.content.Context;

import com.cyririo.android.R;
import com.cyririo.android.util.AsyncRequestWithError;

public class ClientErrorCodes {
    private static final String TAG = ClientErrorCodes.class.getName();

    /**
     * Client error categories; Socket and Protocol have no case of their own in the message
     * switch.
     */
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
     * Used as the service exception type when CyririoErrorHelper is handed a null exception. It is
     * compared against none of the labels below, so it parses to Unknown.
     */
    public static final String UNKNOWN = TAG + ".unknown";

    // parse error into enum
    private static ClientError parseClientError(String error) {

        // The first matching test wins. A null label fails every equalsIgnoreCase test and returns
        // Unknown, as does any label not listed here, such as the message text of an arbitrary
        // exception.
        if (AsyncRequestWithError.ERROR_NO_CONNECTION.equalsIgnoreCase(error)) {
            return ClientError.NoConnection;
        } else if ("SocketTimeoutException".equalsIgnoreCase(error)) {
            return ClientError.Timeout;
        } else if (AsyncRequestWithError.ERROR_IO_EXCEPTION.equalsIgnoreCase(error)) {
            return ClientError.IO;
        } else if (AsyncRequestWithError.ERROR_OUT_OF_MEMORY.equalsIgnoreCase(error)) {
            return ClientError.OutOfMemory;
        } else if (AsyncRequestWithError.ERROR_SOCKET_EXCEPTION.equalsIgnoreCase(error)) {
            return ClientError.Socket;
        } else if (AsyncRequestWithError.ERROR_CLIENT_PROTOCOL_EXCEPTION.equalsIgnoreCase(error)) {
            return ClientError.Protocol;
        } else if (AsyncRequestWithError.ERROR_ILLEGAL_ARGUMENT_EXCEPTION.equalsIgnoreCase(error)) {
            return ClientError.IllegalArgument;
        } else if (AsyncRequestWithError.ERROR_RESPONSE_JSON_EXCEPTION.equalsIgnoreCase(error)) {
            return ClientError.Json;
        } else if (AsyncRequestWithError.ERROR_ASYNC_REQUEST_EXCEPTION.equalsIgnoreCase(error)) {
            return ClientError.AsyncRequest;
        } else if (ApplicationException.EXCEPTION_TYPE.equalsIgnoreCase(error)) {
            return ClientError.Data;
        } else if (ApplicationException.FileNotFound.equalsIgnoreCase(error)) {
            return ClientError.FileNotFound;
        } else if (ApplicationException.CouldntCreateFile.equalsIgnoreCase(error)) {
            return ClientError.CouldntCreateFile;
        } else if (ApplicationException.EmptyResponse.equalsIgnoreCase(error)) {
            return ClientError.EmptyServerData;
        } else if (ApplicationException.NoDataStored.equalsIgnoreCase(error)) {
            return ClientError.NoDataStored;
        } else {
            return ClientError.Unknown;
        }
    }

    // get message for error
    static String[] getClientErrorMessage(Context context, AsyncRequestException exception) {
        // Both wrappers only extract the label and delegate. The AsyncRequestException path reads
        // the service exception type, never the error code, which CyririoErrorHelper uses
        // beforehand to route failures here.
        return getClientErrorMessage(context, parseClientError(exception.getServiceExceptionType()));
    }

    // get message for error
    static String[] getClientErrorMessage(Context context, RetrofitRequestException exception) {
        return getClientErrorMessage(context, parseClientError(exception.getExceptionType()));
    }

    /**
     * Each branch returns a two-element array. Titles and messages come from string resources
     * except in the CouldntCreateFile, EmptyServerData and NoDataStored cases, whose English text
     * is written inline.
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
        // Reached by categories with no case above, Socket and Protocol, and gives the same text
        // as Unknown.
        return new String[] {
                context.getString(R.string.error_unknown_title),
                context.getString(R.string.error_unknown)
        };
    }
}
