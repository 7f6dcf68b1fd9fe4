package com.renbelio.adminconsole;

/**
 * The profile a text session is mapped to: its name, id and default group.
 */
public class ProfileMappingData {

    private final String name;
    private final long id;
    private final long groupId;

    /**
     * Stores the three values as given; none is checked for null or range.
     */
    public ProfileMappingData(String name, long id, long groupId) {
        this.name = name;
        this.id = id;
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public long getGroupId() {
        return groupId;
    }
}
