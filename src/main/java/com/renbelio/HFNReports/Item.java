/*
 * Holds one social item as a mutable bean whose setters turn null, or the text "null" in any
 * letter case, into fixed defaults, so readers get "", "-1", 0, -1 or the current time instead of
 * null for those fields. Two items are equal when their ids are equal, and the hash follows the
 * id, so hash sets keep one item per id. Sorting is by datePublished, newest first by default, and
 * the isLIFO flag of the item on which compareTo is called picks the direction. toJSON copies the
 * stored fields into an org.json object for output.
 */
package com.renbelio.HFNReports;

import org.json.JSONObject;

public class Item implements Comparable<Item>{
	private String id;
    private String tenantId;
    private String profileId;
    private String socialItemId;
    private String url;
    private String title;
    private String publicationId;
    private String authorAccount;
    private Long datePublished;
    private int	mediatype; 
    private String author;
    private double influenceScore;
    private double relevancy;
    private long startTime;
    private long workedById;
    private String dispositionId;
    private long wasResponded=0;
    private String itemStartData;
    private String authorEmail;
    /**
     * Starts at "-1" only while setAuthorId has not been called; the setter maps null to ""
     * instead, so both values can appear.
     */
    private String authorId="-1";
    /**
     * Stays -1 when there is no cluster; setCluserId also stores -1 for any value at or below
     * zero.
     */
    private Long clusterId=-1L;
    private Double sentiment=0.0;
    private Double spam=0.0;
    private int enterpriseInfluence=0;
    private int authorSpam=0;
    private String lockByName="";
    private String itemResponseData;
    private String respondedDate; 
    private String personId;
	private String source="";
	/**
	 * True means newest first in compareTo; only the flag of the item on which compareTo is called
	 * is read.
	 */
	private boolean isLIFO=true;
	/**
	 * attrId and attrValue are held here, but toJSON does not write them.
	 */
	private String attrId="";
	private String attrValue="";
	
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
	public boolean equals(Object o) {
	    // Matches only other Items, and only by id; every other field is ignored.
	    if (o instanceof Item) {
	        Item c = (Item)o;
	        if (getId().equals(c.getId())) return true;
	    }
	    return false;
	}
	
	@Override
	public int hashCode() {
	    String lvId = getId();
	    // An item without an id falls back to the identity hash, so two id-less items hash apart.
	    return lvId == null ? super.hashCode() : lvId.hashCode();
	}
	
	@Override
	public int compareTo(Item o) {
		// The sign of the difference picks the order: with this at 200 and o at 100, lvDiff is
		// 100, so a LIFO item returns -1 and sorts before the older one, while with isLIFO false
		// it returns 1. Equal dates give 0 even when the ids differ.
		Long lvDiff = this.datePublished - o.datePublished;
		if(lvDiff>0){
			if(isLIFO){
				return -1;
			}else{
				return 1;
			}
		}else if(lvDiff==0){
			return 0; 
		}else{
			if(isLIFO){
				return 1;
			}else{
				return -1;
			}
		}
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
	public void setSentiment(double sentiment) {
		this.sentiment = sentiment;
	}
	public double getSpam() {
		return spam;
	}
	public void setSpam(double spam) {
		this.spam = spam;
	}
	public Long getCluserId() {
		return clusterId;
	}
	public void setCluserId(Long cluserId) {
		// Zero and negatives collapse to -1, so 0 and -5 are both stored as -1.
		if (cluserId<=0){
			this.clusterId = -1L;
			return;
		}
		this.clusterId = cluserId;
	}
	public String getAuthorId() {
		return authorId;
	}
	public void setAuthorId(String authorId) {
		// A real null and the literal text "null" (also "NULL") both become ""; the title,
		// publication, author account, author and email setters follow the same rule.
		if(authorId==null ||authorId.equalsIgnoreCase("null")){
			this.authorId = "";
			return;
		}
		this.authorId = authorId;
	}
	public String getAuthorEmail() {
		return authorEmail;
	}
	public void setAuthorEmail(String authorEmail) {
		if(authorEmail==null ||authorEmail.equalsIgnoreCase("null")){
			this.authorEmail = "";
			return;
		}
		this.authorEmail = authorEmail;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTenantId() {
		return tenantId;
	}
	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
	public String getProfileId() {
		return profileId;
	}
	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}
	public String getSocialItemId() {
		return socialItemId;
	}
	public void setSocialItemId(String socialItemId) {
		this.socialItemId = socialItemId;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		if(title==null ||title.equalsIgnoreCase("null")){
			this.title = "";
			return;
		}
		this.title = title;
	}
	public String getPublicationId() {
		return publicationId;
	}
	public void setPublicationId(String publicationId) {
		if(publicationId==null ||publicationId.equalsIgnoreCase("null")){
			this.publicationId = "";
			return;
		}
		this.publicationId = publicationId;
	}
	public String getAuthorAccount() {
		return authorAccount;
	}
	public void setAuthorAccount(String authorAccount) {
		if(authorAccount==null ||authorAccount.equalsIgnoreCase("null")){
			this.authorAccount = "";
			return;
		}
		this.authorAccount = authorAccount;
	}
	public String getDatePublished() {
		// Hands the stored number back as decimal text, the same form setDatePublished parses.
		return datePublished.toString();
	}
	public void setDatePublished(String datePublished) {
		if(datePublished==null ||datePublished.equalsIgnoreCase("null")){
			// A missing date is replaced by the current time in whole seconds (currentTimeMillis /
			// 1000), so such an item sorts as the newest; parsed dates have to use the same unit
			// for compareTo to order them together.
			this.datePublished = System.currentTimeMillis() / 1000;
			return;
		}
		// Non-numeric text makes Long.parseLong throw NumberFormatException, which leaves the old
		// value in place and reaches the caller.
		this.datePublished = Long.parseLong(datePublished);
	}
	public int getMediatype() {
		return mediatype;
	}
	public void setMediatype(int mediatype) {
		this.mediatype = mediatype;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		if(author==null ||author.equalsIgnoreCase("null")){
			this.author = "";
			return;
		}
		this.author = author;
	}
	public double getInfluenceScore() {
		return influenceScore;
	}
	public void setInfluenceScore(double influenceScore) {
		this.influenceScore = influenceScore;
	}
	public double getRelevancy() {
		return relevancy;
	}
	public void setRelevancy(double relevancy) {
		this.relevancy = relevancy;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public Long getWorkedById() {
		return workedById;
	}
	public void setWorkedById(Long workedById) {
		// Negative worker ids are clamped to 0; zero and positive ids are kept.
		if(workedById<0){
			this.workedById = 0L;
			return;
		}
		this.workedById = workedById;
	}
	public String getDispositionId() {
		return dispositionId;
	}
	public void setDispositionId(String dispositionId) {
		if(dispositionId==null || dispositionId.equalsIgnoreCase("null")){
			// Unlike the text setters, a missing disposition becomes "-1" rather than "".
			this.dispositionId = "-1";
			return;
		}
		this.dispositionId = dispositionId;
	}
	public long getWasResponded() {
		return wasResponded;
	}
	public void setWasResponded(long wasResponded) {
		this.wasResponded = wasResponded;
	}
	/**
	 * @return the itemStartData
	 */
	public String getItemStartData() {
		return itemStartData;
	}
	public final String getSource() {
		return source;
	}
	/**
	 * @param source the source to set
	 */
	public final void setSource(String source) {
		this.source = source;
	}
	/**
	 * @param itemStartData the itemStartData to set
	 */
	public void setItemStartData(String itemStartData) {
		if(itemStartData==null || itemStartData.equalsIgnoreCase("null")){
			this.itemStartData = "";
			return;
		}
		this.itemStartData = itemStartData;
	}
	public final String getAttrId() {
		return attrId;
	}
	public final void setAttrId(String attrId) {
		this.attrId = attrId;
	}
	public final String getAttrValue() {
		return attrValue;
	}
	public final void setAttrValue(String attrValue) {
		this.attrValue = attrValue;
	}
	/**
	 * Returns null if the object cannot be built.
	 */
	public JSONObject toJSON() {
		try {
			// org.json drops a key whose value is put as null, so fields never set, such as url or
			// respondedDate, are left out rather than written as null.
			JSONObject jobject = new JSONObject();
			jobject.put("id", id);
			jobject.put("tenantId", tenantId);
			jobject.put("profileId", profileId);
			jobject.put("socialItemId", socialItemId);
			jobject.put("url", url);
			jobject.put("title", title);
			jobject.put("publicationId", publicationId);
			jobject.put("authorAccount", authorAccount);
			jobject.put("datePublished", datePublished);
			// Some output keys differ from the field names: mediatype is written as "mediaType"
			// and source as "Source".
			jobject.put("mediaType", mediatype);
			jobject.put("author", author);
			jobject.put("influenceScore", influenceScore);
			jobject.put("relevancy", relevancy);
			jobject.put("startTime", startTime);
			jobject.put("workedById", workedById);
			jobject.put("dispositionId", dispositionId);
			jobject.put("wasResponded", wasResponded);
			jobject.put("itemStartData", itemStartData);
			jobject.put("itemResponseData", itemResponseData);
			jobject.put("respondedDate", respondedDate);
			jobject.put("lockByName", lockByName);
			jobject.put("authorEmail", authorEmail);
			jobject.put("authorId", authorId);
			jobject.put("personId", personId);
			jobject.put("clusterId", clusterId);
			jobject.put("sentiment", sentiment);
			jobject.put("spam", spam);
			jobject.put("enterpriseInfluence", enterpriseInfluence);
			jobject.put("authorSpam", authorSpam);
			jobject.put("Source", source);
			return jobject;
		} catch (Exception e) {
			return null;
		}
	}
	
}
