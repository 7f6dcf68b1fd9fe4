/*
 * Holds one social content item as a mutable record whose setters turn null, or the text "null" in
 * any letter case, into defaults. Child actions, rules, knowledge entries and replies are kept as
 * JSONArrays; the Add methods append each child's toJSON output to them. toJSON flattens the item
 * into one JSONObject, and compareTo orders items by datePublished in the direction of the
 * receiver's isLIFO flag. The static saveItem writes the item as a row in socialitems, then as a
 * row in socialitemsdata, over one write connection. saveItem needs tenantId to be numeric text
 * and needs datePublished, influenceScore and relevancy set beforehand.
 */
package com.minonix.data;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;
import com.minonix.authorManager.Author;

import org.json.JSONArray;
import org.json.JSONObject;

public class Item implements Comparable<Item> {

    private String id;
    private String tenantId;
    private String profileId;

    private String socialItemId;

    private String url;
    private String title;
    private String publicationId;
    private String authorAccount;
    /**
     * Boxed and null until a setter runs, so compareTo, getDatePublished and saveItem throw
     * NullPointerException on an item whose publication time was never set.
     */
    private Long datePublished;
    private int mediatype;
    private String author;
    /**
     * Null until set; getInfluenceScore unboxes it and getInfluenceScoreAsString calls toString on
     * it, so both throw before a value is assigned.
     */
    private Double influenceScore;
    /**
     * Null until set; getRelevancy and getRelevancyAsString throw NullPointerException until a
     * value is assigned.
     */
    private Double relevancy;

    private long startTime;
    private long workedById;
    private String dispositionId;
    private long wasResponded = 0;

    private String itemStartData;
    private int NLUTask;
    private long NLUTime = 0;
    private int rulesTask;
    private long rulesTime = 0;
    private int NBATask;
    private long NBATime = 0;

    /**
     * Starts as "-1" and is written to socialitems as-is; the setter does no null mapping.
     */
    private String topicThreadId = "-1";
    private String topic = "";
    /**
     * -1 marks "not assigned"; setAssignedTime maps every non-positive input to this value.
     */
    private Long assignedTime = -1L;

    private String authorEmail;
    /**
     * Starts as "-1", but setAuthorId maps null input to "" instead, so both values can mean "no
     * author id" depending on whether the setter ran.
     */
    private String authorId = "-1";

    /**
     * -1 marks "no cluster" only through setCluserId; setClusterId stores its argument unchanged,
     * including null or zero.
     */
    private Long clusterId = -1L;
    /**
     * Starts at 0.0 so the primitive getSentiment can unbox it; passing a null Double to
     * setSentiment(Double) would make that getter throw.
     */
    private Double sentiment = 0.0;
    /**
     * Same unboxing rule as sentiment: getSpam throws only if a null Double was stored.
     */
    private Double spam = 0.0;

    private int enterpriseInfluence = 0;
    private int authorSpam = 0;

    private String lockByName = "";

    /**
     * Each child list starts empty so the Add methods can append without a null check; the list
     * setters replace the array, and a null array makes the matching Add method throw.
     */
    private JSONArray listOfNBA = new JSONArray();
    private JSONArray listOfRules = new JSONArray();
    private JSONArray listOfTelligent = new JSONArray();
    private JSONArray listOfReplies = new JSONArray();

    private String itemResponseData;
    private String respondedDate;
    private String personId;
    private String Source;

    // Sorting Related
    private boolean isLIFO = true;

    private String conversationName;
    private JSONArray conversationWordCloud;

    private String lang = "";
    private String linkURL = "";
    private String linkCaption = "";
    private String iconURL = "";
    private Long likeCount = 0L;

    private String pictureURL = "";
    private String description = "";
    private String place = "";
    private String videoURL = "";
    private String parentId = "";
    private String telligentId = "";

    private int retweet = 0;
    private int favorite = 0;
    private String contentId = "";
    private String telligentContainerId = "";

    private String itemContentData = "";
    private String replyData = "";

    /**
     * Null means "absent": toJSON writes the attributes key only when this is non-null.
     */
    private JSONArray attributes = null;

    /**
     * Null means "absent": toJSON writes chatCustomFields only when set; setChatCustomFieldsString
     * fills it from JSON text.
     */
    private JSONArray chatCustomFields = null;
    private Author mAuthor = null;
    private int chatTerminated = 0;
	/**
	 * Holds JSON array text, not an array; toJSON emits it as a string value, so readers must
	 * parse it again.
	 */
	private String usernames = "[]";

    public String getReplyData() {
		return replyData;
	}

	public void setReplyData(String replyData) {
		this.replyData = replyData;
	}

	/**
	 * @return the itemContentData
	 */
	public String getItemContentData() {
		return itemContentData;
	}

	/**
	 * @param itemContentData the itemContentData to set
	 */
	public void setItemContentData(String itemContentData) {
		this.itemContentData = itemContentData;
	}

	/**
	 * @return the telligentContainerId
	 */
	public String getTelligentContainerId() {
		return telligentContainerId;
	}

	/**
	 * @param telligentContainerId the telligentContainerId to set
	 */
	public void setTelligentContainerId(String telligentContainerId) {
		this.telligentContainerId = telligentContainerId;
	}

	public int getRetweet() {
		return retweet;
	}

	public void setRetweet(int retweet) {
		this.retweet = retweet;
	}

	public int getFavorite() {
		return favorite;
	}

	public void setFavorite(int favorite) {
		this.favorite = favorite;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public void setDatePublished(Long datePublished) {
        this.datePublished = datePublished;
    }

    public void setInfluenceScore(Double influenceScore) {
        this.influenceScore = influenceScore;
    }

    public void setRelevancy(Double relevancy) {
        this.relevancy = relevancy;
    }

    public void setWorkedById(long workedById) {
        this.workedById = workedById;
    }

    public void setClusterId(Long clusterId) {
        this.clusterId = clusterId;
    }

    public void setSentiment(Double sentiment) {
        this.sentiment = sentiment;
    }

    public void setSpam(Double spam) {
        this.spam = spam;
    }

    public void setListOfNBA(JSONArray listOfNBA) {
        this.listOfNBA = listOfNBA;
    }

    public void setListOfRules(JSONArray listOfRules) {
        this.listOfRules = listOfRules;
    }

    public void setListOfTelligent(JSONArray listOfTelligent) {
        this.listOfTelligent = listOfTelligent;
    }

    public void setListOfReplies(JSONArray listOfReplies) {
        this.listOfReplies = listOfReplies;
    }

    public String getConversationName() {
        return conversationName;
    }

    public void setConversationName(String conversationName) {
        this.conversationName = conversationName;
    }

    public JSONArray getConversationWordCloud() {
        return conversationWordCloud;
    }

    public void setConversationWordCloud(JSONArray conversationWordCloud) {
        this.conversationWordCloud = conversationWordCloud;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public Long getAssignedTime() {
        return assignedTime;
    }

    public void setAssignedTime(Long assignedTime) {
        // Zero and negatives collapse to the -1 sentinel, e.g. 0 becomes -1 and 1500 stays 1500; a
        // null argument throws while unboxing for the comparison.
        if (assignedTime <= 0) {
            this.assignedTime = -1L;
        } else
            this.assignedTime = assignedTime;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public boolean isLIFO() {
        return isLIFO;
    }

    public void setLIFO(boolean isLIFO) {
        this.isLIFO = isLIFO;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Item) {
            final Item otherItem = (Item) other;
            // Throws if this item's id is null. hashCode is derived from the id, so equal items
            // land in the same hash bucket.
            return getId().equals(otherItem.getId());
        }
        // A null argument also lands here, because instanceof is false for null.
        return false;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0.
        return getId() == null ? 0 : getId().hashCode();
    }

    @Override
    public int compareTo(Item other) {
        // Subtracting the boxed times unboxes both, so a missing datePublished on either side
        // throws NullPointerException.
        Long diff = datePublished - other.datePublished;
        // A positive difference means this item is newer. With this=200, other=100, diff is 100:
        // LIFO returns -1, so the newer item sorts first, and FIFO returns 1. Only the receiver's
        // isLIFO is read.
        if (diff > 0) {
            return this.isLIFO ? -1 : 1;
        } else if (diff == 0) {
            // Items published at the same time compare as equal whatever their ids.
            return 0;
        } else {
            return this.isLIFO ? 1 : -1;
        }
    }

    /**
     * Key names do not always match field names: mediatype is written as "mediaType", listOfNBA as
     * "NBAList" and listOfRules as "RulesList". The author key carries the serialized mAuthor
     * object, not the author string, and authorAccount is not written. With org.json, putting a
     * null value removes the key instead of storing null. A non-finite Double such as NaN makes
     * put throw, and any exception makes the whole method return null, so callers must check for
     * null.
     */
    public JSONObject toJSON() {
        try {
            JSONObject jobject = new JSONObject();

            jobject.put("id", this.id);
            jobject.put("tenantId", this.tenantId);
            jobject.put("profileId", this.profileId);
            jobject.put("socialItemId", this.socialItemId);
            jobject.put("url", this.url);
            jobject.put("title", this.title);
            jobject.put("publicationId", this.publicationId);
            jobject.put("datePublished", this.datePublished);
            jobject.put("mediaType", this.mediatype);
            jobject.put("influenceScore", this.influenceScore);
            jobject.put("relevancy", this.relevancy);
            jobject.put("startTime", this.startTime);
            jobject.put("workedById", this.workedById);
            jobject.put("dispositionId", this.dispositionId);
            jobject.put("wasResponded", this.wasResponded);
            jobject.put("itemStartData", this.itemStartData);
            jobject.put("NLUTask", this.NLUTask);
            jobject.put("NLUTime", this.NLUTime);
            jobject.put("rulesTask", this.rulesTask);
            jobject.put("rulesTime", this.rulesTime);
            jobject.put("NBATask", this.NBATask);
            jobject.put("NBATime", this.NBATime);
            jobject.put("authorEmail", this.authorEmail);
            jobject.put("clusterId", this.clusterId);
            jobject.put("sentiment", this.sentiment);
            jobject.put("spam", this.spam);
            jobject.put("enterpriseInfluence", this.enterpriseInfluence);
            jobject.put("authorSpam", this.authorSpam);
            jobject.put("authorId", this.authorId);
            jobject.put("NBAList", this.listOfNBA);
            jobject.put("RulesList", this.listOfRules);
            jobject.put("lockByName", this.lockByName);
            jobject.put("itemResponseData", this.itemResponseData);
            jobject.put("respondedDate", this.respondedDate);
            jobject.put("Source", this.Source);
            jobject.put("topicThreadId", this.topicThreadId);
            jobject.put("topic", this.topic);
            jobject.put("assignedTime", this.assignedTime);
            jobject.put("personId", this.personId);
            jobject.put("conversationName", this.conversationName);
            jobject.put("conversationWordCloud", this.conversationWordCloud);

            jobject.put("lang", lang);
            jobject.put("linkURL", linkURL);
            jobject.put("linkCaption", linkCaption);
            jobject.put("iconURL", iconURL);
            jobject.put("likeCount", likeCount);

            jobject.put("pictureURL", pictureURL);
            jobject.put("description", description);
            jobject.put("place", place);
            jobject.put("videoURL", videoURL);
            jobject.put("telligentId", telligentId);

            // Only ids longer than two characters are written, so the default "" and short values
            // such as "-1" leave the key out.
            if (parentId != null && parentId.length() > 2)
                jobject.put("parentId", parentId);

            // mAuthor is serialized on every call, so the author key reflects its state at that
            // moment.
            if (mAuthor != null)
                jobject.put("author", mAuthor.toJSON());

            if (attributes != null)
                jobject.put("attributes", attributes);

            if (chatCustomFields != null) {
                jobject.put("chatCustomFields", chatCustomFields);
            }

            jobject.put("telligentKnowledge", listOfTelligent);
            jobject.put("repliesList", listOfReplies);

            jobject.put("chatTerminated", chatTerminated);
			// Written as a plain string, e.g. the default gives the text "[]", not an empty JSON
			// array.
			jobject.put("usernames", usernames);

            return jobject;
        } catch (Exception e) {
            return null;
        }
    }

	public String getUsernames() {
		return usernames;
	}

	public void setUsernames(String usernames) {
		this.usernames = usernames;
	}

	public void setTelligentId(String telligentId) {
        this.telligentId = telligentId;
    }

    public void setAttributes(JSONArray attributes) {
        this.attributes = attributes;
    }

    public void setChatCustomFields(JSONArray chatCustomFields) {
        this.chatCustomFields = chatCustomFields;
    }

    public void setChatCustomFieldsString(String customFields) {

        // Null input keeps whatever array was stored before.
        if (customFields == null)
            return;

        try {
            // Text that is not a valid JSON array throws here; the empty catch swallows it and the
            // previous value stays in place.
            this.chatCustomFields = new JSONArray(customFields);
        } catch (Exception e) {
        }
    }

    public Author getmAuthor() {
        return mAuthor;
    }

    public void setmAuthor(Author mAuthor) {
        this.mAuthor = mAuthor;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setLinkURL(String linkURL) {
        this.linkURL = linkURL;
    }

    public void setLinkCaption(String linkCaption) {
        this.linkCaption = linkCaption;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    public void setLikeCount(Long likeCount) {
        this.likeCount = likeCount;
    }

    public Long getClusterId() {
        return clusterId;
    }

    public JSONArray getListOfNBA() {
        return listOfNBA;
    }

    public JSONArray getListOfRules() {
        return listOfRules;
    }

    public JSONArray getListOfTelligent() {
        return listOfTelligent;
    }

    public JSONArray getListOfReplies() {
        return listOfReplies;
    }

    public String getLang() {
        return lang;
    }

    public String getLinkURL() {
        return linkURL;
    }

    public String getLinkCaption() {
        return linkCaption;
    }

    public String getIconURL() {
        return iconURL;
    }

    public Long getLikeCount() {
        return likeCount;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    public String getDescription() {
        return description;
    }

    public String getPlace() {
        return place;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public String getParentId() {
        return parentId;
    }

    public String getTelligentId() {
        return telligentId;
    }

    public JSONArray getAttributes() {
        return attributes;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getTopicThreadId() {
        return topicThreadId;
    }

    public void setTopicThreadId(String topicThreadId) {
        this.topicThreadId = topicThreadId;
    }

    public String getSource() {
        return Source;
    }

    public void setSource(String source) {
        Source = source;
    }

    public int getEnterpriseInfluence() {
        return enterpriseInfluence;
    }

    public void setEnterpriseInfluence(int enterpriseInfluence) {
        this.enterpriseInfluence = enterpriseInfluence;
    }

    public int getAuthorSpam() {
        return authorSpam;
    }

    public void setAuthorSpam(int authorSpam) {
        this.authorSpam = authorSpam;
    }

    public String getRespondedDate() {
        return respondedDate;
    }

    public void setRespondedDate(String respondedDate) {
        this.respondedDate = respondedDate;
    }

    public String getItemResponseData() {
        return itemResponseData;
    }

    public void setItemResponseData(String itemResponseData) {
        this.itemResponseData = itemResponseData;
    }

    public String getLockByName() {
        return lockByName;
    }

    public void setLockByName(String lockByName) {
        this.lockByName = lockByName;
    }

    public double getSentiment() {
        return sentiment;
    }

    /**
     * Overloads setSentiment(Double); a boxed argument binds to the Double version, which can
     * store null.
     */
    public void setSentiment(double sentiment) {
        this.sentiment = sentiment;
    }

    public double getSpam() {
        return spam;
    }

    public void setSpam(double spam) {
        this.spam = spam;
    }

    /**
     * Reads the same field as getClusterId.
     */
    public Long getCluserId() {
        return clusterId;
    }

    public void setCluserId(Long cluserId) {
        // Zero and negatives become -1, e.g. 0 becomes -1 and 42 stays 42; null throws while
        // unboxing. setClusterId does no such mapping.
        if (cluserId <= 0)
            this.clusterId = -1L;
        else
            this.clusterId = cluserId;
    }

    public void AddNBA(NextBestAction nba) {
        // Stores the child's toJSON result, not the object itself, and appends duplicates without
        // checking.
        listOfNBA.put(nba.toJSON());
    }

    public void AddTelligent(TelligentKnowledge tel) {
        listOfTelligent.put(tel.toJSON());
    }

    public void AddRule(Rule rule) {
        listOfRules.put(rule.toJSON());
    }

    public void AddReply(ItemReply reply) {
        // ItemReply.toJSON builds a new JSONObject on each call, so adding the same reply twice
        // gives two entries.
        listOfReplies.put(reply.toJSON());
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        // Null or "null" in any case becomes "", which replaces the "-1" default once this setter
        // runs.
        if (authorId == null || authorId.equalsIgnoreCase("null"))
            this.authorId = "";
        else
            this.authorId = authorId;
    }

    public String getAuthorEmail() {
        return authorEmail;
    }

    public void setAuthorEmail(String authorEmail) {
        if (authorEmail == null || authorEmail.equalsIgnoreCase("null"))
            this.authorEmail = "";
        else
            this.authorEmail = authorEmail;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the tenantId
     */
    public String getTenantId() {
        return tenantId;
    }

    /**
     * @param tenantId the tenantId to set
     */
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * @return the profileId
     */
    public String getProfileId() {
        return profileId;
    }

    /**
     * @param profileId the profileId to set
     */
    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    /**
     * @return the socialItemId
     */
    public String getSocialItemId() {
        return socialItemId;
    }

    /**
     * @param socialItemId the socialItemId to set
     */
    public void setSocialItemId(String socialItemId) {
        this.socialItemId = socialItemId;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        // Same null mapping as the other text setters: missing or literal "null" titles are stored
        // as "", so saveItem binds an empty string, not SQL NULL.
        if (title == null || title.equalsIgnoreCase("null"))
            this.title = "";
        else
            this.title = title;
    }

    /**
     * @return the publicationId
     */
    public String getPublicationId() {
        return publicationId;
    }

    /**
     * @param publicationId the publicationId to set
     */
    public void setPublicationId(String publicationId) {
        if (publicationId == null || publicationId.equalsIgnoreCase("null"))
            this.publicationId = "";
        else
            this.publicationId = publicationId;
    }

    /**
     * @return the authorAccount
     */
    public String getAuthorAccount() {
        return authorAccount;
    }

    /**
     * @param authorAccount the authorAccount to set
     */
    public void setAuthorAccount(String authorAccount) {
        if (authorAccount == null || authorAccount.equalsIgnoreCase("null"))
            this.authorAccount = "";
        else
            this.authorAccount = authorAccount;
    }

    /**
     * @return the datePublished
     */
    public String getDatePublished() {
        // Returns the decimal text of the stored number; saveItem binds it both as datePublished
        // and as the socialitemsdata creationtime.
        return this.datePublished.toString();
    }

    /**
     * Missing or literal "null" input falls back to the current time in seconds. Non-numeric text
     * throws NumberFormatException.
     */
    public void setDatePublished(String datePublished) {
        if (datePublished == null || datePublished.equalsIgnoreCase("null"))
            this.datePublished = (System.currentTimeMillis() / 1000);
        else
            this.datePublished = Long.parseLong(datePublished);
    }

    /**
     * @return the mediatype
     */
    public int getMediatype() {
        return mediatype;
    }

    /**
     * @param mediatype2 the mediatype to set
     */
    public void setMediatype(int mediatype2) {
        this.mediatype = mediatype2;
    }

    /**
     * @return the author
     */
    public String getAuthor() {
        return author;
    }

    /**
     * @param author the author to set
     */
    public void setAuthor(String author) {
        if (author == null || author.equalsIgnoreCase("null"))
            this.author = "";
        else
            this.author = author;
    }

    /**
     * @return the influenceScore
     */
    public double getInfluenceScore() {
        // Auto-unboxing throws NullPointerException if no score was set.
        return influenceScore;
    }

    public String getInfluenceScoreAsString() {
        // Uses Double.toString, e.g. 0.5 gives "0.5" but 12000000.0 gives "1.2E7"; saveItem binds
        // this text to the influenceScore column.
        return this.influenceScore.toString();
    }

    /**
     * @param influenceScore the influenceScore to set
     */
    public void setInfluenceScore(double influenceScore) {
        this.influenceScore = influenceScore;
    }

    /**
     * @return the relevancy
     */
    public double getRelevancy() {
        return relevancy;
    }

    public String getRelevancyAsString() {
        // Same text form as the influence score, e.g. 0.25 gives "0.25"; bound as the relevancy
        // column in saveItem.
        return this.relevancy.toString();
    }

    /**
     * @param relevancy the relevancy to set
     */
    public void setRelevancy(double relevancy) {
        this.relevancy = relevancy;
    }

    /**
     * @return the startTime
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @param startTime the startTime to set
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * @return the workedById
     */
    public Long getWorkedById() {

        // The primitive field is boxed on return, so this never yields null.
        return workedById;
    }

    /**
     * @param workedById the workedById to set
     */
    public void setWorkedById(Long workedById) {
        // Negative ids clamp to 0, e.g. -5 becomes 0; a null argument throws. The primitive
        // setWorkedById(long) stores negatives unchanged.
        if (workedById < 0) {
            this.workedById = 0L;
        } else {
            this.workedById = workedById;
        }
    }

    /**
     * @return the dispositionId
     */
    public String getDispositionId() {

        return dispositionId;
    }

    /**
     * @param dispositionId the dispositionId to set
     */
    public void setDispositionId(String dispositionId) {
        // Unlike the other text setters, a missing value becomes "-1" here, not "".
        if (dispositionId == null || dispositionId.equalsIgnoreCase("null"))
            this.dispositionId = "-1";
        else
            this.dispositionId = dispositionId;
    }

    /**
     * @return the wasResponded
     */
    public long getWasResponded() {
        return wasResponded;
    }

    /**
     * @param wasResponded the wasResponded to set
     */
    public void setWasResponded(long wasResponded) {
        this.wasResponded = wasResponded;
    }

    /**
     * @return the itemStartData
     */
    public String getItemStartData() {
        return itemStartData;
    }

    /**
     * @param itemStartData the itemStartData to set
     */
    public void setItemStartData(String itemStartData) {
        if (itemStartData == null || itemStartData.equalsIgnoreCase("null"))
            this.itemStartData = "";
        else
            this.itemStartData = itemStartData;
    }

    /**
     * @return the NLUTask
     */
    public int getNLUTask() {
        return NLUTask;
    }

    /**
     * @param nLUTask the nLUTask to set
     */
    public void setNLUTask(int nLUTask) {
        NLUTask = nLUTask;
    }

    /**
     * @return the nLUTime
     */
    public long getNLUTime() {
        return NLUTime;
    }

    /**
     * @param nLUTime the nLUTime to set
     */
    public void setNLUTime(long nLUTime) {
        NLUTime = nLUTime;
    }

    /**
     * @return the rulesTask
     */
    public int getRulesTask() {
        return rulesTask;
    }

    /**
     * @param rulesTask the rulesTask to set
     */
    public void setRulesTask(int rulesTask) {
        this.rulesTask = rulesTask;
    }

    /**
     * @return the rulesTime
     */
    public long getRulesTime() {
        return rulesTime;
    }

    /**
     * @param rulesTime the rulesTime to set
     */
    public void setRulesTime(long rulesTime) {
        this.rulesTime = rulesTime;
    }

    /**
     * @return the nBATask
     */
    public int getNBATask() {
        return NBATask;
    }

    /**
     * @param nBATask the nBATask to set
     */
    public void setNBATask(int nBATask) {
        NBATask = nBATask;
    }

    /**
     * @return the nBATime
     */
    public long getNBATime() {
        return NBATime;
    }

    /**
     * @param nBATime the nBATime to set
     */
    public void setNBATime(long nBATime) {
        NBATime = nBATime;
    }

    public int getChatTerminated() {
		return chatTerminated;
	}

	public void setChatTerminated(int chatTerminated) {
		this.chatTerminated = chatTerminated;
	}

	/****************************************************
     * saveItem()
     *
     * @param item
     * @return true if the item and its data row were stored
     */
    public static boolean saveItem(Item item) {

        LoggerI log = Log4jImp.getInstance();
        boolean saved = false;
        // Rows affected by the most recent insert; saveItem uses it to decide whether to run the
        // second insert.
        int updateFlag = 0;

        if (item == null) {
            // A null item returns false before any connection is requested.
            return false;
        }

        // Current time in seconds, bound as the startTime column, so the item's own startTime
        // field is not what gets stored.
        Long dateInbound = (System.currentTimeMillis() / 1000);

        TenantAccessManager tenantAccessManager = TenantAccessManager.getInstance();
        // Parsing runs before the try block, so a null or non-numeric tenantId throws
        // NumberFormatException to the caller instead of returning false.
        ODBCAccess dataBase = tenantAccessManager.getODBCAccess(Long.parseLong(item.getTenantId()), TenantAccessManager.WRITE_CONNECTION);

        if (dataBase == null) {
            log.error("ERROR:: Utilities::saveItem Error Connnecting to the Database");
            return false;

        }

        // From here on, the finally block disconnects on every path: success, a failed insert or
        // an exception.
        try {
            /*********************************************
             * Insert item into socialItems
             *********************************************/
            StringBuilder sb = new StringBuilder();

            // SocialCare Item Data
            sb.append("INSERT INTO socialitems (");
            sb.append(" id, tenantId, profileId, socialItemId, url, title, ");
            sb.append("publicationId, authorAccount, datePublished, mediatype, ");
            sb.append(" author, influenceScore, relevancy, startTime, ");
            sb.append("workedById, dispositionId, wasResponded, ");
            sb.append("resDate, gotAuthor, NLUTask, NLUTime, ");
            sb.append("rulesTask, rulesTime, NBATask, NBATime, ");
            sb.append(" assignedTime, source, authorId, sentiment, dispositionTime, ");
            sb.append("personId, topicThreadId, lang, pictureURL, linkURL, ");
            sb.append(" linkCaption, iconURL, likeCount, description, place, videoURL, parentId, ");
            sb.append("retweet, favorite, contentid ");
            sb.append(") VALUES (");
            // 45 placeholders match the 45 listed columns; adding a column means extending both
            // lists and renumbering every later SetField index.
            sb.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "); // 10
            sb.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "); // 20
            sb.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "); // 30
            sb.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "); // 40
            sb.append("?, ?, ?, ?, ?");
            sb.append(")");

            dataBase.CreatePrepareStatement(sb.toString());

            dataBase.SetField(1, item.getId());
            dataBase.SetField(2, item.getTenantId());
            dataBase.SetField(3, item.getProfileId());
            dataBase.SetField(4, item.getSocialItemId());
            dataBase.SetField(5, item.getUrl());
            dataBase.SetField(6, item.getTitle());
            dataBase.SetField(7, item.getPublicationId());
            dataBase.SetField(8, item.getAuthorAccount());
            dataBase.SetField(9, item.getDatePublished());
            dataBase.SetField(10, item.getMediatype());
            dataBase.SetField(11, item.getAuthor());
            dataBase.SetField(12, item.getInfluenceScoreAsString());
            dataBase.SetField(13, item.getRelevancyAsString());
            // startTime gets the inbound time computed above.
            dataBase.SetField(14, dateInbound);
            dataBase.SetField(15, item.getWorkedById());
            dataBase.SetField(16, item.getDispositionId());
            dataBase.SetField(17, Long.valueOf(item.getWasResponded()));
            dataBase.SetField(18, item.getRespondedDate());
            // Positions 19 through 26 (gotAuthor, NLUTask, NLUTime, rulesTask, rulesTime, NBATask,
            // NBATime, assignedTime) are written as 0, so the item's own values for those fields
            // are not stored.
            dataBase.SetField(19, 0);
            dataBase.SetField(20, 0);
            dataBase.SetField(21, 0);
            dataBase.SetField(22, 0);
            dataBase.SetField(23, 0);
            dataBase.SetField(24, 0);
            dataBase.SetField(25, 0);
            dataBase.SetField(26, 0);
            dataBase.SetField(27, item.getSource());
            dataBase.SetField(28, item.getAuthorId());
            // getSentiment unboxes, so a null sentiment throws here; the catch below turns that
            // into a false result.
            dataBase.SetField(29, Double.valueOf(item.getSentiment()));
            // The dispositionTime column always starts at 0.
            dataBase.SetField(30, 0);
            dataBase.SetField(31, item.getPersonId());
            dataBase.SetField(32, item.getTopicThreadId());
            dataBase.SetField(33, item.getLang());
            dataBase.SetField(34, item.getPictureURL());
            dataBase.SetField(35, item.getLinkURL());
            dataBase.SetField(36, item.getLinkCaption());
            dataBase.SetField(37, item.getIconURL());
            dataBase.SetField(38, item.getLikeCount());
            dataBase.SetField(39, item.getDescription());
            dataBase.SetField(40, item.getPlace());
            dataBase.SetField(41, item.getVideoURL());
            dataBase.SetField(42, item.getParentId());
            dataBase.SetField(43, item.getRetweet());
            dataBase.SetField(44, item.getFavorite());
            dataBase.SetField(45, item.getContentId());

            updateFlag = dataBase.InsertUpdate();

            // Reflects the first insert only until the second insert below overwrites it.
            saved = updateFlag > 0 ? true : false;

            // The data row is written only when the main row reports affected rows. Nothing in
            // this method removes the socialitems row if the second insert fails or throws.
            if (updateFlag > 0) {

                sb = new StringBuilder();

                // SocialCare Item Data
                sb.append("INSERT INTO socialitemsdata (");
                sb.append("id, tenantId, socialitemid, profileid, creationtime, fulldata, replydata, telligentKnowledged, telligentContainerId");
                sb.append(")VALUES (");
                sb.append("?, ?, ?, ?, ?, ?, ?, ?, ?");
                sb.append(")");

                dataBase.CreatePrepareStatement(sb.toString());

                dataBase.SetField(1, item.getId());
                dataBase.SetField(2, item.getTenantId());
                dataBase.SetField(3, item.getSocialItemId());
                dataBase.SetField(4, item.getProfileId());
                // creationtime gets the publication time, not the inbound time used for startTime.
                dataBase.SetField(5, item.getDatePublished());
                dataBase.SetField(6, item.getItemContentData());
                dataBase.SetField(7, item.getReplyData());
                // Every new data row starts with telligentKnowledged set to "N".
                dataBase.SetField(8, "N");
                dataBase.SetField(9, item.getTelligentContainerId());

                updateFlag = dataBase.InsertUpdate();

                // The final result follows the second insert, so true means both rows were
                // reported as written.
                saved = updateFlag > 0 ? true : false;
            }

        } catch (Exception exce) {
            log.exception(exce, "EXCEPTION:: Utiliteis::saveItem Error in saveItemInDataBase()");
            // Any exception, including a NullPointerException from unset boxed fields, is logged
            // and reported as false; the finally block still disconnects.
            return false;
        } finally {
            dataBase.Disconnect();
        }

        return saved;
    }
}
