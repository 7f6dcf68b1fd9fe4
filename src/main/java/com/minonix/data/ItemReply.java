/*
 * Holds one reply, fixed by the constructor, and turns it into a JSONObject that Item.AddReply
 * appends to an item's reply list.
 */
package com.minonix.data;

import org.json.JSONObject;

public class ItemReply {
    /**
     * Fields have package access, so code in this package can change them after construction.
     */
    String id;
    String parentId;
    Long profileId;
    Long replyTime;
    Long userId;
    String replyData;
    String name;
    
    public ItemReply(String id, String parentId, Long profileId, Long replyTime, Long userId, String replyData, String name) {
        this.id = id;
        this.parentId = parentId;
        this.profileId = profileId;
        this.replyTime = replyTime;
        this.userId = userId;
        this.replyData = replyData;
        this.name = name;
    }
    
    /**
     * Builds a new object on each call. Under org.json, a null field drops its key, and any
     * exception makes the method return null.
     */
    public JSONObject toJSON()
    {
        try {
            JSONObject reply = new JSONObject();
            
            reply.put("id", this.id);
            reply.put("parentId", this.parentId);
            reply.put("profileId", this.profileId);
            reply.put("replyTime", this.replyTime);
            reply.put("userId", this.userId);  
            reply.put("replyData", this.replyData);
            reply.put("name", this.name);
            
            return reply;
        }catch(Exception e)
        {
            
            return null;
        }
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public Long getProfileId() {
        return profileId;
    }

    public Long getReplyTime() {
        return replyTime;
    }

    public Long getUserId() {
        return userId;
    }

    public String getReplyData() {
        return replyData;
    }
}
