/*
 * Immutable outcome of an operation, where result code 0 means success and any other code is an
 * error; it is built from a raw code, from explicit fields or from a ResponseStatus.
 */
package com.zentaro.blpapi.impl;

public final class Result {
	private final int     resultCode; // Either a ResponseCode value or -1 for
	                                  // an unknown error
	private final String  description;
	private final String  source;
	private final String  category;
	private final String  detail;

	// static fields
	public static final Result SUCCESS       = new Result();
	/**
	 * Static fields initialize in order, so SUCCESS exists first; UNKNOWN_ERROR carries code -1
	 * with the local defaults.
	 */
	public static final Result UNKNOWN_ERROR = create(-1 /* unknown */);

	// static methods
	public static Result create(int resultCode) {
		assert resultCode != 0 : "resultCode=0 means SUCCESS";
		return new Result(resultCode);
	}

	private Result() {
		this(0 /* SUCCESS */);
	}

	private Result(int resultCode) {
		this(resultCode, "", "local" /* source */);
	}

   public Result(int resultCode, String description, String source) {
        this(resultCode, description, source, "UNCLASSIFIED", "");
    }
	public Result(int resultCode, String description, String source, String category, String detail) {
		this.resultCode = resultCode;
		this.description = description;
		this.source = source;
		this.category = category;
		this.detail = detail;
	}

	/**
	 * Success maps to 0; otherwise a non-null error code wins over the status code's int value,
	 * and the subcategory is kept as detail.
	 */
	public Result(ResponseStatus responseStatus) {
		if (responseStatus.getCode() == ResponseCode.SUCCESS) {
			this.resultCode = 0; // SUCCESS
		} else if (responseStatus.getErrorCode() == null) {
			this.resultCode = responseStatus.getCode().toInt();
		} else {
			this.resultCode = responseStatus.getErrorCode();
		}

		this.description = responseStatus.getDescription();
		this.source = responseStatus.getSource();
		this.category = responseStatus.getCategory();
		this.detail = responseStatus.getSubcategory();
	}


	/**
	 * Every non-zero code counts as an error, including -1.
	 */
	public boolean isError()        { return resultCode != 0; }

	public int     getResultCode()  { return resultCode; }
	public String  getDescription() { return description; }
	public String  getSource()      { return source; }
	public String  getCategory()    { return category; }
	public String  getDetail()      { return detail; }

   @Override
	public String toString() {
	    return isError()
	        ? resultCode + " (" + description + "), source " + source
	        : "OK";
	}
}
