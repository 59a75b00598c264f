package com.cyririo.android.offline;

import com.cyririo.android.errors.AsyncRequestException;

public class SqlRequestException extends AsyncRequestException {

	/**
	 * Reports a local database failure with status 500 and the cause's message.
	 */
	public SqlRequestException(Throwable e) {
		super(e);
		setStatusCode(500);
		setErrorCode("Client.SqlError");
		setServiceExceptionType("Client.SqlError");
		setMessage(e.getMessage());
		setMetadata(null);
	}

}
