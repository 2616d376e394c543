/*
 * A plain holder: the package-level setters fill it while an answer is read, and the
 * IMironixResult getters a() to i() hand the values back unchanged.
 */
package com.mironix.android.clientapi.impl;

import com.mironix.android.clientapi.IMironixResult;
import com.mironix.android.clientapi.MironixStatus;

/**
 * The fields of a purchase result as MironixCommonData reads them from the Mironix application's
 * answer ("result" and the nine entries of "resultList").
 */
public class MironixResult implements IMironixResult {
	private String result;
	private String reference;
	private MironixStatus status;
	private long errorCode;
	private String message;
	private int errorDetail;
	/**
	 * Starts at 0, so g() reports 0 when no amount was set. The other fields stay null or 0 until
	 * their setters run.
	 */
	private Double amount = Double.valueOf(0);
	private String extra1;
	private String extra2;
	private String extra3;

	void setResult(String result) {
		this.result = result;
	}

	void setReference(String reference) {
		this.reference = reference;
	}

	void setStatus(MironixStatus status) {
		this.status = status;
	}

	void setErrorCode(long errorCode) {
		this.errorCode = errorCode;
	}

	void setMessage(String message) {
		this.message = message;
	}

	void setErrorDetail(int errorDetail) {
		this.errorDetail = errorDetail;
	}

	void setAmount(Double amount) {
		this.amount = amount;
	}

	void setExtra1(String s) {
		extra1 = s;
	}

	void setExtra2(String s) {
		extra2 = s;
	}

	void setExtra3(String s) {
		extra3 = s;
	}

	public String a() {
		return result;
	}

	public MironixStatus b() {
		return status;
	}

	/**
	 * c() and d() return the error code and the error detail, both 0 unless they were set.
	 */
	public long c() {
		return errorCode;
	}

	public int d() {
		return errorDetail;
	}

	public String e() {
		return message;
	}

	public String f() {
		return reference;
	}

	public Double g() {
		return amount;
	}

	public String h() {
		return extra1;
	}

	public String i() {
		return extra2;
	}
}
