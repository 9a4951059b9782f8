package com.tordefen.mobile.cobraserverlibrary;

import org.json.JSONObject;

/**
 * Error raised by the server library. errorCode is the HTTP status for HTTP failures, or one of the
 * library codes: -1 no network, -1000 connection error, -2000 bad answer, -3000 error answered by
 * the server (errCodeStr holds its code, e.g. "error.theft.in.progress"), -10000 any other failure.
 */
public class CobraNetworkException extends Exception
{
	private static final long serialVersionUID = 1L;

	private int errorCode;
	private String errCodeStr;

	public CobraNetworkException(int errorCode, String message, Throwable cause)
	{
		super(message, cause);
		this.errorCode = errorCode;
	}

	public CobraNetworkException(int errorCode, String errCodeStr, String message, Throwable cause)
	{
		super(message, cause);
		this.errorCode = errorCode;
		this.errCodeStr = errCodeStr;
	}

	/**
	 * Builds the exception for a failed call. message may be the body of an error answer: when it is
	 * a JSON object with an "error" member ({"error":{"code":"…","message":"…"}}) its code and message
	 * are used; otherwise message is used as it is, or the cause's message when message is null.
	 */
	public static CobraNetworkException buildFromException(int errorCode, Throwable cause, String message)
	{
		String errCodeStr = null;
		String msg = message;
		if (message != null && message.trim().startsWith("{"))
		{
			try
			{
				JSONObject error = new JSONObject(message).optJSONObject("error");
				if (error != null)
				{
					errCodeStr = error.optString("code", null);
					msg = error.optString("message", message);
				}
			}
			catch (Exception e)
			{
				//not a JSON answer, keep the text
			}
		}
		if (msg == null && cause != null)
			msg = cause.getLocalizedMessage();
		return new CobraNetworkException(errorCode, errCodeStr, msg, cause);
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getErrCodeStr()
	{
		return errCodeStr;
	}
}
