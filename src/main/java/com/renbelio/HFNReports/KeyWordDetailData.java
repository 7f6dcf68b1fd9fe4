/*
 * Carries one matched item for a keyword detail report and lays it out as table rows, either one
 * seven-column data row or four-slot label and value rows. Text is stripped of HTML when it is
 * set, and because that cleaning reads source, setSource has to come before setText for email
 * bodies to be unpacked. Items sort by their date string.
 */
package com.renbelio.HFNReports;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class KeyWordDetailData implements Comparable<KeyWordDetailData>{
	String itemid = "";
	String author = "";
	String source = "";
	String profile = "";
	int sentiment = 0;
	String text = "";
	String date = "";
	String source_tag = "ND";

	public Object[] getRowData() {
		// Columns run profile, source, author, date, sentiment, tag, text.
		Object[] col = new Object[7];
		col[0] = profile;
		col[1] = source;
		col[2] = author;
		col[3] = date;
		col[4] = sentiment;
		col[5] = source_tag;
		col[6] = text;
		return col;
	}

	public Object[] getProfileRow() {
		// Label rows leave slot 0 blank and slot 3 null; only slots 1 and 2 carry the label and
		// the value.
		Object[] col = new Object[4];
		col[0] = "";
		col[1] = "Profile: ";
		col[2] = profile;
		return col;
	}

	public Object[] getSourceRow() {
		Object[] col = new Object[4];
		col[0] = "";
		col[1] = "Source: ";
		col[2] = source;
		return col;
	}

	public Object[] getAuthorRow() {
		Object[] col = new Object[4];
		col[0] = "";
		col[1] = "Author: ";
		col[2] = author;
		return col;
	}

	public Object[] getSentimentRow() {
		Object[] col = new Object[4];
		col[0] = "";
		col[1] = "Sentiment: ";
		col[2] = sentiment;
		return col;
	}

	public Object[] getFullTextRow() {
		Object[] col = new Object[4];
		col[0] = "";
		col[1] = "Text: ";
		col[2] = text;
		return col;
	}
	
	private String clean(String text){
		LoggerI log = Log4jImp.getInstance();

		try {
			String res = text;
			try{
				// For email sources the text is read as a JSON array whose first object holds the
				// HTML body under textBodyPart; any parse failure is logged and the code falls
				// through to cleaning the whole text.
				if (source.contains("Email")) {
					JSONArray lvJsonArray =new JSONArray(text);
					JSONObject lvJsonObject = lvJsonArray.getJSONObject(0);
					res = lvJsonObject.getString("textBodyPart");
					if(res!=null)
						return Jsoup.parse(res).text();
				}
			} catch (Exception e2) {
				log.exception(e2, "Exception parsing body of type email");
			}

			// Jsoup keeps only the visible text, so "<p>Hi</p>" becomes "Hi"; if this fails as
			// well, the raw input is returned.
			return Jsoup.parse(text).text();
		} catch (Exception e) {
			log.exception(e, "Exception cleaning text");
			return text;
		}
	}

	public final void setAuthor(String authorAccount, String authorName) {

		try {
			// a numeric account is only an id, so prefer the display name
			Long.parseLong(authorAccount);
			// Example: account "12345" with name "Support" gives "Support"; account "12345" with
			// an empty name leaves author unchanged; account "support_desk" fails to parse and is
			// used as it is.
			if (!authorName.isEmpty())
				author = authorName;
		} catch (Exception e) {
			author = authorAccount;
		}

	}

	public final String getAuthor() {
		return author;
	}

	public final String getSource() {
		return source;
	}

	public final void setSource(String source) {
		this.source = source;
	}

	public final String getProfile() {
		return profile;
	}

	public final void setProfile(String profile) {
		this.profile = profile;
	}

	public final int getSentiment() {
		return sentiment;
	}

	public final void setSentiment(int sentiment) {
		this.sentiment = sentiment;
	}

	public final String getText() {
		return text;
	}

	public final void setText(String pText) {
		text = clean(pText);
	}

	public final String getDate() {
		return date;
	}

	public final void setDate(String date) {
		this.date = date;
	}

	public final String getSource_tag() {
		return source_tag;
	}

	public final void setSource_tag(String pSource_tag) {
		if (pSource_tag != null)
			source_tag = pSource_tag;
	}

	public final String getItemid() {
		return itemid;
	}

	public final void setItemid(String itemid) {
		this.itemid = itemid;
	}

	@Override
	public int compareTo(KeyWordDetailData next) {
		// Compares the date strings as text, so the order is chronological only when every date
		// uses one fixed-width format.
		return this.date.compareTo(next.date);
	}

}
