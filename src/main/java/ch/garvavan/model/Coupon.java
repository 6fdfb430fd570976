/*
 * Holds one voucher's display data, built either from a VoucherDto returned by the voucher service
 * or from stored text fields. The DTO constructor keeps the DTO and its dates and records the scan
 * time. The text constructor can unpack validity and push text packed into the description.
 * getFormattedValidity prefers the validTo date and falls back to parsing the validity text.
 */
package ch.garvavan.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Coupon implements Serializable {
	private static final long serialVersionUID = 5737510472307717515L;

	public String id;
	public String name;
	public String scanDate;
	public String description;
	public String validity;
	public Date validTo;
	public Date validFrom;
	public boolean used = false;
	public boolean deleted = false;
	public String push;
	public String imgPreviewPath;
	public String imgThumbPath;
	public String imgCouponPath;
	public VoucherDto voucherDto;
	public String subId;

	public Coupon(VoucherDto voucherDto){
		this.id = voucherDto.getPublicID();
		this.name = voucherDto.getName();
		// The scan time is the moment this object is built, written as yyyy-MM-dd HH:mm:ss.
		this.scanDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

		this.description = voucherDto.getDescription();
		// This validity text is in Date.toString form, not yyyy-MM-dd, but getFormattedValidity
		// never reads it here because validTo is set.
		this.validity = voucherDto.getValidTo().toString();
		this.validTo = voucherDto.getValidTo();
		this.validFrom = voucherDto.getValidFrom();
		this.push = voucherDto.getNotificationMessage();
		this.voucherDto = voucherDto;
	}

	public Coupon(String id, String name, String scanDate, String desc, String subId, String push, String validity){
		this.id = id;
		this.name = name;
		this.scanDate = scanDate;
		this.subId = subId;

		// The description may also carry validity and push text, separated by "$$"
		String [] descData;
		// For example, "A$$B$$C" gives description A, validity B and push C. "A$$B" splits into
		// two parts, so the description becomes A and the validity and push parameters are kept.
		// desc must not be null.
		descData = desc.split("\\$\\$");
		this.description = descData[0];

		if(descData.length == 3){
			this.validity = descData[1];
			this.push = descData[2];
		} else {
			this.validity = validity;
			this.push = push;
		}
	}

	public String getFormattedValidity(){
		SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfOutput = new SimpleDateFormat("dd.MM.yyyy");
		ArrayList<String> result = new ArrayList<>();
		Date date = new Date();

		// The validTo date, when present, wins over the validity text.
		Date validTo = this.validTo;
		if (validTo != null) {
			return sdfOutput.format(validTo);
		} else {
			// an unexpected formatting of the validity results in null
			try {
				Date d = sdfInput.parse(this.validity);
				return sdfOutput.format(d);
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	public String getFullId() {
		if(subId == null) {
			return id;
		} else {
			// The parts are joined with no separator, so id "A1" with subId "7" gives "A17".
			return id + subId;
		}
	}

}
