/*
 * Gathers failures from several sources into one checked exception holding a status code, error
 * code, service exception type, message and JSON metadata. Server responses, Retrofit failures,
 * ApplicationExceptions, other AsyncRequestExceptions, throwables and serializable details are
 * each copied field by field. The helpers in this package then read the error code to pick a
 * server error and the service exception type to pick a client error message. Every field stays
 * mutable through setters, and getMessage returns the stored field rather than the Throwable
 * detail message.
 */
package com.cyririo.android.errors;

import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.AsyncRequestWithError;

import java.io.Serializable;

import org.json.JSONObject;

public class AsyncRequestException extends Exception {

    private static final long serialVersionUID = -7175619013002813265L;

    private int statusCode;
    private String errorCode;
    private String serviceExceptionType;
    /**
     * Shadows the Throwable detail message. Because getMessage returns this field, constructors
     * that pass only a cause to super still report this value, which may be null.
     */
    private String message;
    private JSONObject metadata;

    public AsyncRequestException() {

    }

    /**
     * Copies the response only when it is non-null and its status is not 200. Otherwise every
     * field keeps its default, so statusCode reads 0 and the rest read null.
     */
    public AsyncRequestException(AsyncRequestResponse response) {
        if ((null != response) && (response.getStatusCode() != 200)) {
            statusCode = response.getStatusCode();
            errorCode = response.getErrorCode();
            serviceExceptionType = response.getExceptionType();
            message = response.getMessage();
            metadata = response.getMetadata();
        }
    }

    public AsyncRequestException(RetrofitRequestException retrofitRequestException) {
        statusCode = retrofitRequestException.getStatusCode();
        errorCode = retrofitRequestException.getErrorCode();
        serviceExceptionType = retrofitRequestException.getExceptionType();
        message = retrofitRequestException.getMessage();
        metadata = retrofitRequestException.getMetadata();
    }

    public AsyncRequestException(int statusCode, String errorCode, String serviceExceptionType, String message, JSONObject metadata) {
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.serviceExceptionType = serviceExceptionType;
        this.message = message;
        this.metadata = metadata;
    }

    public AsyncRequestException(int statusCode, String errorCode, String serviceExceptionType, String message, JSONObject metadata, Throwable cause) {
        super(cause);

        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.serviceExceptionType = serviceExceptionType;
        this.message = message;
        this.metadata = metadata;
    }

    public AsyncRequestException(AsyncRequestResponse response, Throwable cause) {
        super(cause);
        if ((null != response) && (response.getStatusCode() != 200)) {
            statusCode = response.getStatusCode();
            errorCode = response.getErrorCode();
            serviceExceptionType = response.getExceptionType();
            message = response.getMessage();
            metadata = response.getMetadata();
        }
    }

    /**
     * Marks the failure as client-side through ERROR_CODE_CLIENT_EXCEPTION and leaves statusCode
     * at 0. The service exception type is the exception's error string when set, else
     * EXCEPTION_TYPE, so an ApplicationException built with FileNotFound later maps to the
     * FileNotFound client error.
     */
    public AsyncRequestException(ApplicationException appException) {
        super(appException);

        errorCode = AsyncRequestWithError.ERROR_CODE_CLIENT_EXCEPTION;
        if (null != appException) {
            if (null == appException.getErrorString()) {
                serviceExceptionType = ApplicationException.EXCEPTION_TYPE;
            } else {
                serviceExceptionType = appException.getErrorString();
            }
        }
        message = appException.getMessage();
        metadata = null;
    }

    public AsyncRequestException(ApplicationException appException, Throwable cause) {
        // A non-null cause replaces appException as the Throwable cause, but the fields still come
        // from appException.
        super((null == cause) ? appException : cause);

        errorCode = AsyncRequestWithError.ERROR_CODE_CLIENT_EXCEPTION;
        if (null != appException) {
            if (null == appException.getErrorString()) {
                serviceExceptionType = ApplicationException.EXCEPTION_TYPE;
            } else {
                serviceExceptionType = appException.getErrorString();
            }
        }
        message = appException.getMessage();
        metadata = null;
    }

    public AsyncRequestException(AsyncRequestException exception) {
        super(exception);

        if (null != exception) {
            statusCode = exception.getStatusCode();
            errorCode = exception.getErrorCode();
            serviceExceptionType = exception.getServiceExceptionType();
            message = exception.getMessage();
            metadata = exception.getMetadata();
        }
    }

    public AsyncRequestException(AsyncRequestException exception, Throwable cause) {
        // As with the ApplicationException pair, a non-null cause replaces the wrapped exception
        // as the Throwable cause. The fields are copied from the wrapped exception either way, and
        // a null one leaves them at their defaults.
        super((null == cause) ? exception : cause);

        if (null != exception) {
            statusCode = exception.getStatusCode();
            errorCode = exception.getErrorCode();
            serviceExceptionType = exception.getServiceExceptionType();
            message = exception.getMessage();
            metadata = exception.getMetadata();
        }
    }

    /**
     * Dispatches on the runtime type of cause. Another AsyncRequestException is copied whole. An
     * ApplicationException supplies both errorCode and message from its message. Any other
     * throwable, or null, yields errorCode UNKNOWN with EXCEPTION_TYPE as both type and message.
     * Unlike the ApplicationException constructor, this path neither sets
     * ERROR_CODE_CLIENT_EXCEPTION nor reads the error string.
     */
    public AsyncRequestException(Throwable cause) {
        super(cause);

        if ((AsyncRequestException.class).isInstance(cause)) {
            AsyncRequestException e = (AsyncRequestException) cause;
            statusCode = e.getStatusCode();
            errorCode = e.getErrorCode();
            serviceExceptionType = e.getServiceExceptionType();
            message = e.getMessage();
            metadata = e.getMetadata();
        } else if ((ApplicationException.class).isInstance(cause)) {
            ApplicationException e = (ApplicationException) cause;
            errorCode = e.getMessage();
            serviceExceptionType = ApplicationException.EXCEPTION_TYPE;
            message = e.getMessage();
            metadata = null;
        } else {
            errorCode = "UNKNOWN";
            serviceExceptionType = ApplicationException.EXCEPTION_TYPE;
            message = ApplicationException.EXCEPTION_TYPE;
            metadata = null;
        }
    }

    /**
     * Applies the same three-way mapping as the Throwable constructor but sets no cause. Java
     * picks this overload only when the argument's static type is not a Throwable, such as a value
     * held in a Serializable variable.
     */
    public AsyncRequestException(Serializable detail) {
        if ((AsyncRequestException.class).isInstance(detail)) {
            AsyncRequestException e = (AsyncRequestException) detail;
            statusCode = e.getStatusCode();
            errorCode = e.getErrorCode();
            serviceExceptionType = e.getServiceExceptionType();
            message = e.getMessage();
            metadata = e.getMetadata();
        } else if ((ApplicationException.class).isInstance(detail)) {
            ApplicationException e = (ApplicationException) detail;
            errorCode = e.getMessage();
            serviceExceptionType = ApplicationException.EXCEPTION_TYPE;
            message = e.getMessage();
            metadata = null;
        } else {
            errorCode = "UNKNOWN";
            serviceExceptionType = ApplicationException.EXCEPTION_TYPE;
            message = ApplicationException.EXCEPTION_TYPE;
            metadata = null;
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getServiceExceptionType() {
        return serviceExceptionType;
    }

    public void setServiceExceptionType(String serviceExceptionType) {
        this.serviceExceptionType = serviceExceptionType;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }
}
