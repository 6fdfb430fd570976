/*
 * Carries one voucher's fields as read-only values. There are no setters and no constructor
 * arguments, so the private fields are filled only by reflection, as a JSON converter does. A
 * member missing from the JSON stays null.
 */
package ch.garvavan.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A voucher as the voucher API returns it.
 */
public class VoucherDto implements Serializable {
	private static final long serialVersionUID = 1L;

	private String publicID;
	private String name;
	private String description;
	/**
	 * The getters hand out the held Date objects themselves, so a caller that modifies one changes
	 * this voucher.
	 */
	private Date validFrom;
	private Date validTo;
	private String notificationMessage;
	private String previewUrl;
	private String imageUrl;
	private String thirdImageUrl;

	public String getPublicID() {
		return publicID;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public String getNotificationMessage() {
		return notificationMessage;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getThirdImageUrl() {
		return thirdImageUrl;
	}
}
