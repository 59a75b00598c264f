/*
 * Client-side checked exception that can carry an optional error string beside its message and
 * cause. AsyncRequestException copies that string into its service exception type, and
 * ClientErrorCodes matches it against the constants below.
 */
package com.cyririo.android.errors;

public class ApplicationException extends Exception {

    private static final long serialVersionUID = 4319476303942685791L;

    public static final String CouldntCreateFile = "couldntCreateFile";
    public static final String FileNotFound = "fileNotFound";
    public static final String EXCEPTION_TYPE = "applicationException";
    public static final String EmptyResponse = "emptyResponse";
    public static final String NoDataStored = "noDataStored";

    /**
     * Null unless one of the two constructors taking it sets it. A null value makes
     * AsyncRequestException fall back to EXCEPTION_TYPE.
     */
    private String errorString;

    public ApplicationException(String msg) {
        super(msg);
    }

    public ApplicationException(String msg, String errorString) {
        super(msg);

        this.errorString = errorString;
    }

    public ApplicationException(String msg, String error, Throwable cause) {
        super(msg, cause);

        this.errorString = error;
    }

    public ApplicationException(Throwable cause) {
        super(cause);
    }

    public ApplicationException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public String getErrorString() {
        return errorString;
    }

}
