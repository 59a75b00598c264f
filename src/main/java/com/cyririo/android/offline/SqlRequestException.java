/*
 * Wraps a SQL-side throwable as an AsyncRequestException with status 500, the ClientSqlError code
 * and type, the cause's message and no metadata.
 */
package com.cyririo.android.offline;

import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.server.ServerErrorCodes;

public class SqlRequestException extends AsyncRequestException {

	public SqlRequestException(Throwable e) {
		super(e);
		setStatusCode(500);
		setErrorCode(ServerErrorCodes.ClientSqlError);
		setServiceExceptionType(ServerErrorCodes.ClientSqlError);
		setMessage(e.getMessage());
		setMetadata(null);
	}

}
