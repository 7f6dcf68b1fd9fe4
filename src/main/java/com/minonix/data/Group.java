/*
 * Keeps a group's id, name and member user ids and serializes them to JSON. A users array is added
 * only when at least one member was kept.
 */
package com.minonix.data;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Group {

	private long id;
	private String name;
	private List<Long> users;

	public Group(long id, String name) {
		this.id = id;
		this.name = name;
		users = new LinkedList<Long>();
	}

	public void addUser(Long user) {
		// Ids of zero or below are dropped. GroupManager passes 0 when a LEFT JOIN row has a NULL
		// userId, so a memberless group gets no members. Duplicates are kept.
		if (user <= 0) {
			return;
		}
		users.add(user);
	}

	public Long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}

	public JSONObject toJSON() {
		try {
			JSONObject JSONGroup = new JSONObject();
			JSONGroup.put("id", this.id);
			JSONGroup.put("name", this.name);
			if (this.users != null && this.users.size() > 0) {
				JSONArray JSONUsers = new JSONArray();
				for (Long user : this.users) {
					JSONUsers.put((long) user);
				}
				JSONGroup.put("users", JSONUsers);
			}
			return JSONGroup;
		} catch (Exception e) {
			// Any exception while building the JSON yields null instead of a partial object.
			return null;
		}
	}

}
