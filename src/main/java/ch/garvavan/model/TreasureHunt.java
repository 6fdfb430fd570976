/*
 * Holds one hunt as Jackson reads it from the hunts file. It carries the model ids to scan and the
 * set of ids already scanned. The scanned set is the only field with a setter, so it is the only
 * part the app changes after loading. Identity rests on id alone, so a hunt read again with
 * changed fields still matches the stored one.
 */
package ch.garvavan.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * A treasure hunt of the hunts file: the models to scan and, kept on the device, the ones scanned.
 * Hunts are equal by id.
 */
public class TreasureHunt implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonProperty private int id;
	@JsonProperty private String name;
	@JsonProperty private String description;
	@JsonProperty private String imageLink;
	@JsonProperty private String link;
	@JsonProperty private String validUntil;
	@JsonProperty private List<String> modelIds;
	/**
	 * Replaced as a whole by setScannedModels. The getter returns this same set object, so changes
	 * made through it show up in this hunt.
	 */
	@JsonProperty private Set<String> scannedModels;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getImageLink() {
		return imageLink;
	}

	public String getLink() {
		return link;
	}

	public String getValidUntil() {
		return validUntil;
	}

	public List<String> getModelIds() {
		return modelIds;
	}

	public Set<String> getScannedModels() {
		return scannedModels;
	}

	public void setScannedModels(Set<String> scannedModels) {
		this.scannedModels = scannedModels;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TreasureHunt && ((TreasureHunt) o).id == id;
	}

	@Override
	public int hashCode() {
		// Returning id keeps hashCode consistent with equals, because hunts that are equal by id
		// get the same hash.
		return id;
	}
}
