package com.renbelio.HFNReports;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Buckets of one interaction-summary report. A subclass may pre-build its buckets (the monthly one
 * does); otherwise a bucket is made the first time an item falls in it. Items arrive newest
 * first, so listOfData runs from the newest bucket to the oldest.
 */
public abstract class InteractionSummaryManager {

	/**
	 * Buckets stay in the order they were first made, and getTotalsForReport relies on that order.
	 */
	protected List<InteractionSummaryData> listOfData = new LinkedList<InteractionSummaryData>();
	protected Map<Integer, InteractionSummaryData> mapOfData = new HashMap<Integer, InteractionSummaryData>();

	/**
	 * bucketKey is the caller's time unit (month, week, day of month or hour); args carry the
	 * coarser parts of the time used for the bucket's label.
	 */
	public void addTotal(int bucketKey, long handleSeconds, String topicId, String[] args) {
		int lvKey = getKey(bucketKey, args);
		InteractionSummaryData lvData = mapOfData.get(lvKey);
		// Two args sets with the same key share one bucket, which takes the label of whichever
		// came first.
		if (lvData == null) {
			lvData = new InteractionSummaryData(getDisplayId(bucketKey, args));
			listOfData.add(lvData);
			mapOfData.put(lvKey, lvData);
		}
		lvData.addItem(handleSeconds, topicId);
	}

	protected int getKey(int bucketKey, String[] args) {
		return bucketKey;
	}

	protected String getDisplayId(int bucketKey, String[] args) {
		return String.valueOf(bucketKey);
	}

	/**
	 * oldestFirst true gives the buckets in time order, false newest first.
	 */
	public JSONArray getTotalsForReport(boolean oldestFirst) {
		JSONArray lvResult = new JSONArray();
		for (int i = 0; i < listOfData.size(); i++) {
			// With three buckets, oldestFirst reads indexes 2, 1, 0, and otherwise 0, 1, 2.
			int lvIndex = oldestFirst ? listOfData.size() - 1 - i : i;
			lvResult.put(listOfData.get(lvIndex).toJSON());
		}
		return lvResult;
	}
}
