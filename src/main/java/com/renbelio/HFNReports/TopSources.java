/*
 * Builds JSON ranking reports from a tenant's social items: it queries the customer database and
 * tallies the rows into per-source or per-profile aggregates. Each public method runs one private
 * loader that fills the instance fields, then serialises them. The source and top-profile reports
 * go through toJSON, which keeps the first seven entries and folds the rest into one aggregate.
 * The by-profile, by-cluster and comparison reports sort mListOfTopProfile and emit its head.
 * getProfileDataInformation reads the names those comparison loaders stored, filtered to the ids
 * they met, so it has data only after one of them ran on the same instance. Loaders log and
 * swallow database errors, so a failure yields whatever was gathered before it.
 */
package com.renbelio.HFNReports;

import com.syratec.db.ODBCAccessFactory;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * All results live in instance fields that the loaders only ever add to, so a second report call
 * on one instance also sees the entries gathered by the first.
 */
public class TopSources {

	/**
	 * Source or profile aggregates in insertion order; toJSON relies on this order to pick the
	 * seven entries shown one by one.
	 */
	List<TopSourcesData> mListOfSources = new LinkedList<TopSourcesData>();
	/**
	 * The same aggregates as mListOfSources, keyed by their id (display name or profile name);
	 * setTopProfilesTrend uses it to attach the previous-period totals.
	 */
	Map<String, TopSourcesData> mMapOfSources = new HashMap<String, TopSourcesData>();
	/**
	 * Names of clusters, profiles or dispositions loaded by the comparison loaders, later filtered
	 * by mMapOfProfileIdFound.
	 */
	List<ProfileData> mListOfProfileData = new LinkedList<ProfileData>();
	/**
	 * Comparison rows keyed by source text or profile name; each value is also held in
	 * mListOfTopProfile, so updates through either reach the same object.
	 */
	Map<String, TopSourceByProfileData> mMapOfProfileData = new HashMap<String, TopSourceByProfileData>();
	/**
	 * Sorted and truncated by the public comparison methods; it holds the same objects as the
	 * values of mMapOfProfileData.
	 */
	List<TopSourceByProfileData> mListOfTopProfile = new LinkedList<TopSourceByProfileData>();
	/**
	 * Used as a set of the cluster, profile or disposition ids that occurred in the counted rows;
	 * key and value are always the same id.
	 */
	Map<Long, Long> mMapOfProfileIdFound = new HashMap<Long, Long>();

	public JSONArray getTopSourcesForPeriod(Long tenantId, Long profileId, Long clusterId, Long startDate, Long endDate,
			int mediaType, JSONArray attributes, Map<String, Item> attrItems) {

		// Fills mListOfSources (either from grouped SQL counts or, for some tenants, item by
		// item), then toJSON caps the output at seven entries plus an aggregate of the rest.
		getTopSources(tenantId, profileId, clusterId, startDate, endDate, mediaType, attributes, attrItems);

		return (toJSON());
	}

	public JSONArray getProfileDataInformation() {

		JSONArray lvResult = new JSONArray();

		// Only names whose id occurred in the last comparison query are returned; with no prior
		// loader call, or no matching rows, the array is empty.
		for (ProfileData lvData : mListOfProfileData) {

			Long id = mMapOfProfileIdFound.get(lvData.getId());
			if (id != null) {
				lvResult.put(lvData.toJSON());
			}
		}

		return (lvResult);
	}

	public JSONArray getTopSourcesByProfile(Long tenantId, Long startDate, Long endDate) {

		topSourcesByProfile(tenantId, startDate, endDate);

		JSONArray lvResult = new JSONArray();
		// The ordering comes from the compareTo of TopSourceByProfileData; only the head of the
		// sorted list is emitted.
		Collections.sort(mListOfTopProfile);

		int count = 0;
		for (TopSourceByProfileData lvData : mListOfTopProfile) {
			count++;
			lvResult.put(lvData.toJSON());

			// The check runs after the put, so up to eleven entries are emitted: count is 11 when
			// the loop breaks.
			if (count > 10) {
				break;
			}
		}

		return (lvResult);
	}

	public JSONArray getProfileClusterCombination(Long tenantId, Long startDate, Long endDate) {

		profileComparaisonByCluster(tenantId, startDate, endDate);

		JSONArray lvResult = new JSONArray();
		Collections.sort(mListOfTopProfile);

		int count = 0;
		for (TopSourceByProfileData lvData : mListOfTopProfile) {
			count++;
			lvResult.put(lvData.toJSON());

			// As in the other comparison reports, the check follows the put, so at most eleven
			// entries come out.
			if (count > 10) {
				break;
			}
		}

		return (lvResult);
	}

	public JSONArray getProfileDispositionCombination(Long tenantId, Long startDate, Long endDate) {

		profileComparaisonByDisposition(tenantId, startDate, endDate);

		JSONArray lvResult = new JSONArray();
		Collections.sort(mListOfTopProfile);

		int count = 0;
		for (TopSourceByProfileData lvData : mListOfTopProfile) {
			count++;
			lvResult.put(lvData.toJSON());

			// At most eleven dispositions-per-profile entries are emitted, for the same reason as
			// above.
			if (count > 10) {
				break;
			}
		}

		return (lvResult);
	}

	public JSONArray getTopSourcesByCluster(Long tenantId, Long startDate, Long endDate) {

		topSourcesByCluster(tenantId, startDate, endDate);

		JSONArray lvResult = new JSONArray();
		Collections.sort(mListOfTopProfile);

		int count = 0;
		for (TopSourceByProfileData lvData : mListOfTopProfile) {
			count++;
			lvResult.put(lvData.toJSON());

			// With the limit 6 checked after the put, up to seven sources are returned for the
			// cluster report.
			if (count > 6) {
				break;
			}
		}

		return (lvResult);
	}

	private void topSourcesByCluster(Long tenantId, Long startDate, Long endDate) {

		LoggerI log = Log4jImp.getInstance();
		log.debug("tenantId[%s]:  topSourcesByCluster  startDate[%s] endDate[%s]",
				new Object[] { tenantId.toString(), startDate.toString(), endDate.toString() });

		// The try-with-resources closes the connection on both success and failure; any SQL or
		// runtime error is logged below, and whatever was added before it stays in the fields.
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
			String lvQuery = "SELECT id, name from clusters where tenantId = ?";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);

			ResultSet r = odbcAccess.Select();

			// Every cluster of the tenant is stored; getProfileDataInformation later keeps only
			// those whose id occurs in the counts.
			while (r.next()) {

				ProfileData lvProfileData = new ProfileData();
				lvProfileData.setId(r.getLong("id"));
				lvProfileData.setName(r.getString("name"));

				mListOfProfileData.add(lvProfileData);
			}

			// clusters total volume
			lvQuery = "SELECT count(1) as total, source, if(manualIssue is not null, manualIssue,autoIssue) as clusterId "
					+ " from socialitems  LEFT JOIN socialitemstags ON socialitems.id = socialitemstags.socialItemId "
					+ " WHERE  socialitems.tenantId = ? " + " AND datePublished BETWEEN ? AND ?"
					+ " GROUP BY source,clusterId";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, startDate);
			odbcAccess.SetField(3, endDate);

			log.debug("tenantId[%s]:  topSourcesByCluster - query [%s]", new Object[] { tenantId.toString(), lvQuery });
			r = odbcAccess.Select();

			while (r.next()) {
				String lvSource = r.getString("source");

				// Null, empty, "-", blank or any value shorter than three characters is counted
				// under "Twitter"; the null test must come first so length() is never called on
				// null.
				if (lvSource == null || lvSource.contentEquals("") || lvSource.contentEquals("-")
						|| lvSource.contentEquals(" ") || lvSource.length() < 3) {
					lvSource = "Twitter";
				}

				// Several raw sources can fold into "Twitter", so the lookup merges their rows
				// into one entry rather than adding a duplicate.
				TopSourceByProfileData lvTopSourceProfileData = mMapOfProfileData.get(lvSource);
				if (lvTopSourceProfileData == null) {
					lvTopSourceProfileData = new TopSourceByProfileData();
					lvTopSourceProfileData.setSource(lvSource);

					mMapOfProfileData.put(lvSource, lvTopSourceProfileData);
					mListOfTopProfile.add(lvTopSourceProfileData);
				}

				// getLong returns 0 for an SQL NULL, so items without a cluster are recorded and
				// summed under id 0.
				mMapOfProfileIdFound.put(r.getLong("clusterId"), r.getLong("clusterId"));

				lvTopSourceProfileData.addProfileTotal(r.getLong("clusterId"), r.getInt("total"));
			}
		} catch (RuntimeException | SQLException e) {
			log.exception(e, "tenantId[%s]:  topSourcesByCluster - EXCEPTION ",
					new Object[] { tenantId.toString() });
		}
	}

	private void topSourcesByProfile(Long tenantId, Long startDate, Long endDate) {

		LoggerI log = Log4jImp.getInstance();
		log.debug("tenantId[%s]:  topSourcesByProfile  startDate[%s] endDate[%s]",
				new Object[] { tenantId.toString(), startDate.toString(), endDate.toString() });

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
			// Unlike the cluster query, deleted profiles (deletiontime not 0) are left out of the
			// names list, though their items are still counted below.
			String lvQuery = "SELECT id, name from profiles where tenantId = ? and deletiontime = 0";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);

			ResultSet r = odbcAccess.Select();

			while (r.next()) {

				ProfileData lvProfileData = new ProfileData();
				lvProfileData.setId(r.getLong("id"));
				lvProfileData.setName(r.getString("name"));

				mListOfProfileData.add(lvProfileData);
			}

			// term groups total volume
			lvQuery = "SELECT count(1) as total, source, profileId"
					+ " from socialitems  WHERE  socialitems.tenantId = ? " + " AND datePublished BETWEEN ? AND ?"
					+ " GROUP BY source,profileId";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, startDate);
			odbcAccess.SetField(3, endDate);

			log.debug("tenantId[%s]:  topSourcesByProfile - query [%s]", new Object[] { tenantId.toString(), lvQuery });
			r = odbcAccess.Select();

			// One row per source and profile pair; addProfileTotal spreads each source's count
			// across profile ids.
			while (r.next()) {
				String lvSource = r.getString("source");

				if (lvSource == null || lvSource.contentEquals("") || lvSource.contentEquals("-")
						|| lvSource.contentEquals(" ") || lvSource.length() < 3) {
					lvSource = "Twitter";
				}

				TopSourceByProfileData lvTopSourceProfileData = mMapOfProfileData.get(lvSource);
				if (lvTopSourceProfileData == null) {
					lvTopSourceProfileData = new TopSourceByProfileData();
					lvTopSourceProfileData.setSource(lvSource);

					mMapOfProfileData.put(lvSource, lvTopSourceProfileData);
					mListOfTopProfile.add(lvTopSourceProfileData);
				}

				// A NULL profileId reads as 0 through getLong and is tallied under that id.
				mMapOfProfileIdFound.put(r.getLong("profileId"), r.getLong("profileId"));

				lvTopSourceProfileData.addProfileTotal(r.getLong("profileId"), r.getInt("total"));
			}
		} catch (RuntimeException | SQLException e) {
			log.exception(e, "tenantId[%s]:  topSourcesByProfile - EXCEPTION ",
					new Object[] { tenantId.toString() });
		}
	}

	private void profileComparaisonByCluster(Long tenantId, Long startDate, Long endDate) {

		LoggerI log = Log4jImp.getInstance();
		log.debug("tenantId[%s]:  profileComparaisonByCluster  startDate[%s] endDate[%s]",
				new Object[] { tenantId.toString(), startDate.toString(), endDate.toString() });

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
			String lvQuery = "SELECT id, name from clusters where tenantId = ?";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);

			ResultSet r = odbcAccess.Select();

			while (r.next()) {

				ProfileData lvProfileData = new ProfileData();
				lvProfileData.setId(r.getLong("id"));
				lvProfileData.setName(r.getString("name"));

				mListOfProfileData.add(lvProfileData);
			}

			// This profile lookup has no deletiontime filter, so rows from any profile of the
			// tenant can be named.
			lvQuery = "SELECT id, name FROM profiles WHERE tenantId = ?";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);

			r = odbcAccess.Select();

			Map<Long, String> mapOfProfiles = new HashMap<Long, String>();
			while (r.next()) {
				mapOfProfiles.put(r.getLong("id"), r.getString("name"));
			}

			lvQuery = "SELECT count(1) as total, profileId, if(manualIssue is not null, manualIssue,autoIssue) as clusterId "
					+ " from socialitems "
					+ " LEFT JOIN socialitemstags ON socialitems.id = socialitemstags.socialItemId "
					+ " WHERE  socialitems.tenantId = ? " + " AND datePublished BETWEEN ? AND ?"
					+ " GROUP BY profileId,clusterId";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, startDate);
			odbcAccess.SetField(3, endDate);

			log.debug("tenantId[%s]:  profileComparaisonByCluster - query [%s]",
					new Object[] { tenantId.toString(), lvQuery });
			r = odbcAccess.Select();

			while (r.next()) {
				// Here the row key is the profile name rather than the item source, so rows are
				// grouped per profile and split by cluster id.
				String lvSource = mapOfProfiles.get(r.getLong("profileId"));

				// Rows whose profile id is missing from the lookup or has an empty name are
				// dropped; two profiles sharing a name merge into one entry.
				if (lvSource != null && !lvSource.contentEquals("")) {
					TopSourceByProfileData lvTopSourceProfileData = mMapOfProfileData.get(lvSource);
					if (lvTopSourceProfileData == null) {
						lvTopSourceProfileData = new TopSourceByProfileData();
						lvTopSourceProfileData.setSource(lvSource);

						mMapOfProfileData.put(lvSource, lvTopSourceProfileData);
						mListOfTopProfile.add(lvTopSourceProfileData);
					}

					mMapOfProfileIdFound.put(r.getLong("clusterId"), r.getLong("clusterId"));

					lvTopSourceProfileData.addProfileTotal(r.getLong("clusterId"), r.getInt("total"));
				}
			}
		} catch (RuntimeException | SQLException e) {
			log.exception(e, "tenantId[%s]:  profileComparaisonByCluster - EXCEPTION ",
					new Object[] { tenantId.toString() });
		}
	}

	private void profileComparaisonByDisposition(Long tenantId, Long startDate, Long endDate) {

		LoggerI log = Log4jImp.getInstance();
		log.debug("tenantId[%s]:  profileComparaisonByDisposition  startDate[%s] endDate[%s]",
				new Object[] { tenantId.toString(), startDate.toString(), endDate.toString() });

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
			// Disposition labels are stored in ProfileData so getProfileDataInformation can serve
			// them like cluster or profile names.
			String lvQuery = "SELECT id,disposition from dispositions where tenantId = ?";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);

			ResultSet r = odbcAccess.Select();

			while (r.next()) {

				ProfileData lvProfileData = new ProfileData();
				lvProfileData.setId(r.getLong("id"));
				lvProfileData.setName(r.getString("disposition"));

				mListOfProfileData.add(lvProfileData);
			}

			lvQuery = "SELECT id, name FROM profiles WHERE tenantId = ?";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);

			r = odbcAccess.Select();

			Map<Long, String> mapOfProfiles = new HashMap<Long, String>();
			while (r.next()) {
				mapOfProfiles.put(r.getLong("id"), r.getString("name"));
			}

			// ifnull prefers the disposition from socialitems_ext and falls back to the one on the
			// item itself when no extension row or value exists.
			lvQuery = "SELECT count(1) as total, profileId, ifnull(ext.dispositionId, si.dispositionId) AS dispositionId "
					+ " FROM socialitems si"
					+ " LEFT JOIN socialitems_ext ext ON si.id = ext.socialitems_id "
					+ " WHERE  si.tenantId = ? "
					+ " AND datePublished BETWEEN ? AND ?"
					+ " GROUP BY profileId,dispositionId";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, startDate);
			odbcAccess.SetField(3, endDate);

			log.debug("tenantId[%s]:  profileComparaisonByDisposition - query [%s]",
					new Object[] { tenantId.toString(), lvQuery });
			r = odbcAccess.Select();

			while (r.next()) {
				String lvSource = mapOfProfiles.get(r.getLong("profileId"));

				if (lvSource != null && !lvSource.contentEquals("")) {
					TopSourceByProfileData lvTopSourceProfileData = mMapOfProfileData.get(lvSource);
					if (lvTopSourceProfileData == null) {
						lvTopSourceProfileData = new TopSourceByProfileData();
						lvTopSourceProfileData.setSource(lvSource);

						mMapOfProfileData.put(lvSource, lvTopSourceProfileData);
						mListOfTopProfile.add(lvTopSourceProfileData);
					}

					// A NULL dispositionId becomes 0 through getLong, so undisposed items are
					// tallied under id 0.
					mMapOfProfileIdFound.put(r.getLong("dispositionId"), r.getLong("dispositionId"));

					lvTopSourceProfileData.addProfileTotal(r.getLong("dispositionId"), r.getInt("total"));
				}
			}
		} catch (RuntimeException | SQLException e) {
			log.exception(e, "tenantId[%s]:  profileComparaisonByDisposition - EXCEPTION ",
					new Object[] { tenantId.toString() });
		}
	}

	public JSONArray getTopProfiles(Long tenantId, Long clusterId, Long startTime, Long endTime, int type,
			int mediaType) {

		boolean lvRetweetOnly = false;
		// A type of 36 limits both the current and the history query to rows with
		// socialitems.retweet not 0.
		if (type == 36) {
			lvRetweetOnly = true;
		}
		getTopProfileForPeriod(tenantId, clusterId, startTime, endTime, lvRetweetOnly, mediaType);
		// The history window has the same length and ends where the current one starts: start 1000
		// and end 1600 give diff 600 and a history window of 400 to 1000.
		Long diff = endTime - startTime;
		Long historyEndtime = startTime;
		Long historyStarTime = historyEndtime - diff;
		// Must run after getTopProfileForPeriod, because it only sets trends on entries already in
		// mMapOfSources.
		setTopProfilesTrend(tenantId, clusterId, historyStarTime, historyEndtime, lvRetweetOnly, mediaType);

		return (toJSON());
	}

	private JSONArray toJSON() {

		JSONArray lvArrayResults = new JSONArray();

		int lvTopSourceCount = 0;
		int lvOtherTotal = 0;
		int lvOtherPositive = 0;
		int lvOtherNeutral = 0;
		int lvOtherNegative = 0;

		for (TopSourcesData lvItem : mListOfSources) {

			// The pre-increment makes the first seven items go out individually; from the eighth
			// on, their counts are added to the aggregate.
			if (++lvTopSourceCount <= 7) {
				lvArrayResults.put(lvItem.toJSON());
			} else {
				lvOtherTotal += lvItem.getTotal();
				lvOtherPositive += lvItem.getPositive();
				lvOtherNeutral += lvItem.getNeutral();
				lvOtherNegative += lvItem.getNegative();
			}
		}

		// With ten sources, entries eight to ten are summed into one extra object; it is only
		// added when their combined total is positive, and no id is set on it.
		if (lvOtherTotal > 0) {
			TopSourcesData lvOther = new TopSourcesData();
			lvOther.setTotal(lvOtherTotal);
			lvOther.setPositive(lvOtherPositive);
			lvOther.setNeutral(lvOtherNeutral);
			lvOther.setNegative(lvOtherNegative);
			lvArrayResults.put(lvOther.toJSON());
		}

		return (lvArrayResults);
	}

	private void getTopSources(Long tenantId, Long profileId, Long clusterId, Long startDate, Long endDate,
			int mediaType, JSONArray attributes, Map<String, Item> attrItems) {

		// The per-item attribute path is taken only for tenant ids 171 and 172 and only when
		// attributes are given; all other calls use the grouped SQL counts below.
		if (attributes != null && (tenantId == 171L || tenantId == 172L)) {
			getTopSourcesAttr(tenantId, profileId, clusterId, startDate, endDate, mediaType, attributes, attrItems);
			return;
		}

		LoggerI log = Log4jImp.getInstance();
		log.debug(
				"tenantId[%s]:  getTopSources  profileId[%s] clusterId[%s] startDate[%s] endDate[%s] mediaType[%d]",
				new Object[] { tenantId.toString(), profileId.toString(), clusterId.toString(), startDate.toString(),
						endDate.toString(), mediaType });

		// May return null when the lookup fails; the loop then falls back to the raw source as id.
		Map<String, String> lvMapOfDisplaySource = loadDisplaySourceName(tenantId);

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {

			String lvParams = " AND ";
			// A profileId of 0 or less turns the filter into "profileId > ?" bound to that value,
			// so 0 selects every item with a positive profile id.
			if (profileId <= 0) {
				lvParams += " profileId > ? ";
			} else {
				lvParams += " profileId = ? ";
			}

			lvParams += Utilities.mediaTypeParam(mediaType);

			String lvQuery = null;
			// Without a cluster, every item is counted; with one, each SUM counts only items whose
			// manual issue, or automatic issue when no manual one exists, equals the cluster.
			if (clusterId <= 0) {
				lvQuery = "SELECT count(1) as total, source as topSource, "
						+ " sum( if(  (manualSentiment is not null AND manualSentiment > 0) OR (manualSentiment is null AND sentimentScore > 0) , 1,0) )  as positive,"
						+ " sum( if(  (manualSentiment is not null AND manualSentiment = 0) OR (manualSentiment is null AND sentimentScore = 0) OR (manualSentiment is null AND sentimentScore is null) , 1,0) )  as neutral,"
						+ " sum( if(  (manualSentiment is not null AND manualSentiment < 0) OR (manualSentiment is null AND sentimentScore < 0) , 1,0) )  as negative"
						+ " FROM socialitems"
						+ " LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id "
						+ " WHERE  socialitems.tenantId = ? " + lvParams + " AND "
						+ "datePublished BETWEEN " + startDate + " AND " + endDate
						+ " GROUP BY source ORDER BY total DESC";
				odbcAccess.CreatePrepareStatement(lvQuery);
				// Placeholder indices are fixed: tenantId first and profileId second, matching
				// their order in the WHERE text.
				odbcAccess.SetField(1, tenantId);
				odbcAccess.SetField(2, profileId);
			} else {
				lvQuery = "SELECT SUM( if ( (  (  manualIssue is not null AND manualIssue = ? )  OR (manualIssue is null AND autoIssue = ? )  ),1,0)  ) as total, source as topSource, "
						+ " sum( if( ((  manualIssue is not null AND manualIssue = ? )  OR (manualIssue is null AND autoIssue = ? )) AND ( (manualSentiment is not null AND manualSentiment > 0) OR (manualSentiment is null AND sentimentScore > 0) ), 1,0) )  as positive,"
						+ " sum( if( ((  manualIssue is not null AND manualIssue = ? )  OR (manualIssue is null AND autoIssue = ? )) AND ( (manualSentiment is not null AND manualSentiment = 0) OR (manualSentiment is null AND sentimentScore = 0) ), 1,0) )  as neutral,"
						+ " sum( if( ((  manualIssue is not null AND manualIssue = ? )  OR (manualIssue is null AND autoIssue = ? )) AND ( (manualSentiment is not null AND manualSentiment < 0) OR (manualSentiment is null AND sentimentScore < 0) ), 1,0) )  as negative"
						+ " FROM socialitems"
						+ " LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id "
						+ " WHERE  socialitems.tenantId = ? " + lvParams + " AND "
						+ "datePublished BETWEEN " + startDate + " AND " + endDate
						+ " GROUP BY source ORDER BY total DESC";
				odbcAccess.CreatePrepareStatement(lvQuery);
				// The eight placeholders inside the SELECT come before the WHERE clause, so all of
				// them take clusterId and tenantId and profileId move to 9 and 10.
				odbcAccess.SetField(1, clusterId);
				odbcAccess.SetField(2, clusterId);
				odbcAccess.SetField(3, clusterId);
				odbcAccess.SetField(4, clusterId);
				odbcAccess.SetField(5, clusterId);
				odbcAccess.SetField(6, clusterId);
				odbcAccess.SetField(7, clusterId);
				odbcAccess.SetField(8, clusterId);
				odbcAccess.SetField(9, tenantId);
				odbcAccess.SetField(10, profileId);
			}

			log.debug("tenantId[%s]:  getTopSourcesForLast24Hours - query [%s]",
					new Object[] { tenantId.toString(), lvQuery });

			ResultSet r = odbcAccess.Select();

			String lvSource;
			TopSourcesData lvSumData;
			Map<String, TopSourcesData> lvMapOfSource = new HashMap<String, TopSourcesData>();

			String lvDispalySourceName = null;

			while (r.next()) {

				lvSource = r.getString("topSource");

				if (lvSource == null || lvSource.contentEquals("") || lvSource.contentEquals("-")
						|| lvSource.contentEquals(" ") || lvSource.length() < 3) {
					lvSource = "Twitter";
				}

				log.debug("tenantId[%s]: Source found [%s]", new Object[] { tenantId.toString(), lvSource });

				// Rows arrive grouped by raw source, so the merge branch only runs when several
				// raw values fold into the same normalised source.
				lvSumData = lvMapOfSource.get(lvSource);

				if (lvSumData == null) {
					log.debug("tenantId[%s]: New Source found [%s]", new Object[] { tenantId.toString(), lvSource });
					lvSumData = new TopSourcesData();

					// Negative, positive and neutral counts come straight from the SQL sums;
					// updateNeutrals is called after every change to the counts.
					lvSumData.setTotal(r.getInt("total"));

					lvDispalySourceName = null;
					if (lvMapOfDisplaySource != null) {
						lvDispalySourceName = lvMapOfDisplaySource.get(lvSource);
					}

					// A display name from topsourcesdisplay replaces the source as the id, and
					// mMapOfSources is keyed by that id.
					if (lvDispalySourceName != null) {
						lvSumData.setId(lvDispalySourceName);
					} else {
						lvSumData.setId(lvSource);
					}

					lvSumData.setPositive(r.getInt("positive"));
					lvSumData.setNeutral(r.getInt("neutral"));
					lvSumData.setNegative(r.getInt("negative"));

					lvSumData.updateNeutrals();

					mListOfSources.add(lvSumData);
					mMapOfSources.put(lvSumData.getId(), lvSumData);

					lvMapOfSource.put(lvSource, lvSumData);
				} else {
					lvSumData.addTotal(r.getInt("total"));

					lvSumData.addPositive(r.getInt("positive"));

					lvSumData.addNeutral(r.getInt("neutral"));

					lvSumData.addNegative(r.getInt("negative"));

					lvSumData.updateNeutrals();
				}
			}
		} catch (RuntimeException | SQLException e) {
			log.exception(e, "tenantId[%s]:  getTopSourcesForLast24Hours - EXCEPTION ",
					new Object[] { tenantId.toString() });
		}
	}

	private void getTopSourcesAttr(Long tenantId, Long profileId, Long clusterId, Long startDate, Long endDate,
			int mediaType, JSONArray attributes, Map<String, Item> attrItems) {

		LoggerI log = Log4jImp.getInstance();
		log.debug("", new Object[] {});
		log.debug("Attributes not null", new Object[] {});
		log.debug("", new Object[] {});
		log.debug(
				"tenantId[%s]:  getTopSourcesAttr  profileId[%s] clusterId[%s] startDate[%s] endDate[%s] mediaType[%d]",
				new Object[] { tenantId.toString(), profileId.toString(), clusterId.toString(), startDate.toString(),
						endDate.toString(), mediaType });

		Map<String, String> lvMapOfDisplaySource = loadDisplaySourceName(tenantId);

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {

			String lvParams = " AND ";
			// Profile filter works as in getTopSources: 0 or less becomes a greater-than bound on
			// the given value.
			if (profileId <= 0) {
				lvParams += " profileId > ? ";
			} else {
				lvParams += " profileId = ? ";
			}

			lvParams += Utilities.mediaTypeParamVolumeReports(mediaType);

			// A cluster of 0 or less binds "clusterId > ?" to that value, so 0 takes every
			// positive cluster id.
			if (clusterId > 0) {
				lvParams += " AND clusterId = ?";
			} else {
				lvParams += "  AND clusterId > ?";
			}

			String lvQuery = "SELECT interactionid, manualSentiment, sentimentScore, source FROM volumeReports ";

			lvQuery += " WHERE tenantId = ? " + lvParams + " AND startTime BETWEEN " + startDate + " AND " + endDate;

			odbcAccess.CreatePrepareStatement(lvQuery);
			// The three placeholders follow the order of tenantId, the profile filter and the
			// cluster filter in the WHERE text.
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, profileId);
			odbcAccess.SetField(3, clusterId);

			log.debug("tenantId[%s]:  getTopSourcesAttr - query [%s]", new Object[] { tenantId.toString(), lvQuery });

			ResultSet r = odbcAccess.Select();

			String lvSource;
			String lvDispalySourceName = null;
			TopSourcesData lvSumData;

			Map<String, TopSourcesData> lvMapOfSource = new HashMap<String, TopSourcesData>();
			Item lvItem;
			Map<String, Item> items = new HashMap<String, Item>();

			while (r.next()) {

				// A failure on one row skips only that item; the loop goes on with the next row.
				try {
					lvSource = r.getString("source");

					if (lvSource == null || lvSource.contentEquals("") || lvSource.contentEquals("-")
							|| lvSource.contentEquals(" ") || lvSource.length() < 3) {
						lvSource = "Twitter";
					}

					lvItem = new Item();
					lvItem.setId(r.getString("interactionid"));
					lvItem.setSource(lvSource);

					// getDouble returns 0.0 for SQL NULL, so a null manualSentiment matches
					// neither rule. Positive means a manual value of 1.0, or -2.0 together with a
					// score of 1.0; the same pattern with -1.0 gives negative.
					if ((r.getDouble("manualSentiment") == 1.0)
							|| ((r.getDouble("manualSentiment") == -2.0) && (r.getDouble("sentimentScore") == 1.0))) {
						lvItem.setSentiment(1.0);
					}

					if ((r.getDouble("manualSentiment") == -1.0)
							|| ((r.getDouble("manualSentiment") == -2.0) && (r.getDouble("sentimentScore") == -1.0))) {
						lvItem.setSentiment(-1.0);
					}

					// Items are keyed by interaction id, so several rows with one id leave only
					// the last.
					items.put(lvItem.getId(), lvItem);
				} catch (Exception e) {
					// Skip the Item
				}
			}

			log.debug("", new Object[] {});
			log.debug(" TOTAL ITEMS WITH NO ATTRS %s", new Object[] { items.size() });
			log.debug("", new Object[] {});

			// With no rows the method leaves mListOfSources untouched, and toJSON then gives an
			// empty array.
			if (items.isEmpty()) {
				return;
			}

			if (attributes != null) {
				if (attrItems == null) {
					// The attribute map loaded here replaces only the local parameter; the
					// caller's null reference is unchanged.
					attrItems = Utilities.loadAttributes(tenantId, attributes);
					items = Utilities.loadItemsWithAttributes(items, attrItems, false);
				} else {
					items = Utilities.loadItemsWithAttributes(items, attrItems, false);
				}
			}

			// Each surviving item adds one to its source's total; only the first item of a source
			// creates the entry and sets its id.
			for (Map.Entry<String, Item> item : items.entrySet()) {

				try {
					lvItem = item.getValue();
					lvSource = lvItem.getSource();

					lvSumData = lvMapOfSource.get(lvSource);

					if (lvSumData == null) {
						log.debug("tenantId[%s]: New Source found [%s]", new Object[] { tenantId.toString(), lvSource });
						lvSumData = new TopSourcesData();

						lvSumData.setTotal(1);

						lvDispalySourceName = null;
						if (lvMapOfDisplaySource != null) {
							lvDispalySourceName = lvMapOfDisplaySource.get(lvSource);
						}

						if (lvDispalySourceName != null) {
							lvSumData.setId(lvDispalySourceName);
						} else {
							lvSumData.setId(lvSource);
						}

						// New entries test the sign of the sentiment, while later items below
						// compare against exactly 1.0 and -1.0.
						if (item.getValue().getSentiment() > 0.0) {
							lvSumData.setPositive(1);
						}

						if (item.getValue().getSentiment() < 0.0) {
							lvSumData.setNegative(1);
						}

						lvSumData.updateNeutrals();

						mListOfSources.add(lvSumData);
						mMapOfSources.put(lvSumData.getId(), lvSumData);

						lvMapOfSource.put(lvSource, lvSumData);
					} else {
						int lvSumDataTotal = lvSumData.getTotal() + 1;
						lvSumData.setTotal(lvSumDataTotal);

						if (item.getValue().getSentiment() == 1.0) {
							int lvSumDataTotalPositive = lvSumData.getPositive() + 1;
							lvSumData.setPositive(lvSumDataTotalPositive);
						}

						if (item.getValue().getSentiment() == -1.0) {
							int lvSumDataTotalNegative = lvSumData.getNegative() + 1;
							lvSumData.setNegative(lvSumDataTotalNegative);
						}

						lvSumData.updateNeutrals();
					}
				} catch (Exception e) {
					// Skip
				}
			}
			// The map is cleared once the counts are in mListOfSources; nothing else reads it
			// afterwards.
			items.clear();

		} catch (RuntimeException | SQLException e) {
			log.exception(e, "tenantId[%s]:  getTopSourcesForLast24Hours - EXCEPTION ",
					new Object[] { tenantId.toString() });
		}
	}

	private Map<String, String> loadDisplaySourceName(Long tenantId) {

		LoggerI log = Log4jImp.getInstance();
		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {
			String lvQuery = "SELECT source , displaySource" + " FROM topsourcesdisplay" + " WHERE  tenantId = ? ";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);

			log.debug("tenantId[%s]:  loadDisplaySourceName - query [%s]", new Object[] { tenantId.toString(), lvQuery });

			ResultSet r = odbcAccess.Select();

			// Later rows with a source already in the map overwrite the earlier display name.
			Map<String, String> lvMapOfSources = new HashMap<String, String>();
			while (r.next()) {
				lvMapOfSources.put(r.getString("source"), r.getString("displaySource"));
			}

			return (lvMapOfSources);

		} catch (RuntimeException | SQLException e) {
			log.exception(e, "tenantId[%s]:  loadDisplaySourceName - EXCEPTION ",
					new Object[] { tenantId.toString() });
		}

		// Null is returned only after a logged failure; an empty table gives an empty map instead.
		return (null);
	}

	private void getTopProfileForPeriod(Long tenantId, Long clusterId, Long startDate, Long endDate,
			Boolean retweetOnly, int mediaType) {

		LoggerI log = Log4jImp.getInstance();
		log.debug(
				"tenantId[%s]:  getTopProfileForPeriod  clusterId[%s] startDate[%s] endDate[%s] retweetOnly[%s] mediaType[%d]",
				new Object[] { tenantId.toString(), clusterId.toString(), startDate.toString(), endDate.toString(),
						retweetOnly.toString(), mediaType });

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {

			String lvParams = " AND ";
			// Bound to 0 below, so only items with a positive profile id are counted.
			lvParams += " socialitems.profileId > ? ";

			lvParams += Utilities.mediaTypeParam(mediaType);

			String lvClusterParams = null;

			// The cluster condition is appended after the time clause, which is why its two
			// placeholders bind as 3 and 4.
			if (clusterId > 0) {
				lvClusterParams = " AND ";
				lvClusterParams += "(  (manualIssue is not null AND manualIssue = ? ) "
						+ " OR (manualIssue is null AND autoIssue = ?) )";
			}

			// Positive, neutral and negative count only non-spam items, judged by manualSpam or
			// else spamScore of at most 0.5; an item with a null manualSpam and a spamScore of 0.7
			// counts only as spam.
			String lvQuery = "SELECT count(1) as total, profiles.id,profiles.name, "
					+ " sum( if( ( (manualSpam is not null AND manualSpam = 0) OR (manualSpam is null AND spamScore is not null AND spamScore <= 0.5) ) AND ((manualSentiment is not null AND manualSentiment > 0) OR (manualSentiment is null AND sentimentScore is not null AND sentimentScore > 0) ),1, 0)   ) as positive, "
					+ "sum( if( ( (manualSpam is not null AND manualSpam = 0) OR (manualSpam is null AND spamScore is not null AND spamScore <= 0.5) ) AND ((manualSentiment is not null AND manualSentiment = 0) OR (manualSentiment is null AND sentimentScore is not null AND sentimentScore = 0) OR (manualSentiment is null AND sentimentScore is null)  ),1, 0)   ) as neutral, "
					+ "sum( if( ( (manualSpam is not null AND manualSpam = 0) OR (manualSpam is null AND spamScore is not null AND spamScore <= 0.5) ) AND ((manualSentiment is not null AND manualSentiment < 0) OR (manualSentiment is null AND sentimentScore is not null AND sentimentScore < 0) ),1, 0)   ) as negative, "
					+ "sum( if (manualSpam is not null AND manualSpam > 0 , 1, if(manualSpam is null AND spamScore is not null AND spamScore > 0.5,1,0  ) ) ) as spam "
					+ " FROM profiles " + " RIGHT join socialitems ON socialitems.profileId =  profiles.id"
					+ " LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id "
					+ " WHERE  socialitems.tenantId = ? " + lvParams + " AND " + "startTime BETWEEN " + startDate
					+ " AND " + endDate;

			if (clusterId > 0) {
				lvQuery += lvClusterParams;
			}
			if (retweetOnly) {
				lvQuery += " AND socialitems.retweet != 0 ";
			}

			lvQuery += " GROUP BY profiles.id ORDER BY total DESC";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, 0);

			if (clusterId > 0) {
				odbcAccess.SetField(3, clusterId);
				odbcAccess.SetField(4, clusterId);
			}

			log.debug("tenantId[%s]:  getTopProfiles - query [%s]", new Object[] { tenantId.toString(), lvQuery });

			ResultSet r = odbcAccess.Select();

			String lvProfileName;
			TopSourcesData lvSumData;
			Map<String, TopSourcesData> lvMapOfSource = new HashMap<String, TopSourcesData>();

			// Rows are grouped by profile id, so the merge branch runs only when two profiles
			// share a name; the entry's id is that name.
			while (r.next()) {

				lvProfileName = r.getString("name");

				lvSumData = lvMapOfSource.get(lvProfileName);

				if (lvSumData == null) {
					log.debug("tenantId[%s]: New Profile found [%s]", new Object[] { tenantId.toString(), lvProfileName });
					lvSumData = new TopSourcesData();

					lvSumData.setTotal(r.getInt("total"));

					lvSumData.setId(lvProfileName);

					lvSumData.setPositive(r.getInt("positive"));
					lvSumData.setNeutral(r.getInt("neutral"));
					lvSumData.setNegative(r.getInt("negative"));
					lvSumData.setSpam(r.getInt("spam"));

					lvSumData.updateNeutrals();

					mListOfSources.add(lvSumData);
					mMapOfSources.put(lvSumData.getId(), lvSumData);

					lvMapOfSource.put(lvProfileName, lvSumData);
				} else {

					lvSumData.addTotal(r.getInt("total"));

					lvSumData.addPositive(r.getInt("positive"));
					lvSumData.addNeutral(r.getInt("neutral"));
					lvSumData.addNegative(r.getInt("negative"));
					lvSumData.setSpam(r.getInt("spam"));

					lvSumData.updateNeutrals();
				}
			}
		} catch (RuntimeException | SQLException e) {
			log.exception(e, "tenantId[%s]:  getTopProfiles - EXCEPTION ", new Object[] { tenantId.toString() });
		}
	}

	private void setTopProfilesTrend(Long tenantId, Long clusterId, Long startDate, Long endDate, Boolean retweetOnly,
			int mediaType) {
		LoggerI log = Log4jImp.getInstance();
		log.debug("tenantId[%s]:  setTopProfilesTrend  clusterId[%s] mediaType[%d]",
				new Object[] { tenantId.toString(), clusterId.toString(), mediaType });

		try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccCustomer(tenantId)) {

			String lvParams = " AND ";
			lvParams += " socialitems.profileId > ? ";

			lvParams += Utilities.mediaTypeParam(mediaType);

			String lvClusterParams = null;

			if (clusterId > 0) {
				lvClusterParams = " AND ";
				lvClusterParams += "(  (manualIssue is not null AND manualIssue = ? ) "
						+ " OR (manualIssue is null AND autoIssue = ?) )";
			}

			// Same filters as getTopProfileForPeriod, including the retweet and cluster
			// conditions, so current and history totals can be compared.
			String lvQuery = "SELECT count(1) as total, profileId,profiles.name"
					+ " FROM socialitems "
					+ " LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id "
					+ " LEFT join profiles ON profiles.id = socialitems.profileId "
					+ " WHERE  socialitems.tenantId = ? "
					+ lvParams + " AND startTime BETWEEN " + startDate + " AND " + endDate;

			if (clusterId > 0) {
				lvQuery += lvClusterParams;
			}

			if (retweetOnly) {
				lvQuery += " AND socialitems.retweet != 0 ";
			}

			lvQuery += " GROUP BY profileId, " + "profiles.name ORDER BY total DESC";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, 0);

			// Cluster placeholders come after tenantId and the profile bound, matching the order
			// in which lvQuery was built.
			if (clusterId > 0) {
				odbcAccess.SetField(3, clusterId);
				odbcAccess.SetField(4, clusterId);
			}

			log.debug("tenantId[%s]:  setTopProfilesTrend - query [%s]", new Object[] { tenantId.toString(), lvQuery });

			ResultSet r = odbcAccess.Select();

			TopSourcesData lvSumData;
			while (r.next()) {

				// Trends are matched by profile name to entries loaded for the current period;
				// profiles that appear only in the history window are ignored.
				lvSumData = mMapOfSources.get(r.getString("name"));
				if (lvSumData != null) {
					lvSumData.setTrend(r.getInt("total"));
				}
			}
		} catch (RuntimeException | SQLException e) {
			log.exception(e, "tenantId[%s]:  setTopProfilesTrend - EXCEPTION ",
					new Object[] { tenantId.toString() });
		}
	}
}
