package ch.garvavan.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The hunts file, as the server serves it and as it is stored with the scanned models.
 */
public class TreasureHuntFile implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonProperty private ArrayList<TreasureHunt> treasureHunts = new ArrayList<>();

	public List<TreasureHunt> getTreasureHunts() {
		return treasureHunts;
	}
}
