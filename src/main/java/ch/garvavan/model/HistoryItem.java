/*
 * Wraps an SDK context as a serializable history entry whose identity is the context's remote ID.
 * It can be built from a context ID, which is looked up through the SDK controller singleton, or
 * from a context object; both copy the same three fields.
 */
package ch.garvavan.model;

import com.ixtanix.android.vdarsdk.VDARContext;
import com.ixtanix.android.vdarsdk.VDARSDKController;

import java.io.Serializable;
import java.util.Date;

public class HistoryItem implements Serializable {
	private static final long serialVersionUID = 5737510472307717819L;

	private String id;
	private String name;
	private String scanDate;
	private String description;
	/**
	 * Neither constructor assigns scanDate, validity or push, and there are no setters for them,
	 * so their getters return null.
	 */
	private Date validity;
	private String push;
	private String imgThumbPath;

	/**
	 * Returns the same remote ID as getId.
	 */
	public String getContextId() {
		return id;
	}
	public HistoryItem(String contextId){
		VDARContext context = VDARSDKController.getInstance().getContext(contextId);
		this.id = context.getRemoteID();
		this.name = context.getName();
		this.description = context.getDescription();
	}

	public HistoryItem(VDARContext vdarContext){
		this.id = vdarContext.getRemoteID();
		this.name = vdarContext.getName();
		this.description = vdarContext.getDescription();
	}

	public String getId(){
		return id;
	}

	public String getName() {
		return name;
	}

	public String getScanDate() {
		return scanDate;
	}

	public String getDescription() {
		return description;
	}

	public Date getValidity() {
		return validity;
	}

	public String getPush() { return push; }
	public String getImgThumbPath() {
		return imgThumbPath;
	}

	public void setImgThumbPath(String imgThumbPath) {
		this.imgThumbPath = imgThumbPath;
	}

	/**
	 * hashCode and equals both use only the remote ID, so two entries for the same context count
	 * as duplicates in sets and maps.
	 */
	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof HistoryItem) {
			return id.equals(((HistoryItem) o).getId());
		} else {
			return false;
		}
	}
}
