package com.renbelio.HFNReports;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide registry of chart series names (profile names, media names or source tags), each
 * with its VivrProfileData id. A report fills it, reads it and then drops it with deleteInstance.
 */
public class VisualIVRProfiles {

	private static VisualIVRProfiles cInstance = null;

	/**
	 * A ConcurrentHashMap rejects null keys, which is why createNewProfile ignores a null name.
	 */
	private final Map<String, VivrProfileData> profiles = new ConcurrentHashMap<String, VivrProfileData>();

	private VisualIVRProfiles() {
	}

	public static synchronized VisualIVRProfiles getInstance() {
		if (cInstance == null) {
			cInstance = new VisualIVRProfiles();
		}
		return cInstance;
	}

	/**
	 * Drops the shared registry; the next getInstance starts an empty one.
	 */
	public void deleteInstance() {
		synchronized (VisualIVRProfiles.class) {
			// Only the current registry is cleared, so a caller still holding an older instance
			// cannot drop a newer one.
			if (cInstance == this) {
				cInstance = null;
			}
		}
	}

	/**
	 * Adds the name once; a name already present keeps its id.
	 */
	public void createNewProfile(String name) {
		if (name != null) {
			profiles.computeIfAbsent(name, VivrProfileData::new);
		}
	}

	public Map<String, VivrProfileData> getProfiles() {
		return profiles;
	}

	public ArrayList<String> getProfilesNames() {
		// A copy of the keys in the map's iteration order, not the order in which names were
		// added.
		return new ArrayList<String>(profiles.keySet());
	}

	/**
	 * Returns the series id ("id" + number) of the name, or the name itself when it is unknown.
	 */
	public String getProfileIdFromName(String name) {
		VivrProfileData lvData = profiles.get(name);
		return lvData != null ? lvData.getIdToString() : name;
	}

	/**
	 * [{"id": series id, "name": name}, ...] for every registered name.
	 */
	public JSONArray getProfileDataInformation() {
		JSONArray lvResult = new JSONArray();
		for (VivrProfileData lvData : profiles.values()) {
			JSONObject lvJSON = new JSONObject();
			lvJSON.put("id", lvData.getIdToString());
			lvJSON.put("name", lvData.getName());
			lvResult.put(lvJSON);
		}
		return lvResult;
	}
}
